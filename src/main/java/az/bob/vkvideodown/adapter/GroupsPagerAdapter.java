/*
 * Supplies the three pages of a group's screen: added videos, wall and albums. getItem creates a
 * fresh fragment for the requested position and passes the group id under the "group_id" argument
 * key; getPageTitle gives the matching tab label. Positions 0 to 2 must line up across getCount,
 * getItem and getPageTitle.
 */
package az.bob.vkvideodown.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.screen.groups.pages.GroupsAlbumsFragment;
import az.bob.vkvideodown.screen.groups.pages.GroupsVideosFragment;
import az.bob.vkvideodown.screen.groups.pages.GroupsWallFragment;

public class GroupsPagerAdapter extends FragmentPagerAdapter {

	private String groupID;
	private final Context context;
	private Bundle bundle;

	public GroupsPagerAdapter(Context context, FragmentManager fm, String groupID) {
		super(fm);
		this.context = context;
		this.groupID = groupID;
	}

	@Override
	public Fragment getItem(int position) {

		// Any position other than 0, 1 or 2 leaves this null, and null is returned.
		Fragment fragment = null;
		switch (position) {
			case 0:
				// A new Bundle per page keeps arguments separate; the bundle field only holds the
				// one built last.
				bundle = new Bundle();
				bundle.putString("group_id", groupID);
				fragment = new GroupsVideosFragment();
				fragment.setArguments(bundle);
				break;
			case 1:
				bundle = new Bundle();
				bundle.putString("group_id", groupID);
				fragment = new GroupsWallFragment();
				fragment.setArguments(bundle);
				break;
			case 2:
				bundle = new Bundle();
				bundle.putString("group_id", groupID);
				fragment = new GroupsAlbumsFragment();
				fragment.setArguments(bundle);
				break;
		}
		return fragment;
	}

	/**
	 * Has to equal the number of switch cases in getItem and getPageTitle, or the pager gets null
	 * pages.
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
