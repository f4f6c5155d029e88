/*
 * Lists friends as rows in the friend-item layout, each with a rounded photo loaded by Picasso and
 * the friend's name. FriendVK is the plain record the caller fills and passes in; getView reads a
 * record by position and wires the row's container so a tap sends the context, view and position
 * to the CustomItemClickListener.
 */
package az.bob.vkvideodown.adapter;

import android.app.ProgressDialog;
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

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The caller's list is kept by reference, not copied, so later changes to it appear after the
	 * list view is refreshed.
	 */
	private final ArrayList<FriendVK> friendList;
	private final CustomItemClickListener listener;
	private final ProgressDialog pd;
	private LayoutInflater inflater = null;
	private final int LayFile;

	public FriendAdapter(Context context, ArrayList<FriendVK> friendList,
	                     CustomItemClickListener listener) {
		this.listener = listener;
		this.context = context;
		this.friendList = friendList;
		this.LayFile = R.layout.item_friends;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.pd = new ProgressDialog(context);
		this.pd.setMessage(context.getResources().getString(R.string.please_wait));
		this.pd.setCancelable(false);

	}

	@Override
	public int getCount() {
		return friendList.size();
	}

	@Override
	public Object getItem(int position) {
		return friendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With 3 friends this gives 3 types, one per row; an empty list reports 1 because ListView
		// needs at least one view type.
		return friendList.size() > 0 ? getCount() : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// Inflated with no parent, so the root attributes of the row layout are not resolved
		// against the ListView.
		if (convertView == null)
			vi = this.inflater.inflate(LayFile, null);

		final ImageView imgFriend = (ImageView) vi
				.findViewById(R.id.friend_Img);
		final TextView titleFriend = (TextView) vi
				.findViewById(R.id.friend_title);

		FriendVK friendVK = friendList.get(position);

		Transformation transformation = new RoundedTransformationBuilder()
				.cornerRadiusDp(50)
				.oval(false)
				.build();

		// The photo is scaled to fit the image view, then its corners are rounded with a 50 dp
		// radius.
		Picasso.with(context).load(friendVK.FriendPhoto)
				.fit()
				.transform(transformation)
				.into(imgFriend);

		titleFriend.setText(friendVK.FriendTitle);
		RelativeLayout buFriend = (RelativeLayout) vi.findViewById(R.id.friend_buFriend);
		buFriend.setTag(position);

		// The click passes the row index captured in this getView call; the tag set above carries
		// the same index.
		buFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.itemViewOnClick(context, v, position);
			}
		});

		return vi;
	}

	/**
	 * Record supplied by callers; getView reads only FriendTitle for the name and FriendPhoto as
	 * the image address given to Picasso.
	 */
	public static class FriendVK {
		public String FriendID;
		public String FriendTitle;
		public String FriendPhoto;


	}

}
