/*
 * Lists series from the video catalog and opens MovieActivity for the one tapped. process() sends
 * a video.getCatalog request filtered to series and turns the entries of the first catalog block
 * into VKApiVideo objects. It binds them through a MovieAdapter whose click handler reads the
 * entry at the tapped position from that same list. onViewCreated wires the views, shows the
 * progress dialog once and hooks swipe-to-refresh to process(). Every callback path ends by
 * stopping the refresh spinner and closing the dialog.
 */
package az.bob.vkvideodown.screen.movies;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.MovieAdapter;
import az.bob.vkvideodown.listener.CustomItemClickListener;
import az.bob.vkvideodown.main.MainFragment;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviesFragment extends MainFragment {

    private ListView listVideos;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressDialog pd;

    private ImageView warningView;

    @Override
    protected int getLayout() {
        return R.layout.fragment_movies;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        setHasOptionsMenu(false);

        initializeComponents(view);

        // creating progress dialog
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
        // requesting the "series" section of the vk video catalog
        VKRequest vkRequest = new VKRequest("video.getCatalog", VKParameters.from("filters", "series"));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // Final so the click listener below can index it; it is rebuilt on every load, so
                // taps read from the list that built the current adapter.
                final ArrayList<VKApiVideo> moviesList = new ArrayList<>();

                try {

                    JSONObject jsonObject = new JSONObject(response.responseString);
                    // Only the first element of the outer items array is read. If that element or
                    // any key is missing, a JSONException skips the rest of the block and no new
                    // adapter is set. For example,
                    // {"response":{"items":[{"items":[{"id":5,"owner_id":-10,...}]}]}} yields one
                    // entry.
                    JSONArray jsonVideos = jsonObject.getJSONObject("response")
                            .getJSONArray("items").getJSONObject(0).getJSONArray("items");

                    for (int i = 0; i < jsonVideos.length(); i++) {
                        JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                        VKApiVideo videoVK = new VKApiVideo();
                        // The catalog entry's id is stored as album_id because MovieActivity
                        // requests that album's videos; for id 5 and owner_id -10, a tap sends the
                        // extras "5" and "-10".
                        videoVK.album_id = jsonVideo.getInt("id");
                        videoVK.owner_id = jsonVideo.getInt("owner_id");
                        videoVK.title = jsonVideo.getString("title");
                        videoVK.photo_320 = jsonVideo.getString("photo_320");
                        moviesList.add(videoVK);
                    }

                    MovieAdapter movieAdapter = new MovieAdapter(getActivity(), moviesList, new CustomItemClickListener() {
                        @Override
                        public void itemViewOnClick(Context context, View v, int position) {

                            // Uses the tapped position directly as an index into moviesList.
                            VKApiVideo videoVK = moviesList.get(position);

                            Log.e("OWNER_ID", videoVK.owner_id + ", " + videoVK.album_id);

                            Intent intent = new Intent(context, MovieActivity.class);
                            // Both ids are converted to strings because MovieActivity reads them
                            // with getStringExtra.
                            intent.putExtra("owner_id", String.valueOf(videoVK.owner_id));
                            intent.putExtra("album_id", String.valueOf(videoVK.album_id));
                            intent.putExtra("album_title", videoVK.title);

                            startActivity(intent);

                        }
                    });
                    listVideos.setAdapter(movieAdapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.dismiss();
                    pd.hide();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are reported to Firebase crash reporting and otherwise leave
                    // the previous list in place.
                    FirebaseCrash.report(e);
                }

                // Runs after both the success and the failure path, so the spinner and dialog
                // close even when parsing throws.
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();
            }

            @Override
            public void onError(VKError error) {
                // Sets the warning image, stops the spinner and closes the dialog before passing
                // the error to the base listener.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("MOVIE_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Only looks up views; it must run before process() because both callbacks use these fields.
     */
    private void initializeComponents(View view) {

        // initializing warningView for showing request errors
        warningView = (ImageView) view.findViewById(R.id.warning_view);

        // linking components with xml file
        listVideos = (ListView) view.findViewById(R.id.lv_movies);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);

    }
}
