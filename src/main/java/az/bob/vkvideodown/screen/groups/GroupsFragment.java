/*
 * Lists the groups of the user whose token is stored, using groups.get with extended data and
 * photo_200, and opens GroupsActivity for a tapped group. onViewCreated binds the views, shows a
 * progress dialog and calls process; a swipe-to-refresh gesture calls process again. The reply is
 * parsed into FriendAdapter.FriendVK entries holding id, name and photo. These feed a
 * FriendAdapter whose click listener passes the chosen group's id and title to the new activity. A
 * reported count of zero shows a toast instead of a list.
 */
package az.bob.vkvideodown.screen.groups;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.FriendAdapter;
import az.bob.vkvideodown.listener.CustomItemClickListener;
import az.bob.vkvideodown.main.MainFragment;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFragment extends MainFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listVideos;
    private ImageView warningView;
    private ProgressDialog pd;
    private SharedPreferences preferences;

    @Override
    protected int getLayout() {
        return R.layout.fragment_groups;
    }

    @Override
    public void onViewCreated(final View view, final Bundle state) {
        super.onViewCreated(view, state);

        setHasOptionsMenu(false);

        initializeComponents(view);

        // Shown once per view creation; refreshes do not show it again.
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
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // "NA" is sent as the token when none is stored.
        final String ACCESS_TOKEN = preferences.getString("TOKEN", "NA");

        // EXTENDED set to 1 together with FIELDS photo_200 makes the items full group objects with
        // id, name and photo_200; the parsing below depends on those keys.
        VKParameters vkParameters = VKParameters.from(VKApiConst.ACCESS_TOKEN, ACCESS_TOKEN,
                VKApiConst.FIELDS, "photo_200",
                VKApiConst.EXTENDED,1);

        VKRequest vkRequest = VKApi.groups().get(vkParameters);

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);

                try {
                    // Parses the raw response string again rather than using the already parsed
                    // JSON.
                    JSONObject jsonObject = new JSONObject(response.responseString);

                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    int jsonObjectCount = jsonResponse.getInt("count");
                    JSONArray jsonFriends = jsonResponse.getJSONArray("items");

                    final ArrayList<FriendAdapter.FriendVK> groupList = new ArrayList<>();

                    // When the count is zero, no adapter is set, so after a refresh the list keeps
                    // showing its previous contents.
                    if (jsonObjectCount == 0) {
                        Toast.makeText(getActivity(), "No Video or Deactive", Toast.LENGTH_SHORT).show();
                    } else {
                        for (int i = 0; i < jsonFriends.length(); i++) {
                            final JSONObject friend = jsonFriends.getJSONObject(i);

                            FriendAdapter.FriendVK friendVK = new FriendAdapter.FriendVK();
                            // A missing key throws a JSONException, which ends parsing and shows
                            // nothing, with no warning image.
                            friendVK.FriendID = friend.getString("id");
                            friendVK.FriendTitle = friend.getString("name");
                            friendVK.FriendPhoto = friend.getString("photo_200");

                            groupList.add(friendVK);
                        }

                        // The listener reads from groupList, which keeps the order of the reply,
                        // so a tap on row 2 opens the third group returned.
                        FriendAdapter friendAdapter = new FriendAdapter(getActivity(), groupList, new CustomItemClickListener() {
                            @Override
                            public void itemViewOnClick(final Context context, final View v, final int position) {
                                String groupID = groupList.get(position).FriendID;
                                String groupTitle = groupList.get(position).FriendTitle;

                                Intent intent = new Intent(context, GroupsActivity.class);
                                // The group's id and name travel as the extras "group_id" and
                                // "group_title".
                                intent.putExtra("group_id", groupID);
                                intent.putExtra("group_title", groupTitle);

                                startActivity(intent);
                            }
                        });

                        listVideos.setAdapter(friendAdapter);
                        swipeRefreshLayout.setRefreshing(false);
                        pd.hide();
                        pd.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are only logged and reported; unlike onError, they do not set
                    // the warning image.
                    FirebaseCrash.report(e);
                }
                // Runs after both branches, so an empty result or a failed parse also ends the
                // loading state.
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(final VKError error) {
                // A failed request shows the warning image and keeps any list already shown.
                warningView.setBackgroundResource(R.drawable.warning);

                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();

                Log.e("GROUPS_LIST_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(final View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        // Binds the views that the request callbacks use, so it must run before process.
        listVideos = (ListView) view.findViewById(R.id.lv_groups);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
