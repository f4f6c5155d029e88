/*
 * Lets the user search VK videos by text, with optional filters, and lists the results. A watcher
 * on the activity's search field keeps mainQuery equal to its text; the keyboard action or the
 * filter dialog's Search button hands it to getSearchResult. That method ignores queries of two
 * characters or fewer, copies the filter widgets into fields and calls process(), which sends
 * video.search and replaces the list's adapter. A swipe refresh calls process() again with the
 * stored fields, repeating the last search.
 */
package az.bob.vkvideodown.screen.search.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideoAdapter;
import az.bob.vkvideodown.main.MainFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

public class SearchFragment extends MainFragment {

    private InputMethodManager imm;
    private ListView listVideos;
    /**
     * Null until the filter dialog is first opened; getSearchResult then uses 0 for both flags.
     */
    private CheckBox cbHD,cbSafe;
    /**
     * Query of the last accepted search; null until the first one.
     */
    private String qS;
    private String mainQuery;
    private Spinner spinDur,spinSort;
    /**
     * Search parameters copied from the dialog: the duration and sort spinner positions, and Hd
     * and Safe as 0 or 1.
     */
    private int Dur, Sor, Hd, Safe;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate; "NA" when no "TOKEN" is saved.
     */
    private String token;
    /**
     * Filter dialog layout, inflated once here and reused on every open, so its check boxes keep
     * their state between searches.
     */
    private View customView;
    private AlertDialog.Builder builder;
    private ProgressDialog pd;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText searchView;
    /**
     * Duration filter sent with the search: "", "short" or "long".
     */
    private String filt;
    private MaterialDialog mMaterialDialog;
    private ImageView warningView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_search;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(VKUIHelper.getApplicationContext().getResources().getString(R.string.please_wait));
        pd.setCancelable(true);
        builder = new AlertDialog.Builder(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        token = preferences.getString("TOKEN", "NA");
        LayoutInflater inflater =
                (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated with no parent because the dialog attaches it when shown.
            customView = inflater.inflate(R.layout.popup_search, null, false);
        }

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItemFilter = menu.findItem(R.id.action_filter);
        menuItemFilter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Hides the keyboard before the dialog appears, using imm set in onViewCreated.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                mMaterialDialog = new MaterialDialog.Builder(getActivity())
                        .customView(customView, false)
                        .show();

                String[] DurSpin = {
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.any_lenght),
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.a_short),
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.a_long)};
                String[] SortSpin = {
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.sort_by_date),
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.sort_by_duration),
                        VKUIHelper.getApplicationContext().getResources().getString(R.string.sort_by_relevance)};
                // The widgets are looked up again on each open; getSearchResult reads their values
                // through these fields.
                spinDur = (Spinner) customView.findViewById(R.id.spinDuration);
                spinSort = (Spinner) customView.findViewById(R.id.spinSort);
                cbHD = (CheckBox) customView.findViewById(R.id.cbHQuality);
                cbSafe = (CheckBox) customView.findViewById(R.id.cbSafe);
                Button buSearch = (Button) customView.findViewById(R.id.buSearch);
                buSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Searches with the current text of the field, not the last search's
                        // query.
                        getSearchResult(mainQuery);
                        mMaterialDialog.dismiss();
                    }
                });
                Button buCancel = (Button) customView.findViewById(R.id.buCancel);
                buCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMaterialDialog.dismiss();
                    }
                });
                ArrayAdapter<String> DurAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_text_layout, DurSpin);
                ArrayAdapter<String> SortAdap = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_text_layout, SortSpin);
                DurAdap.setDropDownViewResource(R.layout.spinner_item_layout);
                SortAdap.setDropDownViewResource(R.layout.spinner_item_layout);
                spinDur.setAdapter(DurAdap);
                spinSort.setAdapter(SortAdap);


                // Returning false leaves the click unconsumed, so the menu's default handling
                // still runs.
                return false;
            }
        });

    }

    private void getSearchResult(String mainQuery) {
        // Queries of two characters or fewer are dropped without a message: "ca" is ignored, "cat"
        // searches.
        if (null != mainQuery && mainQuery.length() > 2) {


            qS = mainQuery;
            Safe = 0;
            if (cbSafe != null) {
                if (cbSafe.isChecked()) {
                    Safe = 1;
                }
            }
            Hd = 0;
            if (cbHD != null) {
                if (cbHD.isChecked()) {
                    Hd = 1;
                }
            }

            // Spinner positions follow DurSpin: 0 (any length) gives "", 1 gives "short", 2 gives
            // "long"; with no spinner yet filt stays "".
            filt = "";
            if (spinDur != null) {
                Dur = spinDur.getSelectedItemPosition();
            }
            if (spinDur != null && Dur == 0) {
                filt = "";
            } else if (spinDur != null && Dur == 1) {
                filt = "short";
            } else if (spinDur != null && Dur == 2) {
                filt = "long";
            }
            // If the dialog was never opened, Sor keeps its previous value, 0 at first.
            if (spinSort != null) {
                Sor = spinSort.getSelectedItemPosition();
            }

            process();
        }
    }

    private void process() {

        // Reads the fields set by getSearchResult. A swipe refresh calls this directly and repeats
        // the last search.
        VKRequest vkRequest = VKApi.video().search(VKParameters.from(
                VKApiConst.ACCESS_TOKEN, token, VKApiConst.Q, qS,
                VKApiConst.SORT, String.valueOf(Sor),
                VKApiConst.ADULT, String.valueOf(Safe),
                "hd", String.valueOf(Hd),
                VKApiConst.FILTERS, filt));
        // The sort position is sent unchanged, so the order of SortSpin fixes its meaning; a
        // checked cbSafe sends adult as 1 and Hd goes out as "hd".
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                // A reply that arrives after the fragment has lost its activity is dropped,
                // because the adapter needs the activity.
                if(null != getActivity()) {
                    // An empty result empties the list.
                    VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoArray, "Search");
                    listVideos.setAdapter(videoAdapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.hide();
                    pd.dismiss();
                }
            }

            @Override
            public void onError(VKError error) {
                // On failure the warning drawable is set and the list keeps its previous rows.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("SEARCH_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come first: the lines below use searchView and swipeRefreshLayout, which it looks
        // up.
        initializeComponents(view);

        searchView.requestFocus();

        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard at once so the user can type into the focused field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Before any search there is nothing to repeat.
                if (qS != null) {
                    process();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });


        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // All three callbacks store the text, so after afterTextChanged mainQuery holds
                // the field's current contents.
                mainQuery = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainQuery = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mainQuery = s.toString();
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action, such as Enter, starts the search; returning false leaves the
                // event to the default handling.
                getSearchResult(mainQuery);

                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                return false;
            }
        });
    }

    private void initializeComponents(View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listVideos = (ListView) view.findViewById(R.id.lv_search);
        // The search field sits in the activity's layout, not the fragment's, so it is found
        // through getActivity().
        searchView = (EditText) getActivity().findViewById(R.id.et_search);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }
}
