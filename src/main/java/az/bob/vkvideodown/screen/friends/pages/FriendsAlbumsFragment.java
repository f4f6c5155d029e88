/*
 * Shows a friend's video albums in a ListView. onCreateView reads "friend_id" from the arguments
 * and calls process(). process() asks video.getAlbums for that owner and records album and owner
 * ids in two parallel lists. getList() then sends one video.getAlbumById request per album. Each
 * reply appends an AlbumVK to albumList and rebuilds the adapter, so the list grows as replies
 * arrive, in whatever order they come. Tapping an album opens AlbumsVideoActivity with its id,
 * owner and title. A swipe refresh repeats the whole sequence, and replies belonging to a replaced
 * load are ignored.
 */
package az.bob.vkvideodown.screen.friends.pages;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAlbumsFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences preferences;
    private String token;
    private ProgressDialog pd;
    /**
     * Taken from the "friend_id" argument and sent as owner_id when albums are requested.
     */
    private String friendID;
    private ArrayList<AlbumVK> albumList;
    private ImageView warningView;
    private ListView listView;
    /**
     * albumID and ownerID only hold the values of the item currently being read in process();
     * after the loop they keep the last album's ids.
     */
    private String albumID;
    private String ownerID;
    /**
     * listAlbumID and listOwnerID are parallel: index i in each belongs to the same album, and
     * getList() pairs them by index.
     */
    private ArrayList<String> listAlbumID;
    private ArrayList<String> listOwnerID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_friends_albums, container, false);

        // The fragment needs arguments carrying "friend_id"; if no arguments were set,
        // getArguments() returns null and this line throws.
        friendID = getArguments().getString("friend_id");

        initializeComponents(view);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);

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

        // The token is read from the application context obtained through VKUIHelper, and read
        // again on each refresh.
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        token = preferences.getString("TOKEN", "NA");

        VKRequest vkRequest = VKApi.video().getAlbums(VKParameters.from("access_token", token, "owner_id", friendID));

        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // response.json holds the parsed reply; the albums are expected under
                // response.items.
                JSONObject json = response.json;
                try {

                    JSONArray jsonAlbumsArray = json.getJSONObject("response").getJSONArray("items");
                    // New lists on every reply, so a refresh replaces the ids rather than
                    // appending to the previous ones.
                    listAlbumID = new ArrayList<String>();
                    listOwnerID = new ArrayList<String>();

                    for (int i = 0; i < jsonAlbumsArray.length(); i++) {

                        JSONObject jsonVideo = jsonAlbumsArray.getJSONObject(i);

                        albumID = jsonVideo.getString("id");
                        ownerID = jsonVideo.getString("owner_id");

                        listAlbumID.add(albumID);
                        listOwnerID.add(ownerID);
                    }

                    // Runs only after all ids are collected, because getList() sends one request
                    // per entry in listAlbumID.
                    getList();


                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onError(VKError error) {
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("FRIENDS_ALBUM_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    private void initializeComponents(View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        listView = (ListView) view.findViewById(R.id.lv_friends_album);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

    private void getList() {

        // Each load gets a new list, and albums keeps this load's instance. If a refresh calls
        // getList() again, albumList points to a newer list and the check in the reply handler
        // drops the old replies.
        albumList = new ArrayList<>();
        final ArrayList<AlbumVK> albums = albumList;
        // No albums means no album request will finish the loading state
        if (listAlbumID.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            pd.hide();
            pd.dismiss();
        }

        // All album requests are sent at once. For three ids, three requests are in flight, and
        // albumList fills in the order the replies arrive, not the order of listAlbumID.
        for (int i = 0; i < listAlbumID.size(); i++) {
            VKParameters vkParameters = new VKParameters();
            vkParameters.put("album_id", listAlbumID.get(i));
            vkParameters.put("owner_id", listOwnerID.get(i));
            vkParameters.put("access_token", token);

            VKRequest vkRequest = VKApi.video().getAlbumById(vkParameters);

            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // A response to a load that a refresh has since replaced is dropped.
                    if (albums != albumList) {
                        return;
                    }

                    try {
                        // A missing "id", "title" or "photo_320" throws; the catch below reports
                        // it, leaves that album out and ends the loading state.
                        JSONObject jsonResponse = response.json.getJSONObject("response");

                        String id = jsonResponse.getString("id");
                        String title = jsonResponse.getString("title");
                        String photo_320 = jsonResponse.getString("photo_320");

                        AlbumVK albumVK = new AlbumVK();

                        albumVK.setAlbumID(id);
                        albumVK.setAlbumPhoto(photo_320);
                        albumVK.setAlbumTitle(title);

                        // albumList grows by one item per successful reply.
                        albumList.add(albumVK);

                        if (albumList != null) {
                            // A fresh adapter is built on every reply, so with three albums the
                            // ListView is given adapters holding one, two and then three items.
                            AlbumAdapter albumAdapter = new AlbumAdapter(getActivity(), albumList, listView, "MyAlbums", new CustomItemClickListener() {
                                @Override
                                public void itemViewOnClick(Context context, android.view.View v, int position) {
                                    // Album id and title come from the tapped AlbumVK; the owner
                                    // id is looked up by the same position in listOwnerID.
                                    Intent intent = new Intent(context, AlbumsVideoActivity.class);
                                    intent.putExtra("album_id", albumList.get(position).getAlbumID());
                                    intent.putExtra("owner_id", listOwnerID.get(position));
                                    intent.putExtra("title", albumList.get(position).getAlbumTitle());

                                    startActivity(intent);
                                }
                            });

                            listView.setAdapter(albumAdapter);

                            // The loading state ends with the first reply that arrives; later
                            // replies still extend the list.
                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrash.report(e);
                        swipeRefreshLayout.setRefreshing(false);
                        pd.hide();
                        pd.dismiss();
                    }

                }

                @Override
                public void onError(VKError error) {
                    // A single failed album request shows the warning and ends the loading state,
                    // even while other album requests are still pending.
                    warningView.setBackgroundResource(R.drawable.warning);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.hide();
                    pd.dismiss();
                    Log.e("FRIENDS_ALBUM_ERROR", String.valueOf(error));
                    super.onError(error);
                }
            });
        }
    }
}
