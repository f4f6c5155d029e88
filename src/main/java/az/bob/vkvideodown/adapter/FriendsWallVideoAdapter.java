/*
 * Lists VK videos as rows with a thumbnail, duration, title and view count, plus three actions: a
 * VK video.add request, a download and playback. Download and play both build the video's mobile
 * page address and start the DownloadCore or PlayCore task with it, the video's player field and
 * one ProgressDialog owned by the adapter. getView calls initializeComponents to cache the row's
 * widgets in fields, then fills them, but only when key is "video".
 */
package az.bob.vkvideodown.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.background.DownloadCore;
import az.bob.vkvideodown.background.PlayCore;
import az.bob.vkvideodown.utils.Helper;
import az.bob.vkvideodown.utils.Util;

import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

public class FriendsWallVideoAdapter extends BaseAdapter {

	private Context context;
	private VkVideoArray vkVideoArray;
	/**
	 * Must be non-null; only "video" makes getView fill the row, and any other value returns the
	 * inflated layout unfilled.
	 */
	private String key;
	/**
	 * One dialog serves every row: it is shown before a download or play starts, and is dismissed
	 * here only when there is no network.
	 */
	private final ProgressDialog pd;
	private LayoutInflater inflater = null;
	private final int layFile;
	private ImageView imgVideo;
	private TextView timeVideo;
	private RelativeLayout itemView;
	private TextView titleVideo;
	private TextView viewVideo;
	private ImageButton btnDownload;
	private ImageButton btnAddOrDelete;

	public FriendsWallVideoAdapter(Context context, VkVideoArray vkVideoArray, String key) {
		this.context = context;
		this.vkVideoArray = vkVideoArray;
		this.key = key;
		this.layFile = R.layout.item_video;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pd = new ProgressDialog(context);
		this.pd.setMessage(context.getResources().getString(R.string.please_wait));
		this.pd.setCancelable(true);

	}

	@Override
	public int getCount() {
		return vkVideoArray.size();
	}

	@Override
	public Object getItem(int position) {
		return vkVideoArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * With 6 videos this returns 6, one type per row as getItemViewType gives; an empty array
	 * still reports 1.
	 */
	@Override
	public int getViewTypeCount() {
		return vkVideoArray.size() > 0 ? getCount() : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null)
			vi = this.inflater.inflate(layFile, null);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Read from default preferences on each getView; "NA" comes back when nothing is stored
		// under "TOKEN", and it is sent unchanged as access_token.
		final String token = pref.getString("TOKEN", "NA");
		// Must run before the bindings below, which write into the fields it assigns.
		initializeComponents(vi);

		if (this.key.equals("video")) {

			Picasso.with(context).load(this.vkVideoArray.get(position).photo_320)
					.fit()
					.into(imgVideo);

			// Dakika hesablamaq

			final long millis = this.vkVideoArray.get(position).duration;

			timeVideo.setText(Helper.convertSecondsToHMmSs(millis));
			titleVideo.setText(this.vkVideoArray.get(position).title);
			viewVideo.setText(Helper.coolFormat(
					this.vkVideoArray.get(position).views, 0));

			// Owner id and video id are joined by an underscore, so owner -5 and id 123 give
			// "-5_123"; this becomes the row's tag.
			final String videosLinkID = this.vkVideoArray.get(position).owner_id + "_"
					+ this.vkVideoArray.get(position).id;

			btnAddOrDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The add request runs without waiting. The toast shows once VK has added the
					// video.
					VKParameters vkParameters = new VKParameters();
					// The token and position were captured when this row was bound, so a token
					// saved later is only used after the row is rebound.
					vkParameters.put("access_token", token);
					vkParameters.put("video_id", vkVideoArray.get(position).id);
					vkParameters.put("owner_id", vkVideoArray.get(position).owner_id);
					VKRequest vkRequest = VKApi.video().add(vkParameters);
					vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
						@Override
						public void onComplete(VKResponse response) {
							super.onComplete(response);
							Toast.makeText(context, "Added List", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

			btnDownload.setTag(this.vkVideoArray.get(position).id);
			btnDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					pd.show();

					String player = "https://m.vk.com/video"
							+ vkVideoArray.get(position).owner_id + "_"
							+ vkVideoArray.get(position).id;

					// When offline no task starts, so the dialog shown above has to be dismissed
					// here.
					if (Util.getInstance(context).isNetworkConnected()) {
						new DownloadCore(context, pd, vkVideoArray.get(
								position).player, player,
								vkVideoArray.get(position).title).execute();
					} else {
						Toast.makeText(context,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();
						pd.dismiss();
					}

				}

			});

			itemView.setTag(videosLinkID);

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					pd.show();
					// Same address as the download button; PlayCore receives it and the player
					// field but no title.
					String player = "https://m.vk.com/video"
							+ vkVideoArray.get(position).owner_id + "_"
							+ vkVideoArray.get(position).id;

					if (Util.getInstance(context).isNetworkConnected()) {
						new PlayCore(context, pd, vkVideoArray.get(
								position).player, player).execute();
					} else {
						Toast.makeText(context,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();
						pd.dismiss();
					}
				}

			});

		}

		return vi;
	}

	/**
	 * Stores the widgets of the given row in fields shared by all rows; they point at that row
	 * until the next call.
	 */
	private void initializeComponents(View vi) {
		imgVideo = (ImageView) vi
				.findViewById(R.id.videos_Img);
		timeVideo = (TextView) vi
				.findViewById(R.id.videos_time);
		titleVideo = (TextView) vi
				.findViewById(R.id.videos_title);
		viewVideo = (TextView) vi
				.findViewById(R.id.videos_views);

		btnDownload = (ImageButton) vi
				.findViewById(R.id.btn_download);
		btnAddOrDelete = (ImageButton) vi
				.findViewById(R.id.btn_add_or_delete);

		itemView = (RelativeLayout) vi
				.findViewById(R.id.rl_item);
	}

}
