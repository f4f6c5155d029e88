/*
 * Shows a scrolling list of popular VK videos and loads further pages as the user reaches the
 * bottom. process() asks for the video catalog, takes its first section, then fetches full video
 * records by id and puts them in a fresh adapter; it also stores the section id and the next-page
 * cursor. Scrolling to the last row starts a ThreadGetMoreData, which uses that cursor to fetch
 * the next page and posts the videos to MyHandler. The handler runs on the main thread, shows and
 * hides the loading footer and appends rows, while isLoading keeps a second page load from
 * starting while one is pending.
 */
package az.bob.vkvideodown.screen.popular.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideoAdapter;
import az.bob.vkvideodown.main.MainFragment;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VkVideoArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends MainFragment {


    /**
     * Created anew by each process() reply; MyHandler appends later pages to it.
     */
    private VideoAdapter videoAdapter;
    private ListView listVideos;
    private Handler mHandler;
    /**
     * Set when a page load starts and cleared only when MyHandler handles message 1, so at most
     * one ThreadGetMoreData runs at a time.
     */
    private boolean isLoading = false;
    /**
     * Footer row shown at the end of the list while a page loads.
     */
    private View ftView;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pd;
    private ImageView warningView;
    /** The catalog section that process() loaded, and where its next page starts ("" at its end). */
    private String sectionID, nextFrom;

    @Override
    protected int getLayout() {
        return R.layout.fragment_popular;
    }


    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);
        initializeComponents(view);

        // Built here on the main thread, so messages from the loader thread and from request
        // callbacks are handled on the main thread.
        mHandler = new MyHandler();

        LayoutInflater inflater =
                (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated with no parent because the ListView attaches it itself when it is added as
            // a footer.
            ftView = inflater.inflate(R.layout.footer_view, null);
        }


        listVideos = (ListView) view.findViewById(R.id.lv_popular);
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // Read once for the scroll listener, giving the stored "TOKEN" or "NA" when none is saved;
        // every page thread gets this value.
        String token = preferences.getString("TOKEN", "NA");
        listVideos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i("LAST_ITEM", view.getLastVisiblePosition() + ", " + (totalItemCount - 1) + ", " + listVideos.getCount());
                // Loads more only when the last row is visible, the list holds more than 8 rows
                // and no load is pending; with 20 rows and row 19 visible a load starts, but a
                // list of exactly 8 rows never pages.
                if (view.getLastVisiblePosition() == totalItemCount - 1 && listVideos.getCount() > 8 && !isLoading) {

                    // Set before the thread starts so the next scroll callback, which can come at
                    // once, skips the load.
                    isLoading = true;
                    try {
                        Thread thread = new ThreadGetMoreData(token);
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                    }
                }
            }
        });

        // Stays up until the first process() reply, success or error, closes it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh builds a new adapter and resets the section and cursor, so paging
                // starts over from the first page.
                process();
            }
        });

        process();
    }

    private void process() {

        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        final String token = preferences.getString("TOKEN", "NA");

        // First of two requests: the catalog with the "ugc" filter, of which only the video ids
        // are used; full records come from the second request.
        VKRequest vkRequest = new VKRequest("video.getCatalog", VKParameters.from("access_token", token, "filters", "ugc"));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = new JSONObject(response.responseString);
                    // Only the first section of the catalog reply is shown; its later pages are
                    // reached through sectionID and nextFrom.
                    JSONObject section = jsonObject.getJSONObject("response").getJSONArray("items")
                            .getJSONObject(0);
                    JSONArray jsonArray = section.getJSONArray("items");
                    sectionID = section.getString("id");
                    // optString gives "" when the section has no next page, which
                    // ThreadGetMoreData treats as its end.
                    nextFrom = section.optString("next");


                    ArrayList<String> IDs = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject object = jsonArray.getJSONObject(i);
                        // Each id takes the form owner_id, underscore, id; owner -1 and id 5 give
                        // "-1_5".
                        String vid = object.get("owner_id") + "_" + object.getString("id");
                        IDs.add(vid);
                    }

                    // Turns the list into one string: ["-1_5", "2_7"] prints as "[-1_5, 2_7]",
                    // gains a trailing comma and loses its brackets, giving "-1_5, 2_7,".
                    String vids = IDs.toString().concat(",")
                            .replace("[", "")
                            .replace("]", "");

                    // Second request: video.get for those ids with the 640 and 800 pixel photo
                    // fields; its reply is parsed into a VkVideoArray.
                    VKRequest videoRequest = VKApi.video().get(VKParameters.from("videos",
                            vids, "access_token", token, VKApiConst.FIELDS, "photo_640,photo_800"));
                    videoRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                            // A new adapter each time, so a refresh replaces the rows instead of
                            // adding to them.
                            videoAdapter = new VideoAdapter(getActivity(), videoArray, "Pop");
                            listVideos.setAdapter(videoAdapter);

                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
                // Reached once the catalog reply is handled, including after a parse failure when
                // no second request is sent, so the dialog and refresh spinner close in that case
                // too.
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(VKError error) {
                // A failed catalog request sets the warning drawable on warningView and leaves the
                // list as it was.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("POPULAR_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    listVideos.addFooterView(ftView);
                    break;

                case 1:
                    VKList vKList = (VKList) msg.obj;
                    // Relies on the adapter made by process(), so a page can be appended only
                    // after the first load has set it.
                    videoAdapter.addListItemToAdapter(vKList);
                    listVideos.removeFooterView(ftView);
                    isLoading = false;
                    break;
            }
        }
    }

    /**
     * Shows the footer, asks for the section's next page and hands the resulting videos to the
     * handler as message 1; a failure, or the section's end, hands it none.
     */
    public class ThreadGetMoreData extends Thread {

        /**
         * Token captured when the scroll listener built the thread.
         */
        String token;

        ThreadGetMoreData(String token) {
            this.token = token;
        }

        @Override
        public void run() {

            // Goes through the same queue as message 1, so the footer is added before message 1
            // removes it.
            mHandler.sendEmptyMessage(0);
            // An empty cursor means the section has no more pages; message 1 with an empty array
            // drops the footer and clears isLoading.
            if (nextFrom.isEmpty()) {
                mHandler.obtainMessage(1, new VkVideoArray()).sendToTarget();
                return;
            }

            // Asks for the same section from the stored cursor; here the reply object is the
            // section itself, not a list of sections as in the catalog reply.
            VKRequest vkRequest = new VKRequest("video.getCatalogSection", VKParameters.from("access_token", token,
                    "section_id", sectionID, "from", nextFrom));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        JSONObject jsonObject = new JSONObject(response.responseString);
                        JSONObject section = jsonObject.getJSONObject("response");
                        JSONArray jsonArray = section.getJSONArray("items");
                        // Advances the cursor for the next scroll, becoming "" at the last page.
                        nextFrom = section.optString("next");


                        ArrayList<String> IDs = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject object = jsonArray.getJSONObject(i);
                            String vid = object.get("owner_id") + "_" + object.getString("id");
                            IDs.add(vid);
                        }

                        // Same id string as in process(), for example "-1_5, 2_7,".
                        String vids = IDs.toString().concat(",")
                                .replace("[", "")
                                .replace("]", "");

                        VKRequest videoRequest = VKApi.video().get(VKParameters.from("videos"
                                , vids, "access_token", token,
                                VKApiConst.FIELDS, "photo_640, photo_800"));
                        videoRequest.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);
                                VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                                try {
                                    //send message to mainThread after 1 second, without blocking it
                                    Message msg = mHandler.obtainMessage(1, videoArray);
                                    mHandler.sendMessageDelayed(msg, 1000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                // The ids could not be turned into videos; the same empty message
                                // as the other failures clears the pending load.
                                mHandler.obtainMessage(1, new VkVideoArray()).sendToTarget();
                            }
                        });
                    } catch (JSONException e) {
                        // On a parse failure message 1 comes with no videos, so the footer goes and
                        // a later scroll loads again.
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                        mHandler.obtainMessage(1, new VkVideoArray()).sendToTarget();
                    }
                }

                @Override
                public void onError(VKError error) {
                    // Sends message 1 with no videos so the footer goes and isLoading clears,
                    // letting a later scroll try again.
                    mHandler.obtainMessage(1, new VkVideoArray()).sendToTarget();
                }
            });
        }
    }
}
