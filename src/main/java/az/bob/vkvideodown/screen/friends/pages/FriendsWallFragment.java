/*
 * Loads a friend's wall posts through the VK wall.get request and lists the video attachments
 * found in them. onCreateView reads the friend id from the fragment arguments, binds the views,
 * opens a progress dialog and calls process; a swipe-to-refresh gesture calls process again. The
 * request listener walks the posts and checks the first attachment of the post itself or, failing
 * that, of its first reposted item in copy_history. Each one of type video becomes a VKApiVideo in
 * a shared array that feeds a new FriendsWallVideoAdapter. Both the reply path and the error path
 * stop the refresh indicator and close the dialog.
 */
package az.bob.vkvideodown.screen.friends.pages;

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
import az.bob.vkvideodown.adapter.FriendsWallVideoAdapter;
import az.bob.vkvideodown.utils.BackgroundHelper;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsWallFragment extends Fragment {
    private ListView listView;
    /**
     * A new array is made for each reply, so a refresh shows only the latest reply's videos
     * instead of adding them to the old ones.
     */
    private VkVideoArray videoArray;
    /**
     * A fresh instance is made for every post, so each entry added to the array is a separate
     * object.
     */
    private VKApiVideo videoVK;
    private FriendsWallVideoAdapter videoAdapter;
    private ImageView warningView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pd;
    private SharedPreferences preferences;
    /**
     * Sent as the owner id of the wall request; it is null when the arguments hold no "friend_id".
     */
    private
    @Nullable
    String friendID;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        View view = getLayoutInflater().inflate(R.layout.fragment_friends_wall, container, false);

        // The fragment must be created with an arguments bundle; getArguments returns null
        // otherwise and this line throws.
        friendID = getArguments().getString("friend_id");

        // Must run before process, because the request callbacks use the list, warning and refresh
        // views bound here.
        initializeComponents(view);

        // The dialog opens once per view creation. The first video found or the end of the reply
        // closes it.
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

        return view;
    }

    private void process() {
        // The token is read again on every call, so a refresh uses whatever token is stored at
        // that moment; "NA" is sent when none is stored.
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        final String ACCESS_TOKEN = preferences.getString("TOKEN", "NA");

        VKParameters vkParameters = new VKParameters();
        vkParameters.put("filter", "owner");
        vkParameters.put(VKApiConst.ACCESS_TOKEN, ACCESS_TOKEN);
        // Using the friend's id as owner id makes the request read that friend's wall.
        vkParameters.put(VKApiConst.OWNER_ID, friendID);

        VKRequest vkRequest = VKApi.wall().get(vkParameters);

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);

                try {
                    // If "response" or "items" is missing, a JSONException goes to the outer
                    // catch, which shows the warning image.
                    JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");

                    videoArray = new VkVideoArray();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        videoVK = new VKApiVideo();

                        try {
                            // Only attachment 0 is examined, so a video in a later position is not
                            // listed; a post without "attachments" throws and falls through to the
                            // repost branch.
                            JSONObject attachmentsObject = jsonObject.getJSONArray("attachments").getJSONObject(0);
                            String TYPE = attachmentsObject.getString("type");

                            if (TYPE.equals("video")) {
                                JSONObject videoObj = attachmentsObject.getJSONObject("video");

                                videoVK.id = videoObj.getInt("id");
                                videoVK.owner_id = videoObj.getInt("owner_id");
                                videoVK.title = videoObj.getString("title");
                                videoVK.photo_320 = videoObj.getString("photo_320");
                                videoVK.views = videoObj.getInt("views");
                                videoVK.duration = videoObj.getInt("duration");
                                // A player value is fetched for each video from BackgroundHelper,
                                // keyed by owner id, video id and the token.
                                videoVK.player = BackgroundHelper.getInstance(getActivity()).
                                        getPlayer(String.valueOf(videoVK.owner_id), String.valueOf(videoVK.id), ACCESS_TOKEN);

                                videoArray.add(videoVK);
                                // The adapter is rebuilt after each video; with three videos,
                                // three adapters are set, and the last one shows all three.
                                videoAdapter = new FriendsWallVideoAdapter(getActivity(), videoArray, "video");
                                listView.setAdapter(videoAdapter);

                                swipeRefreshLayout.setRefreshing(false);
                                pd.dismiss();
                                pd.hide();
                            }
                            // Logs every attachment, including ones that are not videos.
                            Log.e("ATTACH " + i, attachmentsObject.toString());

                        } catch (Exception e) {
                            // Any exception from the direct-attachment path lands here, not just a
                            // missing key. A post with no attachment, of its own or in a repost,
                            // holds no video and is skipped.
                            JSONArray copyHistory = jsonObject.optJSONArray("copy_history");
                            // A JSONException thrown from here on, for example from an empty
                            // copy_history, escapes the inner catch and ends the whole loop
                            // through the outer one.
                            if (copyHistory == null || !copyHistory.getJSONObject(0).has("attachments")) {
                                continue;
                            }
                            JSONObject copyHistoryObject = copyHistory.getJSONObject(0);
                            JSONObject attachmentsObject = copyHistoryObject.getJSONArray("attachments").getJSONObject(0);
                            String TYPE = attachmentsObject.getString("type");

                            // Reposted attachments that are not videos are logged and skipped.
                            if (TYPE.equals("video")) {
                                JSONObject videoObj = attachmentsObject.getJSONObject("video");

                                // Fills the same fields as the direct path and overwrites any that
                                // were set before that path threw.
                                videoVK.id = videoObj.getInt("id");
                                videoVK.owner_id = videoObj.getInt("owner_id");
                                videoVK.title = videoObj.getString("title");
                                videoVK.photo_320 = videoObj.getString("photo_320");
                                videoVK.views = videoObj.getInt("views");
                                videoVK.duration = videoObj.getInt("duration");
                                videoVK.player = BackgroundHelper.getInstance(getActivity()).
                                       getPlayer(String.valueOf(videoVK.owner_id), String.valueOf(videoVK.id), ACCESS_TOKEN);

                                videoArray.add(videoVK);
                                videoAdapter = new FriendsWallVideoAdapter(getActivity(), videoArray, "video");
                                listView.setAdapter(videoAdapter);

                                swipeRefreshLayout.setRefreshing(false);
                                pd.dismiss();
                                pd.hide();
                            }

                            Log.e("COPY " + i, attachmentsObject.toString());
                        }
                    }

                } catch (JSONException e) {
                    // Posts after the failing one are not read, but videos already added stay in
                    // the list.
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    warningView.setBackgroundResource(R.drawable.warning);
                }
                // Also a wall with no video posts ends the loading state.
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();
            }

            @Override
            public void onError(final VKError error) {
                // A failed request leaves the list as it was and shows the warning image.
                warningView.setBackgroundResource(R.drawable.warning);

                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();

                Log.e("FRIENDS_WALL_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(final View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listView = (ListView) view.findViewById(R.id.lv_friends_wall);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Sets the color of the refresh spinner.
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }
}
