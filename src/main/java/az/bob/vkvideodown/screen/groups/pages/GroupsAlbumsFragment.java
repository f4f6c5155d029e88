/*
 * Loads the video albums owned by one VK community and shows them in a list whose rows open that
 * album's videos. onCreateView reads the group id from the fragment arguments, binds the views,
 * shows a blocking progress dialog and calls process. Pull-to-refresh also calls process. process
 * sends an asynchronous video.getAlbums request with the stored token. Its listener turns the JSON
 * reply into AlbumVK items in the list field, installs a fresh AlbumAdapter and closes both
 * loading indicators, and the click listener reads the same list field to build its intent.
 */
package az.bob.vkvideodown.screen.groups.pages;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import az.bob.vkvideodown.adapter.AlbumAdapter;
import az.bob.vkvideodown.listener.CustomItemClickListener;
import az.bob.vkvideodown.model.AlbumVK;
import az.bob.vkvideodown.screen.videos.pages.inner_pages.AlbumsVideoActivity;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsAlbumsFragment extends Fragment {

    //Components
    private ListView listView;

    /**
     * Given the warning drawable as its background when the request fails.
     */
    private ImageView warningView;
    /**
     * Created and shown once per view creation, so later pull-to-refresh runs show only the swipe
     * spinner.
     */
    private ProgressDialog pd;
    private SwipeRefreshLayout swipeRefreshLayout;

    //Objects
    private ArrayList<AlbumVK> list;


    //Variables
    private String groupID;
    private SharedPreferences preferences;

    /**
     * The fragment must be created with an arguments Bundle holding a group_id string; without
     * one, getArguments returns null and this method throws.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = getLayoutInflater().inflate(R.layout.fragment_friends_albums, container, false);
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
        // A missing token falls back to the literal "NA", which is still sent as access_token.
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        String token = preferences.getString("TOKEN", "NA");
        VKParameters parameters = new VKParameters();
        parameters.put("filter", "owner");
        parameters.put("access_token", token);
        // VK addresses communities with negative owner ids, so a group id of "123" is sent as
        // "-123".
        parameters.put("owner_id", "-" + this.groupID);
        parameters.put("extended", 1);
        VKRequest request = VKApi.video().getAlbums(parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // A new list is built on every reply, so a refresh replaces the shown albums
                // instead of appending to them.
                list = new ArrayList<>();
                try {

                    JSONObject jsonObject = new JSONObject(response.responseString).getJSONObject("response");

                    JSONArray jsonArray = jsonObject.getJSONArray("items");

                    // A missing key in any item throws and ends the loop, but the catch does not
                    // clear the list, so the albums parsed before that item are still shown.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);

                        AlbumVK albumVK = new AlbumVK();
                        albumVK.setAlbumID(object.getString("id"));
                        albumVK.setOwnerID(object.getString("owner_id"));
                        albumVK.setAlbumTitle(object.getString("title"));
                        albumVK.setAlbumPhoto(object.getString("photo_320"));

                        list.add(albumVK);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
                if (list != null) {
                    // The adapter and the click listener share this list, so a tap on row n opens
                    // list.get(n).
                    AlbumAdapter adapter = new AlbumAdapter(getActivity(), list, listView, "MyAlbums", new CustomItemClickListener() {
                        @Override
                        public void itemViewOnClick(Context context, View view, int position) {
                            // The album id, owner id and title travel as extras to the album video
                            // screen.
                            Intent intent = new Intent(context, AlbumsVideoActivity.class);
                            intent.putExtra("album_id", list.get(position).getAlbumID());
                            intent.putExtra("owner_id", list.get(position).getOwnerID());
                            intent.putExtra("title", list.get(position).getAlbumTitle());
                            startActivity(intent);
                        }
                    });
                    listView.setAdapter(adapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.hide();
                    pd.dismiss();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    pd.hide();
                    pd.dismiss();
                }

            }

            @Override
            public void onError(VKError error) {
                // On a request error the earlier adapter, if any, stays attached; only the warning
                // image and the indicators change.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();

                Log.e("GROUPS_ALBUM_ERROR", String.valueOf(error));

                super.onError(error);
            }
        });
    }

    /**
     * Must run before process, because both callbacks use these views.
     */
    private void initializeComponents(View mView) {
        warningView = (ImageView) mView.findViewById(R.id.warning_view);
        listView = (ListView) mView.findViewById(R.id.lv_friends_album);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

}
