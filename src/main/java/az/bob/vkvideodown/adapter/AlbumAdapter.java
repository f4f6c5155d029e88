/*
 * Feeds a ListView with one row per AlbumVK, drawing each album's cover with rounded corners and
 * its title into the shared friend-item layout. Taps are not handled here: each row's clickable
 * container forwards the context, the tapped view and the row position to the
 * CustomItemClickListener given at construction, and the caller maps that position back to its own
 * list.
 */
package az.bob.vkvideodown.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.listener.CustomItemClickListener;
import az.bob.vkvideodown.model.AlbumVK;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<AlbumVK> listAlbumVK;
	private final CustomItemClickListener listener;
	private final String type;
	private final ProgressDialog pd;
	private LayoutInflater inflater = null;
	private final int layFile;
	/**
	 * These three fields are reassigned on every getView call, so they only hold the views of the
	 * row bound most recently.
	 */
	private TextView titleAlbum;
	private ImageView imgAlbum;
	private ListView listView;

	public AlbumAdapter(Context context, ArrayList<AlbumVK> listAlbumVK, ListView listView, String type, CustomItemClickListener listener) {
		this.context = context;
		this.listView = listView;
		this.listAlbumVK = listAlbumVK ;
		this.listener = listener;
		this.type = type;
		this.layFile = R.layout.item_friends;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pd = new ProgressDialog(context);
		this.pd.setMessage(context.getResources().getString(R.string.please_wait));
		this.pd.setCancelable(true);
	}

	@Override
	public int getCount() {
		return listAlbumVK.size();
	}

	@Override
	public Object getItem(int position) {
		return listAlbumVK.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each position is its own view type, so a recycled convertView only comes back for the same
	 * row.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * With 4 albums this returns 4, matching types 0 to 3 from getItemViewType; an empty list
	 * still reports 1, because ListView needs at least one view type.
	 */
	@Override
	public int getViewTypeCount() {
		return listAlbumVK.size() > 0 ? getCount() : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A recycled row already holds the inflated layout and only needs its views rebound.
		if (convertView == null)
			vi = this.inflater.inflate(this.layFile, null);

		imgAlbum = (ImageView) vi.findViewById(R.id.friend_Img);
		titleAlbum = (TextView) vi.findViewById(R.id.friend_title);

		AlbumVK albumVK = listAlbumVK.get(position);

		Transformation transformation = new RoundedTransformationBuilder()
				.cornerRadiusDp(50)
				.oval(false)
				.build();

		// fit() waits until imgAlbum is measured and scales the cover to its bounds before the 50
		// dp corner rounding is applied.
		Picasso.with(context).load(albumVK.getAlbumPhoto())
				.fit()
				.transform(transformation)
				.into(imgAlbum);
		titleAlbum.setText(albumVK.getAlbumTitle());

		RelativeLayout buFriend = (RelativeLayout) vi.findViewById(R.id.friend_buFriend);
		// The listener receives position directly, but the tag also lets it read the index back
		// from the clicked view.
		buFriend.setTag(position);

		buFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.itemViewOnClick(context, v, position);
			}
		});

		return vi;
	}

}
