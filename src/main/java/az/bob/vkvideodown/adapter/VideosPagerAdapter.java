package az.bob.vkvideodown.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.screen.videos.pages.AddedFragment;
import az.bob.vkvideodown.screen.videos.pages.AlbumsFragment;

/**
 * Two tabs for the signed-in user's own videos: added videos and albums.
 */
public class VideosPagerAdapter extends FragmentPagerAdapter {

	private final Context context;

	public VideosPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {

		// Positions outside 0..1 return null. getCount keeps the pager inside that range.
		Fragment fragment = null;
		switch (position) {
			case 0:
				fragment = new AddedFragment();
				break;
			case 1:
				fragment = new AlbumsFragment();
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Show 2 total pages.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = null;
		switch (position) {

			case 0:
				title = context.getResources().getString(R.string.added);
				break;
			case 1:
				title = context.getResources().getString(R.string.albums);
				break;
		}

		return title;
	}
}
