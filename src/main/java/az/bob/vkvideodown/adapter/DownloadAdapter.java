/*
 * Binds a VkVideoArray to RecyclerView cards that show a frame from each video and its title;
 * tapping the frame plays the video's link in GiraffePlayer. Each ViewHolder looks up its image
 * and title views once, when onCreateViewHolder inflates the card, and onBindViewHolder only fills
 * them.
 */
package az.bob.vkvideodown.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import az.bob.vkvideodown.R;

import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

	private Context context;
	private VkVideoArray vkVideoArray;


	public DownloadAdapter(Context context, VkVideoArray vkVideoArray) {
		this.context = context;
		this.vkVideoArray = vkVideoArray;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemCount() {
		return vkVideoArray.size();
	}

	@Override
	public DownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		final VKApiVideo vkApiVideo = vkVideoArray.get(position);

		// The frame is read from the link on every bind, on the UI thread; createVideoThumbnail
		// returns null when no frame can be extracted, and setImageBitmap(null) then leaves the
		// image empty.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(vkApiVideo.link, MediaStore.Images.Thumbnails.MINI_KIND);
		holder.image.setImageBitmap(thumb);

		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click plays the VKApiVideo captured when this holder was bound, not whatever
				// sits at that position later.
				GiraffePlayer.play(context, new VideoInfo(Uri.parse(vkApiVideo.link)));
			}
		});

		holder.title.setText(vkApiVideo.title);
	}

	/**
	 * One view type per position keeps RecyclerView from handing a holder bound for one row to a
	 * different row.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}


	static class ViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		ImageView image;

		ViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.videoPlayer);
			title = (TextView) itemView.findViewById(R.id.videos_title);
		}

	}

}
