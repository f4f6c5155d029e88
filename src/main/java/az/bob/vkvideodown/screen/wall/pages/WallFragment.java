/*
 * Loads the current user's own wall posts through the VK API and shows the videos found in them as
 * a list. A first request fetches up to ten wall posts. The code then collects a "owner_id_id" key
 * from the first attachment of each post, or of the first reposted entry. A second request fetches
 * those videos, and the video adapter fills the list. The progress dialog is shown once when the
 * view is created, and pulling down to refresh runs the same two-request chain again. Every
 * outcome clears the refresh spinner and closes the dialog, and each error path also shows the
 * warning image.
 */
package az.bob.vkvideodown.screen.wall.pages;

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
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends MainFragment {

    /**
     * Created in onViewCreated and closed by both request callbacks, so it must exist before
     * process() first runs.
     */
    private ProgressDialog pd;
    private ImageView warningView;
    /**
     * Read from preferences on each run and reused by the nested video request so both calls send
     * the same token.
     */
    private String token;
    private SharedPreferences preferences;
    private ListView listVideos;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected int getLayout() {
        return R.layout.fragment_wall;
    }

    /**
     * Call super, initialize components, show the progress dialog and load the wall.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before the refresh listener is set, because this is where swipeRefreshLayout
        // is assigned.
        initializeComponents(view);

        // The dialog is shown only on first load; a swipe refresh shows just the layout's own
        // spinner, while the callbacks still call hide and dismiss on this dialog.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        process();
                    }
                }
        );
        process();
    }

    private void process() {
        // Re-read on every run, so a token saved after the fragment opened is picked up by the
        // next refresh; "NA" is sent when none is stored.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = preferences.getString("TOKEN", "NA");

        // Asks only for posts by the wall owner, at most ten of them.
        VKRequest vkRequest = VKApi.wall().get(
                VKParameters.from("access_token", token, "filter", "owner", "count", 10));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {
                    JSONArray jsonVideos;
                    ArrayList<String> IDs = new ArrayList<>();

                    // The raw response text is parsed here by hand instead of using the SDK's
                    // parsed model.
                    JSONObject jsonObj = new JSONObject(response.responseString);
                    JSONObject jsonObject = jsonObj.getJSONObject("response");
                    JSONArray jsonWall = jsonObject.getJSONArray("items");

                    // Each post adds at most one video key, so the list holds no more than ten
                    // keys.
                    for (int i = 0; i < jsonWall.length(); i++) {
                        jsonObject = jsonWall.getJSONObject(i);

                        if (jsonObject.has("copy_history")) {
                            JSONArray copyHis = jsonObject.getJSONArray("copy_history");
                            // Only the first entry of the repost chain is examined, and only its
                            // first attachment.
                            JSONObject copyIn = copyHis.getJSONObject(0);
                            // Reposts are matched on the reposted entry's first attachment's type.
                            if (copyIn.has("attachments")
                                    && copyIn.getJSONArray("attachments").getJSONObject(0).getString("type").equals("video")) {
                                JSONArray attachments = copyIn.getJSONArray("attachments");
                                JSONObject attachment = attachments.getJSONObject(0);
                                JSONObject jsonVideoIn = attachment.getJSONObject("video");
                                jsonVideos = new JSONArray();
                                jsonVideos.put(jsonVideoIn);
                                // The array holds exactly one video, so this loop runs once.
                                for (int j = 0; j < jsonVideos.length(); j++) {
                                    JSONObject jsonVideo = jsonVideos.getJSONObject(j);
                                    // The key joins owner and video id with an underscore, e.g.
                                    // owner_id -5 and id 77 give "-5_77".
                                    String vid = jsonVideo.get("owner_id") + "_" + jsonVideo.getString("id");
                                    IDs.add(vid);
                                }
                            }
                        } else if (jsonObject.has("attachments")) {
                            JSONArray attachments = jsonObject.getJSONArray("attachments");
                            // Later attachments are ignored even if they are videos.
                            JSONObject attachment = attachments.getJSONObject(0);

                            if (attachment.getString("type").equals("video")) {
                                JSONObject jsonVideoIn = attachment.getJSONObject("video");
                                jsonVideos = new JSONArray();
                                jsonVideos.put(jsonVideoIn);
                                for (int j = 0; j < jsonVideos.length(); j++) {
                                    JSONObject jsonVideo = jsonVideos.getJSONObject(j);
                                    String vid = jsonVideo.get("owner_id") + "_" + jsonVideo.getString("id");
                                    IDs.add(vid);
                                }
                            }
                        }
                    }

                    // Builds the comma list the video request expects, e.g. keys [-5_77, 3_9]
                    // become "-5_77, 3_9,", and an empty list becomes just ",".
                    String vids = IDs.toString().concat(",");
                    vids = vids.replace("[", "");
                    vids = vids.replace("]", "");

                    VKRequest vkRequest = VKApi.video().get(
                            VKParameters.from("videos", vids, "access_token", token, "fields",
                                    "photo_640,photo_800"));
                    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // Relies on the SDK having parsed a video.get reply into a
                            // VkVideoArray.
                            VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                            VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoArray, "Wall");
                            listVideos.setAdapter(videoAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                        }

                        @Override
                        public void onError(VKError error) {
                            warningView.setBackgroundResource(R.drawable.warning);
                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                            Log.e("WALL_VIDEO_ERROR", String.valueOf(error));
                            super.onError(error);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    Log.e("HATA", "videoparse");
                } catch (Exception e) {
                    Log.e("HATA", "videoparse");
                }
                // Runs as soon as the second request has been sent, or after a parse failure. The
                // dialog and spinner therefore close before the video reply arrives, and the inner
                // callbacks repeat these calls.
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(VKError error) {
                // On failure the list keeps whatever adapter it had and the warning image becomes
                // visible.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("WALL_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listVideos = (ListView) view.findViewById(R.id.lv_wall);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }
}
