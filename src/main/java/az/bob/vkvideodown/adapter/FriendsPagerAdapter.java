/*
 * Supplies the three pages of a friend's screen: added videos, wall and albums. getItem builds a
 * new fragment for the requested position and hands it the friend id under the "friend_id"
 * argument key, while getPageTitle returns the matching tab label from resources. getCount,
 * getItem and getPageTitle must agree on positions 0 to 2.
 */
package az.bob.vkvideodown.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.screen.friends.pages.FriendsAlbumsFragment;
import az.bob.vkvideodown.screen.friends.pages.FriendsVideosFragment;
import az.bob.vkvideodown.screen.friends.pages.FriendsWallFragment;

public class FriendsPagerAdapter extends FragmentPagerAdapter {

	private String friendID;
	private final Context context;
	private Bundle bundle;

	public FriendsPagerAdapter(Context context, FragmentManager fm, String friendID) {
		super(fm);
		this.context = context;
		this.friendID = friendID;
	}

	@Override
	public Fragment getItem(int position) {

		// A position outside 0 to 2 falls through the switch and null is returned.
		Fragment fragment = null;
		switch (position) {
			case 0:
				// Each page gets a fresh Bundle, so fragments never share arguments; the field is
				// overwritten on every call.
				bundle = new Bundle();
				bundle.putString("friend_id", friendID);
				fragment = new FriendsVideosFragment();
				fragment.setArguments(bundle);
				break;
			case 1:
				bundle = new Bundle();
				bundle.putString("friend_id", friendID);
				fragment = new FriendsWallFragment();
				fragment.setArguments(bundle);
				break;
			case 2:
				bundle = new Bundle();
				bundle.putString("friend_id", friendID);
				fragment = new FriendsAlbumsFragment();
				fragment.setArguments(bundle);
				break;
		}
		return fragment;
	}

	/**
	 * Must match the cases in getItem and getPageTitle; a larger count would request pages that
	 * come back null.
	 */
	@Override
	public int getCount() {
		// Show 3 total pages.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {

			case 0:
				title = context.getResources().getString(R.string.added);
				break;
			case 1:
				title = context.getResources().getString(R.string.wall);
				break;
			case 2:
				title = context.getResources().getString(R.string.albums);
				break;
		}

		return title;
	}
}
