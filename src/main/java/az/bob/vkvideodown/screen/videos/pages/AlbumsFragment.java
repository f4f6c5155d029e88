/*
 * Lists the stored user's video albums in two stages. process calls video.getAlbums and copies
 * each album's id and owner_id into two parallel lists. getList then sends one getAlbumById
 * request per id, and each reply adds an AlbumVK holding the album's id, title and 320-pixel photo
 * to albumList. After each reply the list view gets a new AlbumAdapter over albumList. Tapping a
 * row opens AlbumsVideoActivity and passes it the album id, owner id and title. Token, ID lists
 * and albumList are fields shared by the two stages, and a refresh replaces all of them.
 */
package az.bob.vkvideodown.screen.videos.pages;

import android.annotation.SuppressLint;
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

/**
 * The lint warning about fragment construction is suppressed for this class.
 */
@SuppressLint("ValidFragment")
public class AlbumsFragment extends Fragment {

    private SharedPreferences preferences;
    private ListView listVideos;
    private ImageView warningView;
    private String token;
    private String albumID;
    private String ownerID;
    /**
     * Album ids in the order the getAlbums response lists them; they are the input for getList's
     * requests.
     */
    private ArrayList<String> listAlbumID;
    /**
     * Owner ids at the same indexes as listAlbumID, read by position when a row is tapped.
     */
    private ArrayList<String> listOwnerID;
    /**
     * A new list is made on each getList run, and its identity marks which run a late response
     * belongs to.
     */
    private ArrayList<AlbumVK> albumList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pd;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        setHasOptionsMenu(false);
        initializeComponents(rootView);
        // The list view is bound here and not in initializeComponents, so it is set before process
        // runs.
        listVideos = (ListView) rootView.findViewById(R.id.lv_albums);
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
        return rootView;
    }

    private void process() {
        preferences = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        // Kept in a field because every getAlbumById request in getList reuses it.
        token = preferences.getString("TOKEN", "NA");
        final String userID = preferences.getString("USERID", "1");
        final VKRequest vkRequest = VKApi.video().getAlbums(VKParameters.from("access_token", token, "user_id", userID));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                final JSONObject json = response.json;
                try {
                    // Album entries sit under response.items; if either key is missing a
                    // JSONException is thrown and getList is not called.
                    JSONArray jsonAlbumsArray = json.getJSONObject("response").getJSONArray("items");
                    // The lists are rebuilt on each load, so a refresh does not pile new ids onto
                    // the old ones.
                    listAlbumID = new ArrayList<String>();
                    listOwnerID = new ArrayList<String>();
                    for (int i = 0; i < jsonAlbumsArray.length(); i++) {
                        final JSONObject jsonVideo = jsonAlbumsArray.getJSONObject(i);
                        // After the loop these two fields keep only the last album's values; the
                        // full sets are in the lists.
                        albumID = jsonVideo.getString("id");
                        ownerID = jsonVideo.getString("owner_id");
                        listAlbumID.add(albumID);
                        listOwnerID.add(ownerID);
                    }
                    // Runs only after every id has been collected, since getList sends one request
                    // per entry.
                    getList();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are logged locally and also sent to Firebase crash reporting.
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public void onError(VKError error) {
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("ALBUM_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }


    private void initializeComponents(final View view) {
        warningView = (ImageView) view.findViewById(R.id.warning_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
    }

    /**
     * Fans out one getAlbumById request per collected id and builds albumList as the responses
     * come back.
     */
    private void getList() {
        albumList = new ArrayList<>();
        // Each request's listener holds this local reference to the list its own run created, so
        // it can be compared with the field later.
        final ArrayList<AlbumVK> albums = albumList;
        // No albums means no album request will finish the loading state
        if (listAlbumID.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            pd.hide();
            pd.dismiss();
        }
        // The requests are sent one after another, but their replies can arrive in any order, and
        // albumList grows in the order they arrive.
        for (int i = 0; i < listAlbumID.size(); i++) {
            final VKRequest vkRequest = VKApi.video().getAlbumById(VKParameters.from("access_token", token, "album_id", listAlbumID.get(i)));
            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // A response to a load that a refresh has since replaced is dropped.
                    if (albums != albumList) {
                        return;
                    }
                    try {
                        // Expects an object under "response" with string fields id, title and
                        // photo_320; a missing field throws and is handled by the catch below.
                        final JSONObject jsonResponse = response.json.getJSONObject("response");
                        final String id = jsonResponse.getString("id");
                        final String title = jsonResponse.getString("title");
                        final String photo_320 = jsonResponse.getString("photo_320");
                        final AlbumVK albumVK = new AlbumVK();
                        albumVK.setAlbumID(id);
                        albumVK.setAlbumPhoto(photo_320);
                        albumVK.setAlbumTitle(title);
                        albumList.add(albumVK);

                        // AlbumAdapter
                        if(albumList != null) {
                            // The adapter is rebuilt after every reply, so with three albums the
                            // list is set three times, showing 1, then 2, then 3 rows. The first
                            // reply already stops the spinner and closes the dialog.
                            final AlbumAdapter albumAdapter = new AlbumAdapter(getActivity(), albumList, listVideos, "MyAlbums" , new CustomItemClickListener() {
                                @Override
                                public void itemViewOnClick(Context context, View v, int position) {
                                    final Intent intent = new Intent(context, AlbumsVideoActivity.class);
                                    // The tapped position indexes albumList for the id and title,
                                    // and indexes listOwnerID for the owner.
                                    intent.putExtra("album_id", albumList.get(position).getAlbumID());
                                    intent.putExtra("owner_id", listOwnerID.get(position));
                                    intent.putExtra("title", albumList.get(position).getAlbumTitle());
                                    startActivity(intent);
                                }
                            });
                            listVideos.setAdapter(albumAdapter);
                            swipeRefreshLayout.setRefreshing(false);
                            pd.hide();
                            pd.dismiss();
                        }else{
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
                    // A failed request for one album shows the warning, while replies for other
                    // albums can still add rows afterwards.
                    warningView.setBackgroundResource(R.drawable.warning);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.hide();
                    pd.dismiss();
                    Log.e("ALBUM_ERROR", String.valueOf(error));
                    super.onError(error);
                }
            });
        }
    }

}
