/*
 * Each test starts from AppRun's signed-in state and reaches a video row. It taps the row or its
 * download button, then waits with Host.waitUntil for the background task's result. Downloads are
 * checked through the request queued on the DownloadManager shadow. Plays are checked through the
 * next started activity, whose data is the chosen link. The offline case drops the active network
 * after the list has loaded and checks that only toasts follow.
 */
package az.bob.vkvideodown;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.screen.groups.GroupsActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading a video and playing it: links from the player page, the mobile page, or none offline. */
public class DownloadPlayTest extends AppRun {

    /**
     * Common prefix of every expected link.
     */
    private static final String FILES = "https://vkvd.vk.com/video/";

    @Test
    public void downloadOffersTheQualitiesWithSizesAndSavesTheChosenOne() {
        MainActivity main = main();
        // rows waits until the list has rows, so the row lookups below do not race the load.
        rows(main, R.id.lv_added);
        row((ListView) main.findViewById(R.id.lv_added), 1).findViewById(R.id.btn_download).performClick();

        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Each label carries its size, and only the two qualities found for this video are
        // offered, worst first.
        assertEquals(Arrays.asList("360p - 767.8 KB", "720p - 1.5 MB"), Arrays.asList(choice.getItems().toArray()));
        // The dialog's RecyclerView lays out its rows later, so the test waits for the second row
        // before clicking it.
        assertTrue(Host.waitUntil(() -> choice.getRecyclerView().findViewHolderForAdapterPosition(1) != null));
        choice.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        DownloadManager.Request request = null;
        // The request id is not known, so ids 0 to 999 are scanned for the first request queued.
        for (long id = 0; request == null && id < 1000; id++) {
            request = shadow.getRequest(id);
        }
        assertEquals(Uri.parse(FILES + "1001_102.720.mp4"), shadowOf(request).getUri());
        // The destination is the title plus ".mp4" under "Video VK/Download" in external storage.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Video VK/Download/Birthday dinner.mp4")),
                shadowOf(request).getDestination());
    }

    @Test
    public void tappingARowPlaysTheBestLinkOfThePlayerPage() {
        MainActivity main = main();
        rows(main, R.id.lv_added);
        row((ListView) main.findViewById(R.id.lv_added), 0).findViewById(R.id.rl_item).performClick();

        assertTrue(Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // 480p is the last and so the best link this video's player page gives, so it plays rather
        // than a lower one.
        assertEquals(Uri.parse(FILES + "1001_101.480.mp4"), play.getData());
    }

    @Test
    public void aLiveRecordingPlaysItsRecording() {
        // GroupsActivity is started directly with the "group" extras that PagesActivity reads.
        Activity group = Host.start(new Intent(RuntimeEnvironment.getApplication(), GroupsActivity.class)
                .putExtra("group_id", "2001").putExtra("group_title", "Mountain Films"));
        assertEquals("Live: summit stream (recording)", rows(group, R.id.lv_groups_video).get(3));
        row((ListView) group.findViewById(R.id.lv_groups_video), 3).findViewById(R.id.rl_item).performClick();

        assertTrue(Host.waitUntil(() -> shadowOf(group).peekNextStartedActivity() != null));
        // The "live" entry is put first, so its being played shows that it is the only link found.
        assertEquals(Uri.parse(FILES + "-2001_305.live.mp4"), shadowOf(group).getNextStartedActivity().getData());
    }

    @Test
    public void aVideoWithoutPlayerIsPlayedFromItsMobilePage() {
        // As the test name says, this news video has no player, so LinkFinder falls back to the
        // mobile page's sources.
        MainActivity main = open(R.id.nav_news);
        rows(main, R.id.lv_news);
        row((ListView) main.findViewById(R.id.lv_news), 0).findViewById(R.id.rl_item).performClick();

        assertTrue(Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(Uri.parse(FILES + "1002_201.720.mp4"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void offlineNothingIsAskedAndTheUserIsTold() throws Exception {
        MainActivity main = main();
        rows(main, R.id.lv_added);
        // The network is removed only after the list has loaded, so only the taps below see the
        // device offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView list = (ListView) main.findViewById(R.id.lv_added);

        row(list, 0).findViewById(R.id.rl_item).performClick();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.btn_download).performClick();
        // The download button adds a second toast, so it makes the same check before any work
        // starts.
        assertEquals(2, ShadowToast.shownToastCount());

        // settle lets any started work run, so the checks below show that nothing was launched,
        // not merely nothing yet.
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof MaterialDialog));
    }
}
