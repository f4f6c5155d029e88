/*
 * Covers the videos screen the main screen opens on: the added tab and its delete button, the
 * albums tab that opens AlbumsVideoActivity, the warning each list screen shows when requests
 * fail, and pull to refresh. Failing requests come from logging VK out and storing an expired
 * token; warned checks the screen's end state. pull is shared with FriendsGroupsTest: it drags a
 * SwipeRefreshLayout with touch events, then calls its listener by reflection.
 */
package az.bob.vkvideodown;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.screen.movies.MovieActivity;
import az.bob.vkvideodown.screen.videos.pages.inner_pages.AlbumsVideoActivity;

import com.google.android.gms.ads.AdView;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My videos, my albums, request errors and pull to refresh. */
public class VideosTest extends AppRun {

    @Test
    public void theAddedTabListsTheUsersVideosAndDeleteRemovesOne() {
        MainActivity main = main();
        assertEquals(Arrays.asList("Morning run in the park", "Birthday dinner", "Alpine sunrise"), rows(main, R.id.lv_added));
        ListView list = (ListView) main.findViewById(R.id.lv_added);
        View first = row(list, 0);
        // The duration shows as minutes and seconds, the view count shortened to thousands.
        assertEquals("1:35", ((TextView) first.findViewById(R.id.videos_time)).getText().toString());
        assertEquals("1.2k", ((TextView) first.findViewById(R.id.videos_views)).getText().toString());

        // On this tab the row button deletes; on favourites the same button id adds.
        first.findViewById(R.id.btn_add_or_delete).performClick();

        // The row goes at once, before video.delete is seen, which is only waited for after.
        assertEquals(Arrays.asList("Birthday dinner", "Alpine sunrise"), rows(main, R.id.lv_added));
        Host.waitUntil(() -> !VkServer.calls("video.delete").isEmpty());
        Map<String, String> delete = VkServer.calls("video.delete").get(0);
        // The deleted video is sent as video 101 of owner 1001, the signed-in user.
        assertEquals("101", delete.get("video_id"));
        assertEquals("1001", delete.get("owner_id"));
    }

    @Test
    public void theAlbumsTabListsAlbumsAndOpensOne() {
        MainActivity main = main();
        List<String> albums = rows(main, R.id.lv_albums);
        // Compared as sets since the album order is not fixed; indexOf then finds "Holidays"
        // wherever it sits.
        assertEquals(new HashSet<>(Arrays.asList("Holidays", "Music")), new HashSet<>(albums));

        ListView list = (ListView) main.findViewById(R.id.lv_albums);
        row(list, albums.indexOf("Holidays")).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity album = Host.start(intent);

        assertEquals(AlbumsVideoActivity.class, album.getClass());
        assertEquals("Holidays", ((TextView) album.findViewById(R.id.tag_list)).getText().toString());
        // The album screen lists that album's videos, two of the user's three.
        assertEquals(Arrays.asList("Birthday dinner", "Alpine sunrise"), rows(album, R.id.lv_albums_video));
        assertNotNull(((AdView) album.findViewById(R.id.ad_view)).lastRequest);
    }

    @Test
    public void aRequestErrorShowsTheWarningOnEachListScreen() {
        VKSdk.logout();
        // With VK logged out and the token expired, every request these screens make fails.
        prefs().edit().putString("TOKEN", "expired").commit();
        for (int entry : new int[] {R.id.nav_videos, R.id.nav_popular, R.id.nav_news, R.id.nav_groups,
                R.id.nav_favorite, R.id.nav_movies, R.id.nav_friends, R.id.nav_wall}) {
            // The screen that the main screen opens on ends its loads before the entry is tapped.
            MainActivity main = main();
            // This wait's result is not asserted; it only keeps the start screen's warning from
            // passing for the entry's.
            Host.waitUntil(() -> warned(main));
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
            // The entry's resource name labels the failing entry.
            assertTrue(main.getResources().getResourceEntryName(entry), Host.waitUntil(() -> warned(main)));
        }
        // MovieActivity is started directly with the owner, album and title of Night Train, so the
        // movie screen's failure is checked too.
        Activity movie = Host.start(new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class)
                .putExtra("owner_id", "-2002").putExtra("album_id", "52").putExtra("album_title", "Night Train"));
        assertTrue("movie", Host.waitUntil(() -> warned(movie)));
    }

    /** The warning shows, and no waiting dialog or spinner is left. */
    private static boolean warned(Activity activity) {
        ImageView warning = (ImageView) activity.findViewById(R.id.warning_view);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_layout);
        // A background on the warning view is taken as the warning being shown.
        return warning != null && warning.getBackground() != null && !refresh.isRefreshing()
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void pullingTheListDownLoadsItAgain() throws Exception {
        MainActivity main = main();
        // Three videos before the refresh.
        assertEquals(3, rows(main, R.id.lv_added).size());
        // Meanwhile the user adds a video elsewhere.
        new URL("https://api.vk.com/method/video.add?owner_id=1002&video_id=201&access_token=" + token).openStream().close();

        // The refresh layout is passed to pull, which casts it to SwipeRefreshLayout.
        pull(main.findViewById(R.id.refresh_layout));

        // "Boris plays guitar" shows only if the refresh loaded the list again.
        assertEquals(true, Host.waitUntil(() -> rows(main, R.id.lv_added).contains("Boris plays guitar")));
    }

    /** A finger drawn down the list, as a user pulls to refresh. */
    static void pull(View view) throws Exception {
        // All events share one timestamp; the finger goes down at y 10, moves in 20 steps of 60 px
        // to 1200, and lifts there.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1200, 0));
        // The spinner shows only if the drag went past the refresh trigger.
        assertTrue(((SwipeRefreshLayout) view).isRefreshing());
        // The spinner's animation calls the listener when it ends, but Robolectric draws no frames,
        // so it never ends: call the listener as its end does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener field is private, so it must be made accessible before it is read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }
}
