/*
 * Lists the videos of one VK community by sending video.get with the stored token and the negated
 * group id, then showing the SDK's parsed result through a VideoAdapter. onCreateView reads the
 * group id from the arguments, binds the views, shows a progress dialog and starts the first load,
 * and pull-to-refresh repeats the same process call. Each successful reply installs a new adapter,
 * and both reply paths stop the swipe spinner and dismiss the dialog.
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

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

public class GroupsVideosFragment extends Fragment {

    // Components
    private ListView listView;
    private ImageView warningView;
    private ProgressDialog pd;
    private SwipeRefreshLayout swipeRefreshLayout;

    //Variables
    private String groupID;
    private SharedPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = getLayoutInflater().inflate(R.layout.fragment_groups_video, container, false);
        // Requires an arguments Bundle with a group_id string; getArguments returns null for a
        // fragment created without one.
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
        VKRequest request =
                VKApi.video().get(VKParameters.from("access_token", token, "owner_id", "-" + this.groupID));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // The raw JSON is not read here: the code relies on the request's parsed model
                // being a VkVideoArray, and any other model type would make this cast throw a
                // ClassCastException.
                VkVideoArray array = (VkVideoArray) response.parsedModel;
                // The adapter is rebuilt on each reply, so a refresh replaces the shown videos.
                VideoAdapter adapter = new VideoAdapter(getActivity(), array, "Friend");
                listView.setAdapter(adapter);
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();

            }

            @Override
            public void onError(VKError error) {
                // Only the warning image and the indicators change on an error; the earlier
                // adapter, if any, stays in the list.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();
                Log.e("GROUPS_VIDEO_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Has to run before process so that the callbacks find these views.
     */
    private void initializeComponents(View mView) {
        warningView = (ImageView) mView.findViewById(R.id.warning_view);
        listView = (ListView) mView.findViewById(R.id.lv_groups_video);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
