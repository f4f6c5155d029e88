/*
 * Shows videos posted in the user's news feed during the last 24 hours. process() reads the user
 * id and token from default preferences and requests newsfeed.get, filtered to video, from a
 * computed start time. It collects the videos nested in every item of type "video" and binds them
 * through a VideoAdapter tagged "Friend". onViewCreated wires the views, shows the progress dialog
 * once and makes swipe-to-refresh re-run process(), so each refresh recomputes the 24-hour window.
 * Every callback path stops the refresh spinner and closes the dialog.
 */
package az.bob.vkvideodown.screen.news.pages;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideoAdapter;
import az.bob.vkvideodown.main.MainFragment;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends MainFragment {

    private ListView listVideos;

    private SharedPreferences preferences;

    private ProgressDialog pd;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView warningView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_news;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // hiding search option
        setHasOptionsMenu(false);

        initializeComponents(view);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                process();
            }
        });

        process();

    }

    private void process() {
        // reading user id and token from default preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // Falls back to "1" when no user id is stored and to "NA" when no token is stored; the
        // request is still sent with either fallback.
        String userID = preferences.getString("USERID", "1");
        String token = preferences.getString("TOKEN", "NA");

        // start time: 24 hours ago, in seconds
        long currentTime = (System.currentTimeMillis() - 86400000L) / 1000L;

        // requesting video posts from the news feed
        VKRequest vkRequest = new VKRequest("newsfeed.get", VKParameters.from("access_token", token,
                "filters", "video", "start_time", currentTime, "owner_id", userID));
        // start_time is the current epoch time minus 86,400,000 ms, converted to seconds: at
        // 100,000,000 ms it is (100,000,000 − 86,400,000) / 1000 = 13,600. owner_id carries the
        // stored user id.
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {

                    JSONObject jsonObject = new JSONObject(response.responseString);
                    // Feed items can be of several types; only those whose type is "video" are
                    // opened, and each of those holds its own nested list of videos under
                    // video.items.
                    JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONArray("items");

                    VkVideoArray videoArray = new VkVideoArray();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // getString throws if an item has no type, and that aborts the whole
                        // parse.
                        if (jsonArray.getJSONObject(i).getString("type").equals("video")) {
                            JSONArray array = jsonArray.getJSONObject(i).getJSONObject("video").getJSONArray("items");
                            for (int p = 0; p < array.length(); p++) {

                                JSONObject jsonVideo = array.getJSONObject(p);

                                VKApiVideo vkApiVideo = new VKApiVideo();

                                // Every one of these keys must be present. A single missing key in
                                // any video throws a JSONException, so nothing from this load is
                                // shown, even if earlier videos parsed.
                                vkApiVideo.id = jsonVideo.getInt("id");
                                vkApiVideo.owner_id = jsonVideo.getInt("owner_id");
                                vkApiVideo.title = jsonVideo.getString("title");
                                vkApiVideo.duration = jsonVideo.getInt("duration");
                                vkApiVideo.description = jsonVideo.getString("description");
                                vkApiVideo.views = jsonVideo.getInt("views");
                                vkApiVideo.photo_320 = jsonVideo.getString("photo_320");

                                videoArray.add(vkApiVideo);

                                Log.e("NEWS_RESPONSE", jsonVideo.toString());

                            }
                        }

                    }

                    // Each successful load sets a new adapter; an empty feed still sets one built
                    // from an empty array.
                    VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoArray, "Friend");
                    listVideos.setAdapter(videoAdapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.dismiss();
                    pd.hide();

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    // The message is also logged under HATA after the stack trace and the crash
                    // report.
                    Log.e("HATA", e.getMessage());
                }

                // Runs after both the success and the failure path, so the spinner and dialog
                // close even when parsing throws.
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();

            }

            @Override
            public void onError(VKError error) {
                // Only the warning image, spinner and dialog change; the list keeps its previous
                // adapter, and the error is logged before the base listener handles it.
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
     * Looks up the views for this layout; it runs before process() because both callbacks use
     * these fields.
     */
    private void initializeComponents(View view) {

        // initializing warningView for showing request errors
        warningView = (ImageView) view.findViewById(R.id.warning_view);

        // linking components with xml file
        listVideos = (ListView) view.findViewById(R.id.lv_news);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);

    }
}
