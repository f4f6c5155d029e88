/*
 * Shows the user's favourite VK videos in a ListView. process() reads the access token saved under
 * "TOKEN" in the default shared preferences ("NA" if none is stored) and asks fave.getVideos for
 * up to 10 items with extended data. The asynchronous listener then parses the raw response into a
 * VkVideoArray for VideoAdapter in "Fave" mode. Both the success and the error path stop the swipe
 * spinner and the progress dialog shown in onViewCreated; the error path also sets the warning
 * image. The swipe gesture reruns the same request.
 */
package az.bob.vkvideodown.screen.favorite.pages;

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
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends MainFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences preferences;
    private String token;
    private ProgressDialog pd;
    private ImageView warningView;
    private ListView listVideos;

    @Override
    protected int getLayout() {
        return R.layout.fragment_favorite;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);

        // Views must be bound before process(), since its callbacks use listVideos,
        // swipeRefreshLayout and warningView.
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

        // The token is read again on every refresh, so a token stored after the fragment opened is
        // picked up.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = preferences.getString("TOKEN", "NA");

        VKParameters vkParameters = new VKParameters();
        vkParameters.put("access_token", token);
        // Only the first 10 favourites are requested, and nothing here fetches further pages.
        vkParameters.put("count", 10);
        vkParameters.put("extended", 1);


        VKRequest vkRequest = new VKRequest("fave.getVideos", vkParameters);

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Log.e("JSON_DATA", response.toString());
                try {
                    // Parses the raw response text and expects the shape {"response": {"items":
                    // [...]}}; a missing key throws JSONException, which skips the list update and
                    // falls through to the cleanup at the end.
                    JSONObject jObject = new JSONObject(response.responseString);

                    JSONObject responseFave = jObject.getJSONObject("response");
                    JSONArray jsonVideos = responseFave.getJSONArray("items");

                    VkVideoArray vkVideoArray = new VkVideoArray();

                    for (int i = 0; i < jsonVideos.length(); i++) {

                        JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                        VKApiVideo vkApiVideo = new VKApiVideo();

                        // Items lacking any of these seven fields are logged and left out.
                        if (jsonVideo.has("title") && jsonVideo.has("id") && jsonVideo.has("duration") && jsonVideo.has("views") && jsonVideo.has("photo_320")
                                && jsonVideo.has("player") && jsonVideo.has("owner_id")) {
                            vkApiVideo.title = jsonVideo.getString("title");
                            // Numeric fields are read as strings and then parsed, e.g. an id of
                            // 456239017 comes back as "456239017" and parseInt turns it back into
                            // the int.
                            vkApiVideo.id = Integer.parseInt(jsonVideo.getString("id"));
                            vkApiVideo.duration = Integer.parseInt(jsonVideo.getString("duration"));
                            vkApiVideo.views = Integer.parseInt(jsonVideo.getString("views"));
                            vkApiVideo.photo_320 = jsonVideo.getString("photo_320");
                            vkApiVideo.player = jsonVideo.getString("player");
                            vkApiVideo.owner_id = Integer.parseInt(jsonVideo.getString("owner_id"));

                            vkVideoArray.add(vkApiVideo);
                        } else {
                            // Skipped items leave no gap, so the adapter only ever sees fully
                            // filled videos.
                            Log.e("HATA", "videoparse");
                        }
                    }

                    // Failures while building or attaching the adapter are reported here, so the
                    // cleanup after the outer try still runs.
                    try {
                        VideoAdapter videoAdapter = new VideoAdapter(getActivity(), vkVideoArray, "Fave");
                        listVideos.setAdapter(videoAdapter);

                        swipeRefreshLayout.setRefreshing(false);
                        pd.hide();
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }

                // Runs on every completion path, whether parsing succeeded or failed, so the
                // spinner and dialog are stopped even when no list was shown.
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(VKError error) {
                // The warning image is set only here, when the request itself fails.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("FAVORITE_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });


    }

    private void initializeComponents(View view) {

        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listVideos = (ListView) view.findViewById(R.id.lv_favorite);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
