/*
 * Drives each drawer entry of the main screen and checks the rows its list shows, the parameters
 * the app sent to the VK API, and the screens or intents that follow a tap. Each test opens a
 * screen with a drawer item id, reads its rows, then asserts on VkServer.calls, which gives the
 * recorded requests for one method name as maps of parameter name to value. Waits go through
 * Host.waitUntil, which idles the main looper until a condition holds or 10 s pass, since VK's
 * answers are posted there from other threads.
 */
package az.bob.vkvideodown;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.screen.movies.MovieActivity;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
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

/** Popular, news, favourites, movies, wall, downloads, adding a video and the ads. */
public class DrawerScreensTest extends AppRun {

    @Test
    public void popularListsTheCatalogAndLoadsMoreAtTheLastRow() {
        MainActivity main = open(R.id.nav_popular);
        List<String> rows = rows(main, R.id.lv_popular);
        // The first page holds ten rows; the 14 awaited below means the next page adds four.
        assertEquals(10, rows.size());
        assertEquals("Street food tour", rows.get(0));
        // The catalog is asked for with filters "ugc".
        assertEquals("ugc", VkServer.calls("video.getCatalog").get(0).get("filters"));

        // The next page follows the first; a failed load gives way to the next scroll.
        VkServer.fail("video.getCatalogSection");
        // The same list view is kept across the polling below, so its adapter count grows in
        // place.
        ListView list = (ListView) main.findViewById(R.id.lv_popular);
        // Each pass lets 200 ms of looper time pass and scrolls to the end; the failed load leaves
        // 10 rows, so only a later pass reaches 14, or waitUntil gives up after 10 s and returns
        // false.
        assertTrue(Host.waitUntil(() -> {
            // idleFor moves the looper clock forward, so delayed posts run as well as ready ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getCount() - 1 is the last row; selecting it is what makes the list ask for more.
            list.setSelection(list.getCount() - 1);
            return list.getAdapter().getCount() == 14;
        }));
        // A set of the rows still has 14 members, so no row of the first page came back in the
        // second.
        assertEquals(14, new HashSet<>(rows(main, R.id.lv_popular)).size());
        // Call 0 of getCatalogSection was the failed one; call 1, the retry, still asks from 10,
        // the end of the first page, so the failure did not move the offset.
        assertEquals("10", VkServer.calls("video.getCatalogSection").get(1).get("from"));
    }

    @Test
    public void newsListsTheLastDaysVideoPosts() {
        MainActivity main = open(R.id.nav_news);
        assertEquals(Arrays.asList("Boris plays guitar", "Climbing the north face", "Avalanche safety basics"),
                rows(main, R.id.lv_news));
    }

    @Test
    public void favoritesListTheFavedVideos() {
        MainActivity main = open(R.id.nav_favorite);
        assertEquals(Arrays.asList("Vera's cat wakes up", "Drone flight over the lake"), rows(main, R.id.lv_favorite));
    }

    @Test
    public void moviesListTheSeriesAndOpenOne() {
        MainActivity main = open(R.id.nav_movies);
        assertEquals(Arrays.asList("Harbor Lights", "Night Train"), rows(main, R.id.lv_movies));
        // Taps Night Train, the second series; Robolectric only records the started intent, so
        // Host.start builds the activity from it.
        row((ListView) main.findViewById(R.id.lv_movies), 1).performClick();
        Activity movie = Host.start(shadowOf(main).getNextStartedActivity());

        assertEquals(MovieActivity.class, movie.getClass());
        // The series title reaches MovieActivity and shows in its tag_list view.
        assertEquals("Night Train", ((TextView) movie.findViewById(R.id.tag_list)).getText().toString());
        assertEquals(Arrays.asList("Night Train, episode 1", "Night Train, episode 2"), rows(movie, R.id.lv_movies));
        // A non-null lastRequest means the movie screen asked its ad view for an ad.
        assertNotNull(((AdView) movie.findViewById(R.id.ad_view)).lastRequest);
    }

    @Test
    public void theWallListsTheVideosOfTheUsersOwnPosts() {
        MainActivity main = open(R.id.nav_wall);
        List<String> rows = rows(main, R.id.lv_wall);
        assertTrue(rows.contains("Morning run in the park"));
        // A repost by the user counts as the user's own post.
        assertTrue("a repost", rows.contains("Climbing the north face"));
        assertTrue("a post by another user", !rows.contains("Fishing trip on the lake"));
        // The wall is requested with filter "owner".
        assertEquals("owner", VkServer.calls("wall.get").get(0).get("filter"));
    }

    @Test
    public void downloadsListTheSavedFilesAndPlayOne() throws Exception {
        // The test makes the download folder on external storage and puts an empty file in it for
        // the screen to find.
        File folder = new File(Environment.getExternalStorageDirectory(), "Video VK/Download");
        // mkdirs returns false when the folder already exists, so isDirectory keeps the check
        // passing on a rerun.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File file = new File(folder, "Alpine sunrise.mp4");
        assertTrue(file.createNewFile() || file.exists());

        MainActivity main = open(R.id.nav_downloads);
        // The RecyclerView is filled after the screen appears, so the wait covers both the view
        // and the binding of its first view holder.
        assertTrue(Host.waitUntil(() -> main.findViewById(R.id.lv_downloads) != null
                && ((RecyclerView) main.findViewById(R.id.lv_downloads)).findViewHolderForAdapterPosition(0) != null));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_downloads);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Alpine sunrise.mp4", ((TextView) row.itemView.findViewById(R.id.videos_title)).getText().toString());

        // The row's play view, not the row itself, starts playback.
        row.itemView.findViewById(R.id.videoPlayer).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The intent's data is the saved file's own path.
        assertEquals(file.getPath(), play.getData().getPath());
    }

    @Test
    public void theAddButtonAddsTheVideo() {
        MainActivity main = open(R.id.nav_favorite);
        // Reading the rows waits for the favourites to load before the second row is taken.
        rows(main, R.id.lv_favorite);
        // On this tab the row button adds the video, here "Drone flight over the lake".
        row((ListView) main.findViewById(R.id.lv_favorite), 1).findViewById(R.id.btn_add_or_delete).performClick();

        assertTrue(Host.waitUntil(() -> "Added List".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.waitUntil(() -> !VkServer.calls("video.add").isEmpty()));
        Map<String, String> add = VkServer.calls("video.add").get(0);
        // The added video is sent as video 505 of owner 1011.
        assertEquals("505", add.get("video_id"));
        assertEquals("1011", add.get("owner_id"));
        assertNotNull(((AdView) main.findViewById(R.id.ad_view)).lastRequest);
    }
}
