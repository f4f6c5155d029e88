/*
 * Shows the videos of the user whose ID and access token are kept in the app's default shared
 * preferences, loaded with one VK video.get call that asks for extended data. onCreateView binds
 * the views, opens a cancelable progress dialog and runs process once, and a swipe-to-refresh
 * gesture runs process again. Each run ends in one of two listener callbacks: success fills the
 * list with a VideoAdapter over the parsed video array, and failure shows a warning image. Both
 * callbacks stop the refresh spinner and close the dialog.
 */
package az.bob.vkvideodown.screen.videos.pages;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideoAdapter;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

import java.util.Locale;

public class AddedFragment extends Fragment {

    private ListView listVideos;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView warningView;
    private ProgressDialog pd;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_added, container, false);
        // The fragment adds no items to the host's options menu.
        setHasOptionsMenu(false);
        // Must run before the refresh listener is set below, because it assigns swipeRefreshLayout
        // and the other view fields that process's callbacks use.
        initializeComponents(rootView);
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();
        Log.e("LANG", Locale.getDefault().getDisplayLanguage());
        // A pull-to-refresh repeats the same request, and the callbacks turn the spinner off
        // again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                process();
            }
        });
        process();
        return rootView;
    }

    /**
     * Sends the request and returns at once; the result arrives later in onComplete or onError,
     * and each run builds a new adapter rather than adding to the old one.
     */
    private void process() {
        // Preferences are read again on every run, so a refresh picks up a token or user ID stored
        // since the previous load.
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // With no stored values the request still goes out, using user ID "1" and token "NA".
        final String userID = preferences.getString("USERID", "1");
        final String token = preferences.getString("TOKEN", "NA");
        final VKRequest vkRequest = VKApi.video().get(VKParameters.from("extended",1,"access_token", token, "user_id", userID));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The SDK parses the video.get response into parsedModel, and this cast depends on
                // that model being a VkVideoArray.
                final VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                final VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoArray,"MyAlbums");
                listVideos.setAdapter(videoAdapter);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(VKError error) {
                // The warning drawable is set as the ImageView background, so it appears behind
                // the view's own content.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("ADDED_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Binds the list, warning image and refresh layout from the inflated root and sets the spinner
     * colour.
     */
    private void initializeComponents(final View view) {
        listVideos = (ListView) view.findViewById(R.id.lv_added);
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }


}
