/*
 * Main screen, with a navigation drawer that switches between video sections. onCreate reads the
 * stored user id and sends users without one to the login screen. Otherwise it binds the views,
 * starts billing, sets the rate prompt and ad banner, loads the user's name and photo into the
 * drawer header, and opens the tabbed videos section. Picking a drawer item hides the keyboard,
 * sets the title and calls one loader. The videos loader shows the tab pager. Every other loader
 * hides the pager and swaps a new fragment into a frame container. Logout clears all preferences
 * and returns to login.
 */
package az.bob.vkvideodown.main;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.VideosPagerAdapter;
import az.bob.vkvideodown.application.Application;
import az.bob.vkvideodown.listener.InventoryCallback;
import az.bob.vkvideodown.listener.PurchaseListener;
import az.bob.vkvideodown.screen.downloads.pages.DownloadFragment;
import az.bob.vkvideodown.screen.favorite.pages.FavoriteFragment;
import az.bob.vkvideodown.screen.friends.FriendsFragment;
import az.bob.vkvideodown.screen.groups.GroupsFragment;
import az.bob.vkvideodown.screen.login.LoginScreen;
import az.bob.vkvideodown.screen.movies.MoviesFragment;
import az.bob.vkvideodown.screen.news.pages.NewsFragment;
import az.bob.vkvideodown.screen.popular.pages.PopularFragment;
import az.bob.vkvideodown.screen.search.pages.SearchFragment;
import az.bob.vkvideodown.screen.wall.pages.WallFragment;
import az.bob.vkvideodown.utils.Helper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kobakei.ratethisapp.RateThisApp;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    private TabLayout tabLayout;

    /**
     * The pager shows the tabbed videos section, while the frame holds any other section's
     * fragment; the loaders keep just one of the two visible.
     */
    private ViewPager mViewPager;

    private FrameLayout frameLayout;

    /**
     * Search field, visible only in the search section; its text is cleared on every section
     * change.
     */
    private EditText searchView;

    private TextView  mUserFirstName;

    private TextView  mUserLastName;

    private ImageView mUserProfPic;

    private TextView titleNavigation;

    private AdView mAdView;

    /**
     * Created only for a logged-in user.
     */
    private ProgressDialog pd;
    private SharedPreferences preferences;
    /**
     * Created in loadStandart and used on logout to clear every stored preference.
     */
    private SharedPreferences.Editor editor;
    private MaterialDialog errorDialog;
    /**
     * Name of the last section picked in the drawer.
     */
    private String key;

    /**
     * Built when the activity object is constructed, from the application's shared billing object;
     * loadBilling starts it.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, Application.get().getBilling());
    private Inventory mInventory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The fallback "1" marks that no user is stored, and the branch below sends that case to
        // the login screen.
        String userID = preferences.getString("USERID", "1");

        // Logs the stored IP preference and the helper's current address value at error level.
        String ip = preferences.getString("IP_ADDRESS", "NA");
        Log.e("IP_ADDRESS_PREF", ip);
        Log.e("IP", Helper.getIPAddress(true));


        // Sets the rate prompt's thresholds, records this launch with the library, and shows the
        // prompt when its conditions are met.
        RateThisApp.Config config = new RateThisApp.Config(3, 5);
        RateThisApp.init(config);
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        // Each answer only shows a short toast naming the event.
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                Toast.makeText(MainActivity.this, "Yes event", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNoClicked() {
                Toast.makeText(MainActivity.this, "No event", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelClicked() {
                Toast.makeText(MainActivity.this, "Cancel event", Toast.LENGTH_SHORT).show();
            }
        });

        // Order matters: loadStandart binds titleNavigation, the pager and the tabs, which the
        // calls after it use; running loadVideos first would hit unset fields.
        if (!userID.equals("1")){
            pd =  new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.please_wait));
            pd.setCancelable(true);

            loadStandart();

            loadBilling();

            titleNavigation.setText(R.string.videos);
            loadVideos();
            loadUser();
        }else{
            // Without a stored user id the login screen opens and this activity closes, so none of
            // the views are set up.
            startActivity(new Intent(this, LoginScreen.class));
            finish();
        }

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void loadUser(){

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Uses "NA" as its fallback instead of "1"; this runs only after onCreate has found a
        // stored id.
        String userID = preferences.getString("USERID", "NA");

        VKRequest vkRequest = VKApi.users().get(VKParameters.from("fields", "photo_200", "count", 1, "user_id", userID));
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                // The parsed reply is cast to a user list and only its first entry is read; an
                // empty list would make get(0) throw.
                VKList<VKApiUser> vkApiUsers = (VKList<VKApiUser>) response.parsedModel;

                // The header views are looked up only when the response arrives.
                mUserProfPic = (ImageView) findViewById(R.id.prof_pic);
                mUserFirstName = (TextView) findViewById(R.id.user_name);
                mUserLastName = (TextView) findViewById(R.id.user_surname);

                // Rounds the photo's corners by 50 dp without forcing an oval shape.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(50)
                        .oval(false)
                        .build();

                Picasso.with(getApplicationContext())
                        .load(vkApiUsers.get(0).photo_200)
                        .fit()
                        .transform(transformation)
                        .into(mUserProfPic);

                mUserFirstName.setText(vkApiUsers.get(0).first_name);
                mUserLastName.setText(vkApiUsers.get(0).last_name);
            }
        });

    }

    /**
     * Binds the toolbar, drawer, navigation listener, section containers and banner ad; every
     * loader relies on the fields set here.
     */
    private void loadStandart(){

        // Permits every operation on this thread, so from here on StrictMode reports no disk or
        // network access on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's home button, and syncState makes the icon
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mViewPager = (ViewPager) findViewById(R.id.viewPagerMain);
        frameLayout = (FrameLayout) findViewById(R.id.vMainViewContainer);
        searchView = (EditText) findViewById(R.id.et_search);
        titleNavigation = (TextView) findViewById(R.id.title_navigation);
        tabLayout =(TabLayout) findViewById(R.id.tabsMain);
        // Tabs are tied to the pager here before it has an adapter; loadVideos ties them again
        // after setting one.
        tabLayout.setupWithViewPager(mViewPager);

        mAdView = (AdView) findViewById(R.id.ad_view);

        // A plain ad request with no extra targeting, loaded into the banner.
        AdRequest adRequest = new AdRequest.Builder().build();

       mAdView.loadAd(adRequest);
    }

    /**
     * Restarts checkout and opens a purchase flow whose results are ignored. It then loads all
     * purchases plus the in-app SKU "sku_01", and the inventory callback also does nothing with
     * them.
     */
    private void loadBilling(){

        // Stopping before starting resets any earlier start of this checkout.
        mCheckout.stop();
        mCheckout.start();

        mCheckout.createPurchaseFlow(new PurchaseListener());

        mInventory = mCheckout.makeInventory();
        mInventory.load(Inventory.Request.create().loadAllPurchases().loadSkus("inapp", "sku_01"), new InventoryCallback());

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only with the drawer closed does it fall through to
        // the default behavior, which can close the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened from the search field, whichever section is picked.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        // Each section sets key and the title, then runs its loader; the loaders differ only in
        // which fragment and views they show.
        switch (item.getItemId()) {
            case R.id.nav_videos:
                key = "videos";
                titleNavigation.setText(R.string.videos);
                loadVideos();
                break;
            case R.id.nav_search:
                key = "search";
                titleNavigation.setText(R.string.search);
                loadSearch();
                break;
            case R.id.nav_popular:
                key = "popular";
                titleNavigation.setText(R.string.popular);
                loadPopular();
                break;
            case R.id.nav_news:
                key = "news";
                titleNavigation.setText(R.string.news);
                loadNews();
                break;
            case R.id.nav_groups:
                key = "groups";
                titleNavigation.setText(R.string.groups);
                loadGroups();
                break;
            case R.id.nav_downloads:
                key = "downloads";
                titleNavigation.setText(R.string.downloads);
                loadDownloads();
                break;
            case R.id.nav_favorite:
                key = "favorite";
                titleNavigation.setText(R.string.favorite);
                loadFavorite();
                break;
            case R.id.nav_movies:
                key = "movies";
                titleNavigation.setText(R.string.movies);
                loadMovies();
                break;
            case R.id.nav_friends:
                key = "friends";
                titleNavigation.setText(R.string.friends);
                loadFriends();
                break;
            case R.id.nav_wall:
                key = "wall";
                titleNavigation.setText(R.string.wall);
                loadWall();
                break;
            case R.id.nav_logout:
                // Signs out of the VK SDK and clears all preferences, including USERID, so the
                // next launch goes to the login screen.
                VKSdk.logout();
                editor.clear().commit();
                // finish is called before startActivity; the login screen still opens because the
                // intent is sent from this activity while it finishes.
                finish();
                startActivity(new Intent(this, LoginScreen.class));
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer and returns true for every choice, logout included, so the item counts
        // as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shared pattern of the frame-based sections: hide and clear search, show the frame, hide the
     * tabs and pager, then replace whatever fragment is in the frame.
     */
    private void loadDownloads(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        DownloadFragment downloadFragment = new DownloadFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes the fragment currently in the container before adding the new one;
        // commit schedules the change rather than running it at once.
        transaction.replace(R.id.vMainViewContainer, downloadFragment);
        transaction.commit();

    }

    /**
     * Shows a new favorites fragment in the frame, using the same steps as loadDownloads.
     */
    private void loadFavorite(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        FavoriteFragment favoriteFragment = new FavoriteFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, favoriteFragment);
        transaction.commit();

    }

    private void loadSearch(){

        // The only section that shows the search field; its text is still cleared so each visit
        // starts empty.
        searchView.setVisibility(View.VISIBLE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        SearchFragment searchFragment = new SearchFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, searchFragment);
        transaction.commit();

    }

    /**
     * A new groups fragment is created on every pick, so nothing from an earlier visit is kept.
     */
    private void loadGroups(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        GroupsFragment groupsFragment = new GroupsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, groupsFragment);
        transaction.commit();

    }

    /**
     * A new friends fragment is created on every pick and replaces whatever the frame held.
     */
    private void loadFriends(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        FriendsFragment friendsFragment = new FriendsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, friendsFragment);
        transaction.commit();

    }

    /**
     * A new wall fragment is created on every pick and replaces whatever the frame held.
     */
    private void loadWall(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        WallFragment wallFragment = new WallFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, wallFragment);
        transaction.commit();

    }

    /**
     * A new news fragment is created on every pick and replaces whatever the frame held.
     */
    private void loadNews(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        NewsFragment newsFragment = new NewsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, newsFragment);
        transaction.commit();

    }

    /**
     * A new movies fragment is created on every pick and replaces whatever the frame held.
     */
    private void loadMovies(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        MoviesFragment moviesFragment = new MoviesFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, moviesFragment);
        transaction.commit();

    }

    /**
     * A new popular fragment is created on every pick and replaces whatever the frame held.
     */
    private void loadPopular(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.VISIBLE);

        tabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        PopularFragment popularFragment = new PopularFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.vMainViewContainer, popularFragment);
        transaction.commit();

    }

    /**
     * The only section that shows the tabs and pager instead of the frame; a fragment left in the
     * frame stays added, just hidden.
     */
    private void loadVideos(){

        searchView.setVisibility(View.GONE);
        searchView.setText("");
        frameLayout.setVisibility(View.GONE);

        tabLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);

        // A new pager adapter is made on each visit on the support fragment manager, while the
        // frame sections use the platform fragment manager.
        VideosPagerAdapter mVideosPagerAdapter = new VideosPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mVideosPagerAdapter);
        // Linking again after setAdapter makes the tabs follow this adapter's pages.
        tabLayout.setupWithViewPager(mViewPager);

    }

}
