/*
 * Shows the videos of one album, chosen by the album_id, owner_id and title extras of the intent
 * that started it. onCreate reads the extras, binds the views and starts a banner ad load. It then
 * opens a cancelable progress dialog, shows the title in the header, makes the back image finish
 * the activity, and runs process both at once and on each swipe-to-refresh. process sends VK
 * video.get with the stored token, album id and owner id. Success fills the list with a
 * VideoAdapter, and failure shows the warning image; both stop the spinner and close the dialog.
 */
package az.bob.vkvideodown.screen.videos.pages.inner_pages;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideoAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

public class AlbumsVideoActivity extends AppCompatActivity {

    private String albumID;
    private String ownerID;
    private String title;
    private SharedPreferences preferences;
    private String token;
    private ListView listVideos;
    private ImageView warningView;
    private TextView tagView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pd;
    private ImageView back;
    private AdView mAdView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_layout);
        // Extras absent from the intent come back as null and are sent in the request as they are.
        albumID = getIntent().getStringExtra("album_id");
        ownerID = getIntent().getStringExtra("owner_id");
        title = getIntent().getStringExtra("title");
        // Must come before the lines below that use tagView, back and swipeRefreshLayout, because
        // it assigns them.
        initializeComponents();
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();
        tagView.setText(title);
        // The back image finishes this activity, which returns to the screen that launched it.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                process();
            }
        });
        process();
    }

    private void process() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The token is read again on each run, so a refresh uses whatever token is stored at that
        // moment.
        token = preferences.getString("TOKEN", "NA");
        // Filtering by album_id together with owner_id picks the album that belongs to that owner.
        final VKRequest vkRequest = VKApi.video().get(VKParameters.from("access_token", token, "album_id", albumID, "owner_id",ownerID));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Relies on the SDK parsing video.get into a VkVideoArray; any exception from
                    // the cast or adapter is only printed.
                    final VkVideoArray vkVideoArray = (VkVideoArray) response.parsedModel;
                    final VideoAdapter videoAdapter = new VideoAdapter(AlbumsVideoActivity.this, vkVideoArray, "MyAlbums");
                    listVideos.setAdapter(videoAdapter);
                    swipeRefreshLayout.setRefreshing(false);
                    pd.dismiss();
                    pd.hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Shows the warning image behind the list, stops the spinner and closes the dialog,
            // then logs the error under the ADDED_ERROR tag.
            @Override
            public void onError(VKError error) {
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("ADDED_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });
    }

    /**
     * Binds every view of albums_layout, including the ad view.
     */
    private void initializeComponents() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
        back = (ImageView) findViewById(R.id.back);
        tagView = (TextView) findViewById(R.id.tag_list);
        listVideos = (ListView) findViewById(R.id.lv_albums_video);
        warningView = (ImageView) findViewById(R.id.warning_view);
        mAdView = (AdView) findViewById(R.id.ad_view);
        // A default ad request with no extra targeting is built and loaded into the banner as the
        // screen opens.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
