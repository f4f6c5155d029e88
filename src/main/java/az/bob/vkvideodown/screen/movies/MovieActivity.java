/*
 * Shows the videos of one album. The owner id, album id and album title arrive as string extras,
 * which MoviesFragment puts there, and the title is shown in the header. process() requests the
 * album's videos with the stored access token and binds them to the list through a VideoAdapter.
 * The progress dialog is shown once on creation, and swipe-to-refresh re-runs process(), which
 * puts a fresh adapter on the list after each successful load. Both request callbacks stop the
 * refresh spinner and close the dialog.
 */
package az.bob.vkvideodown.screen.movies;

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

public class MovieActivity extends AppCompatActivity {

    private ImageView back;

    private ImageView warningView;

    private ListView listView;

    private TextView title;

    /**
     * Copied from the launching intent in onCreate; each stays null if its extra is missing, and
     * the ids are passed to the request unchanged.
     */
    private String albumID, albumTitle, ownerID;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SharedPreferences preferences;

    /**
     * Created and shown in onCreate before the first request, because both callbacks in process()
     * dismiss it.
     */
    private ProgressDialog pd;

    private AdView mAdView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movies_activity);

        // Must run before the lines below, since the header, back button, list and refresh layout
        // fields are only assigned here.
        initializeComponents();

        ownerID = getIntent().getStringExtra("owner_id");
        albumID = getIntent().getStringExtra("album_id");
        albumTitle = getIntent().getStringExtra("album_title");

        title.setText(albumTitle);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                process();
            }
        });

        // main process
        process();
    }

    private void process() {

        // reading the access token from default preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "NA" when no token has been stored, and the request is still sent with
        // that value.
        String token = preferences.getString("TOKEN", "NA");
        VKRequest vkRequest = VKApi.video().get(VKParameters.from("access_token", token,
                "owner_id", ownerID, "album_id", albumID));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The parsed model is cast to a video array and wrapped in a new adapter tagged
                // "Movie", replacing any adapter from an earlier load.
                VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                VideoAdapter videoAdapter = new VideoAdapter(MovieActivity.this, videoArray, "Movie");
                listView.setAdapter(videoAdapter);
                swipeRefreshLayout.setRefreshing(false);
                pd.dismiss();
                pd.hide();
            }

            @Override
            public void onError(VKError error) {
                // On failure the list keeps what it showed before; only the warning image is set
                // and the error is logged under MOVIE_ERROR.
                warningView.setBackgroundResource(R.drawable.warning);
                swipeRefreshLayout.setRefreshing(false);
                pd.hide();
                pd.dismiss();
                Log.e("MOVIE_ERROR", String.valueOf(error));
            }
        });
    }

    /**
     * Looks up every view the screen uses and starts an ad load; it does not depend on the intent
     * extras.
     */
    private void initializeComponents() {

        // link with xml components
        listView = (ListView) findViewById(R.id.lv_movies);
        warningView = (ImageView) findViewById(R.id.warning_view);
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.tag_list);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);

        // admob requests
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
