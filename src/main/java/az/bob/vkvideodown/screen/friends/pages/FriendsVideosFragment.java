/*
 * Shows a friend's uploaded videos in a ListView. onCreateView reads "friend_id" from the
 * arguments, shows a progress dialog and calls process(), which the swipe-to-refresh gesture also
 * calls. process() reads the saved token and calls video.get with that owner_id. On success the
 * SDK's parsed model is handed to VideoAdapter in "Friend" mode. Both outcomes stop the spinner
 * and the dialog, and an error also sets the warning image.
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
import az.bob.vkvideodown.adapter.VideoAdapter;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

public class FriendsVideosFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences preferences;
    private String token;
    private ProgressDialog pd;
    private String friendID;
    private ImageView warningView;
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_friends_video, container, false);

        // The fragment must be given arguments holding "friend_id"; with none, getArguments()
        // returns null and this line throws.
        friendID = getArguments().getString("friend_id");

        // Views must be bound first, since the request callbacks use listView, swipeRefreshLayout
        // and warningView.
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

        return view;

    }

    private void process() {

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token is read again on every refresh; "NA" is sent when no token is stored.
        token = preferences.getString("TOKEN", "NA");

        VKRequest vkRequest = VKApi.video().get(VKParameters.from("access_token", token, "owner_id", friendID));

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The cast assumes parsedModel is a VkVideoArray; any other type throws
                // ClassCastException inside this callback, before the spinner and dialog are
                // stopped.
                VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                // A new adapter replaces the list's contents on each successful load.
                VideoAdapter videoAdapter = new VideoAdapter(getActivity(), videoArray, "Friend");
                listView.setAdapter(videoAdapter);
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
                Log.e("FRIENDS_VIDEO_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listView = (ListView) view.findViewById(R.id.lv_friends_video);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }
}
