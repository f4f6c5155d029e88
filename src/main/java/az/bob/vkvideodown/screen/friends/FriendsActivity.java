package az.bob.vkvideodown.screen.friends;

import android.support.v4.view.PagerAdapter;

import az.bob.vkvideodown.adapter.FriendsPagerAdapter;
import az.bob.vkvideodown.screen.PagesActivity;

/**
 * One friend's screen: the friend comes in the "friend_id" and "friend_title" extras.
 */
public class FriendsActivity extends PagesActivity {

    public FriendsActivity() {
        super("friend");
    }

    @Override
    protected PagerAdapter makePages(String friendID) {
        return new FriendsPagerAdapter(this, getSupportFragmentManager(), friendID);
    }
}
