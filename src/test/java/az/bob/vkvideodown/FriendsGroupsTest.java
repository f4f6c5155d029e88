/*
 * Opens groups and friends from the drawer, taps a row and checks the screen it starts: its title,
 * its videos and wall tabs, and its albums tab reached by paging the ViewPager to index 2. tap
 * joins a list tap to Host.start of the activity the tap asked for. The last test uses empty data,
 * a friend with no posts or albums and a group whose first post is text only, and checks that
 * loading still ends: no dialog stays shown and the album refresh stops.
 */
package az.bob.vkvideodown;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.screen.friends.FriendsActivity;
import az.bob.vkvideodown.screen.groups.GroupsActivity;
import az.bob.vkvideodown.screen.videos.pages.inner_pages.AlbumsVideoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Host;
import standin.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups and friends: the list, a tap, the screen's title and its tabs. */
public class FriendsGroupsTest extends AppRun {

    /**
     * If the click starts no activity, the recorded intent is null and Host.start fails on it, so
     * a dead row fails the test here.
     */
    private static Activity tap(Activity activity, int list, int position) {
        row((ListView) activity.findViewById(list), position).performClick();
        return Host.start(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aGroupOpensWithItsVideosWallAndAlbums() {
        MainActivity main = open(R.id.nav_groups);
        assertEquals(Arrays.asList("Mountain Films", "Series Club"), rows(main, R.id.lv_groups));
        Activity group = tap(main, R.id.lv_groups, 0);

        assertEquals(GroupsActivity.class, group.getClass());
        assertEquals("Mountain Films", group.getTitle().toString());
        // The group's videos tab includes the recording of a live stream.
        assertEquals(Arrays.asList("Alpine sunrise", "Climbing the north face", "Avalanche safety basics",
                "Live: summit stream (recording)"), rows(group, R.id.lv_groups_video));
        // The wall tab lists only the videos found in the group's posts, two of the four.
        assertEquals(Arrays.asList("Alpine sunrise", "Avalanche safety basics"), rows(group, R.id.lv_friends_wall));

        ((ViewPager) group.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Page 2 is the albums tab; its list is read only after paging there.
        assertEquals(Arrays.asList("Best climbs"), rows(group, R.id.lv_friends_album));
        // Tapping an album starts AlbumsVideoActivity with that album's videos.
        Activity album = tap(group, R.id.lv_friends_album, 0);
        assertEquals(AlbumsVideoActivity.class, album.getClass());
        assertEquals(Arrays.asList("Climbing the north face", "Live: summit stream (recording)"), rows(album, R.id.lv_albums_video));
    }

    @Test
    public void aFriendOpensWithVideosWallPlayersAndAlbums() {
        MainActivity main = open(R.id.nav_friends);
        assertEquals(Arrays.asList("Boris Ivanov", "Vera Smirnova"), rows(main, R.id.lv_friends));
        Activity friend = tap(main, R.id.lv_friends, 0);

        assertEquals(FriendsActivity.class, friend.getClass());
        assertEquals("Boris Ivanov", friend.getTitle().toString());
        assertEquals(Arrays.asList("Boris plays guitar", "Fishing trip on the lake"), rows(friend, R.id.lv_friends_video));
        assertEquals(Arrays.asList("Boris plays guitar", "Drone flight over the lake"), rows(friend, R.id.lv_friends_wall));
        // The wall's video is fetched through video.get with the pair "1011_505"; anyMatch allows
        // other video.get calls besides it.
        assertTrue(VkServer.calls("video.get").stream().anyMatch(call -> "1011_505".equals(call.get("videos"))));

        ((ViewPager) friend.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Boris's albums tab holds one album, "Trips".
        assertEquals(Arrays.asList("Trips"), rows(friend, R.id.lv_friends_album));
    }

    @Test
    public void aWallWithoutVideosAndNoAlbumsEndTheirLoading() throws Exception {
        // Vera has no wall posts and no albums; Series Club's first post is text only.
        MainActivity friends = open(R.id.nav_friends);
        rows(friends, R.id.lv_friends);
        // Row 1 is Vera Smirnova, who has no wall posts and no albums.
        Activity friend = tap(friends, R.id.lv_friends, 1);
        // A loading dialog left open because the empty wall gave no rows would fail this wait.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
        ((ViewPager) friend.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The wait's result is not checked; a missing list fails on the next line instead.
        Host.waitUntil(() -> friend.findViewById(R.id.lv_friends_album) != null);
        // The album list's parent is its SwipeRefreshLayout, which pull drags and whose listener
        // it calls.
        SwipeRefreshLayout albums = (SwipeRefreshLayout) ((View) friend.findViewById(R.id.lv_friends_album).getParent());
        VideosTest.pull(albums);
        // With no albums to load the refresh must still stop.
        assertTrue(Host.waitUntil(() -> !albums.isRefreshing()));

        MainActivity main = open(R.id.nav_groups);
        rows(main, R.id.lv_groups);
        // Row 1 is Series Club, whose first post is text only.
        tap(main, R.id.lv_groups, 1);
        assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
    }
}
