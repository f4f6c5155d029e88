/*
 * Shows the videos attached to the first post of a VK community's wall, read from a wall.get
 * reply. onCreateView reads the group id from the arguments, binds the views, shows a progress
 * dialog and starts the first load, and pull-to-refresh calls the same process method. process
 * sends wall.get with the stored token and the negated group id. The listener parses the raw JSON,
 * keeps only video attachments, copies their fields into VKApiVideo objects and hands the
 * resulting VkVideoArray to a new VideoAdapter, and each path through the listener stops the swipe
 * spinner and closes the dialog.
 */
package az.bob.vkvideodown.screen.groups.pages;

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

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsWallFragment extends Fragment {

    // Components
    private ListView listView;
    private ImageView warningView;
    private ProgressDialog pd;
    private SwipeRefreshLayout swipeRefreshLayout;

    //Variables
    private SharedPreferences preferences;
    private String groupID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = getLayoutInflater().inflate(R.layout.fragment_friends_wall, container, false);
        // The fragment must carry a group_id string in its arguments; without a Bundle
        // getArguments returns null and this line throws.
        this.groupID = getArguments().getString("group_id");

        initializeComponents(mView);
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
        return mView;
    }

    private void process() {
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        String token = preferences.getString("TOKEN", "NA");

        VKParameters wallParameters = new VKParameters();
        wallParameters.put("filter", "owner");
        wallParameters.put("access_token", token);
        // Communities are addressed with a negative owner id, so group "7" is requested as "-7".
        wallParameters.put("owner_id", "-" + groupID);
        VKRequest request = VKApi.wall().get(wallParameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                try {

                    // An empty items array makes getJSONObject(0) throw a JSONException, as does a
                    // first post with no attachments key; both cases land in the catch block.
                    JSONObject jsonObject = new JSONObject(response.responseString).getJSONObject("response");

                    // Only the attachments of the first wall post are read
                    JSONArray jsonArray = jsonObject.getJSONArray("items").getJSONObject(0).getJSONArray("attachments");

                    VkVideoArray array = new VkVideoArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Non-video attachments are skipped; for example attachments of type
                        // photo, video and link yield a one-element array.
                        if (object.getString("type").equals("video")) {

                            JSONObject videoObject = object.getJSONObject("video");
                            VKApiVideo video = new VKApiVideo();
                            // getInt and getString throw when a key is missing, so one video
                            // lacking a description or photo_320 sends the whole batch to the
                            // catch block and nothing from this reply is shown.
                            video.id = videoObject.getInt("id");
                            video.owner_id = videoObject.getInt("owner_id");
                            video.title = videoObject.getString("title");
                            video.duration = videoObject.getInt("duration");
                            video.description = videoObject.getString("description");
                            video.views = videoObject.getInt("views");
                            video.photo_320 = videoObject.getString("photo_320");

                            array.add(video);
                        }
                    }
                    // The old adapter is replaced only after every attachment parsed, and an empty
                    // array still replaces the list with an empty one.
                    VideoAdapter adapter = new VideoAdapter(getActivity(), array, "Friend");
                    listView.setAdapter(adapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.dismiss();
                    pd.hide();
                } catch (Exception e) {
                    // On a parse failure the previous adapter stays in place.
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    // The indicators are stopped here too, otherwise a failed parse would leave
                    // the spinner and dialog running.
                    swipeRefreshLayout.setRefreshing(false);
                    pd.dismiss();
                    pd.hide();
                }


            }

            @Override
            public void onError(VKError error) {
                // A request error only sets the warning image, and the list keeps its current
                // adapter.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();
                Log.e("GROUPS_WALL_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Must run before process so that the callbacks find these views.
     */
    private void initializeComponents(View mView) {
        warningView = (ImageView) mView.findViewById(R.id.warning_view);
        listView = (ListView) mView.findViewById(R.id.lv_friends_wall);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
