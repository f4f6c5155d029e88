/*
 * Shows VKApiVideo items as rows in the friend-item layout, with each video's photo_320 preview
 * and its title. The row container sends the context, the clicked view and the row position to the
 * CustomItemClickListener, so the caller resolves the position to a video in its own list.
 */
package az.bob.vkvideodown.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.listener.CustomItemClickListener;

import com.squareup.picasso.Picasso;
import com.vk.sdk.api.model.VKApiVideo;

import java.util.ArrayList;

public class MovieAdapter extends BaseAdapter 
{

	private final Context context;
	private final ArrayList<VKApiVideo> moviesList;
	private final CustomItemClickListener listener;
	private LayoutInflater inflater = null;
	private final int LayFile;

	public MovieAdapter(Context context, ArrayList<VKApiVideo> moviesList, CustomItemClickListener listener)
	{
		this.listener = listener;
		this.context =context;
		this.moviesList = moviesList;
		this.LayFile = R.layout.item_friends;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return moviesList.size();
	}

	@Override
	public Object getItem(int position) {
		return moviesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each position gets its own view type, so a row view is only recycled for that same position.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * Three videos give 3 types; an empty list reports 1 because ListView needs at least one view
	 * type.
	 */
	@Override
    public int getViewTypeCount() {
        return moviesList.size() > 0 ? getCount() : 1;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// Inflated against the parent without attaching, so the row's root layout attributes are
		// resolved; ListView attaches the row itself.
		if (convertView == null)
			vi = this.inflater.inflate(LayFile, parent, false);

		final ImageView imgVideo = (ImageView) vi
				.findViewById(R.id.friend_Img);
		final TextView titleVideo = (TextView) vi
				.findViewById(R.id.friend_title);

		VKApiVideo videoVK = moviesList.get(position);

		// The preview is only scaled to fit the image view; unlike the friend and album rows, no
		// corner rounding is applied.
		Picasso.with(context).load(videoVK.photo_320)
				.fit()
				.into(imgVideo);

		titleVideo.setText(videoVK.title);
		RelativeLayout buAlbum = (RelativeLayout) vi.findViewById(R.id.friend_buFriend);
		buAlbum.setTag(position);

		// The click hands back the row index from this getView call.
		buAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.itemViewOnClick(context, v, position);
			}
		});

		return vi;
	}

}
