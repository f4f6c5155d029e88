/*
 * Loads the signed-in user's friends with a VK friends.get call and shows them in a ListView that
 * can be pulled to refresh. onViewCreated binds the views, shows a progress dialog and starts the
 * first load, and each pull runs process again. The listener rebuilds the list from the JSON
 * answer. It then clears the spinner and the dialog whether the answer parsed, failed to parse or
 * the request failed. The token comes from the TOKEN preference that the sign-in screen writes.
 */
package az.bob.vkvideodown.screen.friends;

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

/**
 * Lists the user's friends. Tapping one opens FriendsActivity with that friend's id and name.
 */
public class FriendsFragment extends MainFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listFriends;
    private ImageView warningView;
    /**
     * Created and shown once per view, but every completed load hides and dismisses it, later
     * refreshes included.
     */
    private ProgressDialog pd;
    /**
     * Reassigned on every load.
     */
    private SharedPreferences preferences;

    @Override
    protected int getLayout() {
        return R.layout.fragment_friends;
    }

    @Override
    public void onViewCreated(final View view, final Bundle state) {
        super.onViewCreated(view, state);

        // This screen adds no options menu items.
        setHasOptionsMenu(false);

        initializeComponents(view);

        // Shown only for the first load; later pulls show just the SwipeRefreshLayout spinner.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        // The user may close it with back; nothing here cancels the request, so the callbacks
        // still run.
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                process();
            }
        });

        // The first load starts here, after the refresh listener is set, without a pull.
        process();
    }

    private void process() {
        // Read through the application context, so these are the default preferences LoginScreen
        // wrote.
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // "NA" is only the fallback when no TOKEN is stored, and it is sent as is.
        final String ACCESS_TOKEN = preferences.getString("TOKEN", "NA");

        // With fields, friends.get returns user objects instead of bare ids, so the names and
        // "photo_200" can be read below.
        VKParameters vkParameters = VKParameters.from(VKApiConst.ACCESS_TOKEN, ACCESS_TOKEN,
                VKApiConst.FIELDS, "photo_200");

        VKRequest vkRequest = VKApi.friends().get(vkParameters);

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);

                try {
                    // "response" must hold both "count" and "items".
                    JSONObject jsonObject = new JSONObject(response.responseString);

                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    // count is read from the answer, not from the length of items, and only
                    // decides the empty message.
                    int jsonObjectCount = jsonResponse.getInt("count");
                    JSONArray jsonFriends = jsonResponse.getJSONArray("items");

                    final ArrayList<FriendAdapter.FriendVK> friendList = new ArrayList<>();

                    // Each item must have id, first_name, last_name and photo_200. A missing one
                    // throws JSONException, which drops the whole list, so the adapter is not
                    // replaced and the previous rows stay.
                    for (int i = 0; i < jsonFriends.length(); i++) {
                        final JSONObject friend = jsonFriends.getJSONObject(i);

                        FriendAdapter.FriendVK friendVK = new FriendAdapter.FriendVK();
                        friendVK.FriendID = friend.getString("id");
                        // The names are joined by one space, e.g. first_name "A" and last_name "B"
                        // give "A B".
                        friendVK.FriendTitle = friend.getString("first_name") + " " + friend.getString("last_name");
                        friendVK.FriendPhoto = friend.getString("photo_200");

                        friendList.add(friendVK);
                    }

                    // The adapter is set even for an empty list, so a refresh never keeps old rows.
                    FriendAdapter friendAdapter = new FriendAdapter(getActivity(), friendList, new CustomItemClickListener() {
                        @Override
                        public void itemViewOnClick(final Context context, final View v, final int position) {
                            // friendList is the same list the adapter shows, so position picks the
                            // tapped friend.
                            String friendID = friendList.get(position).FriendID;
                            String friendTitle = friendList.get(position).FriendTitle;

                            // The extras use the "friend" key that FriendsActivity passes to
                            // PagesActivity.
                            Intent intent = new Intent(context, FriendsActivity.class);
                            intent.putExtra("friend_id", friendID);
                            intent.putExtra("friend_title", friendTitle);

                            startActivity(intent);
                        }
                    });

                    listFriends.setAdapter(friendAdapter);

                    // With a count of zero only a short toast is added; the empty adapter is
                    // already set.
                    if (jsonObjectCount == 0) {
                        Toast.makeText(getActivity(), "No Friends", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
                // Runs after both success and JSON failure, so a completed request always stops
                // the spinner and closes the dialog.
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
            }

            @Override
            public void onError(final VKError error) {
                // A warning image shows on request failure, and the refresh state and dialog are
                // cleared.
                warningView.setBackgroundResource(R.drawable.warning);

                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();

                // The error is logged before the base class handles it.
                Log.e("FRIENDS_LIST_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Must run before process, whose callbacks use warningView, listFriends and
     * swipeRefreshLayout.
     */
    private void initializeComponents(final View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listFriends = (ListView) view.findViewById(R.id.lv_friends);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
