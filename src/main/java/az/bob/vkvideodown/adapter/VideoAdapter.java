/*
 * Shows a list of VK videos as rows, each with a thumbnail, length, title, view count and action
 * buttons. For each row, getView reads the stored access token and picks the row's action from the
 * list type. Own-video lists get a delete button that calls video.delete and drops the row. Any
 * other type gets an add button that calls video.add. In every row, the download button starts a
 * DownloadCore task and a tap on the row starts a PlayCore task. One shared progress dialog covers
 * both tasks, and an offline check runs before either starts.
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

import java.util.List;

public class VideoAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's array is held directly, not copied, so the appends in addListItemToAdapter and
     * the removals in the delete handlers change the caller's object too.
     */
    private final VkVideoArray vkVideoArray;
    /**
     * Selects the row action in getView: "MyVideo" and "MyAlbums" get a delete button, and any
     * other value gets an add button.
     */
    private final String type;
    private final int layFile;
    /**
     * One dialog shared by every row. It is shown when a download or play starts and dismissed
     * here only on the offline path; otherwise it is handed to the background task.
     */
    private final ProgressDialog pd;

    private LayoutInflater inflater = null;


    public VideoAdapter(Context context, VkVideoArray vkVideoArray, String type) {
        this.context = context;
        this.vkVideoArray = vkVideoArray;
        this.type = type;
        this.layFile = R.layout.item_video;

        if (context != null)
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Built once for the adapter and made cancelable so the user can back out of the wait.
        pd = new ProgressDialog(context);
        pd.setMessage(context.getResources().getString(R.string.please_wait));
        pd.setCancelable(true);
    }

    /**
     * Appends a further page of videos to the same array and asks attached list views to redraw,
     * so the new rows appear after the existing positions.
     */
    public void addListItemToAdapter(List<VKApiVideo> list) {
        vkVideoArray.addAll(list);
        notifyDataSetChanged();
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
        // The position doubles as the id, so a row's id shifts when an earlier row is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A negative type: ListView recycles none of these rows.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // The framework needs at least one view type, so an empty list reports 1; otherwise there
        // is one type per row, e.g. 7 videos give 7.
        return vkVideoArray.size() > 0 ? getCount() : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // getItemViewType keeps rows from being recycled, so each row is inflated fresh and
        // nothing set below for one row carries over to another.
        View vi = convertView;
        // With recycling off, convertView is normally null and the row layout is inflated with no
        // parent.
        if(convertView == null)
            // inflate the layout
            vi = inflater.inflate(layFile, null);


        // Read on every row bind; "NA" is the fallback when no token was stored, and the click
        // handlers below send whatever value is read.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String token = preferences.getString("TOKEN", "NA");

        ImageView imgVideo  = (ImageView)vi.findViewById(R.id.videos_Img);
        TextView timeVideo  = (TextView)vi.findViewById(R.id.videos_time);
        TextView titleVideo = (TextView)vi.findViewById(R.id.videos_title);
        TextView viewVideo = (TextView)vi.findViewById(R.id.videos_views);
        ImageButton btnDownload = (ImageButton) vi.findViewById(R.id.btn_download);
        ImageButton btnAddOrDelete = (ImageButton) vi.findViewById(R.id.btn_add_or_delete);
        RelativeLayout itemView = (RelativeLayout) vi.findViewById(R.id.rl_item);

        // Setting all values in listview
        final VKApiVideo vkApiVideo = vkVideoArray.get(position);

        // The download button is hidden when the player address does not contain "vk.com". If
        // reading it throws, e.g. on a null player, the stack trace is printed and the button
        // stays visible.
        try {
            if (!vkApiVideo.player.contains("vk.com"))
                btnDownload.setVisibility(View.GONE);
        } catch (Exception e ){
            e.printStackTrace();
        }

        // fit() waits until the image view is measured and then scales the preview to its size.
        Picasso.with(context)
                .load(vkApiVideo.photo_320)
                .fit()
                .into(imgVideo);

        long millis = vkApiVideo.duration;
        // The raw duration goes unchanged to the helper that formats it for display.
        timeVideo.setText(Helper.convertSecondsToHMmSs(millis));
        titleVideo.setText(vkApiVideo.title);

        viewVideo.setText(Helper.coolFormat(vkApiVideo.views, 0));
        // Joined as owner id, underscore, video id, e.g. owner 12 and video 345 give "12_345";
        // stored as the row view's tag.
        final String videosLinkID = vkApiVideo.owner_id + "_" + vkApiVideo.id;

        // Both own-video types show a delete icon and call video.delete with the album id; the two
        // branches send the same request.
        if (type.equals("MyVideo")) {

            btnAddOrDelete.setImageResource(R.drawable.ic_delete_black_24dp);
            btnAddOrDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VKParameters vkParameters = new VKParameters();
                    vkParameters.put("access_token", token);
                    vkParameters.put("video_id", vkApiVideo.id);
                    vkParameters.put("album_id", vkApiVideo.album_id);
                    vkParameters.put("owner_id", vkApiVideo.owner_id);

                    VKRequest vkRequest = VKApi.video().delete(vkParameters);
                    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                        }
                    });

                    // The toast and the row removal run right after the request is sent, without
                    // waiting for its response.
                    Toast.makeText(context, "Deleted List", Toast.LENGTH_SHORT).show();

                    // position is the one captured when this row was bound; notifyDataSetChanged
                    // rebinds all rows, so the remaining rows pick up their new positions.
                    vkVideoArray.remove(position);
                    VideoAdapter.this.notifyDataSetChanged();
                }
            });

        }else if (type.equals("MyAlbums")){

            btnAddOrDelete.setImageResource(R.drawable.ic_delete_black_24dp);
            btnAddOrDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VKParameters vkParameters = new VKParameters();
                    vkParameters.put("access_token", token);
                    vkParameters.put("video_id", vkApiVideo.id);
                    vkParameters.put("album_id", vkApiVideo.album_id);
                    vkParameters.put("owner_id", vkApiVideo.owner_id);

                    VKRequest vkRequest = VKApi.video().delete(vkParameters);
                    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                        }
                    });

                    Toast.makeText(context, "Deleted List", Toast.LENGTH_SHORT).show();

                    vkVideoArray.remove(position);
                    VideoAdapter.this.notifyDataSetChanged();
                }
            });

        } else {

            // Keeps the layout's own button icon and sends only the owner and video ids, with no
            // album id.
            btnAddOrDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VKParameters vkParameters = new VKParameters();
                    vkParameters.put("access_token", token);
                    vkParameters.put("video_id", vkApiVideo.id);
                    vkParameters.put("owner_id", vkApiVideo.owner_id);

                    VKRequest vkRequest = VKApi.video().add(vkParameters);
                    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // Told only once VK has added the video.
                            Toast.makeText(context, "Added List", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        }

        btnDownload.setTag(vkApiVideo.id);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown before the connection check; the offline branch dismisses it at once.
                pd.show();
                // Built from the mobile VK video page prefix plus owner and video ids, e.g. owner
                // 12 and video 345 end in "video12_345". It shadows the outer variable of the same
                // name.
                String videosLinkID = "https://m.vk.com/video" + vkApiVideo.owner_id + "_" + vkApiVideo.id;
                if (Util.getInstance(context).isNetworkConnected() ){
                    // The task gets the shared dialog, the player address, the page address and
                    // the title.
                    new DownloadCore(context, pd, vkApiVideo.player, videosLinkID, vkApiVideo.title).execute();
                }else{
                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }

            }
        });

        itemView.setTag(videosLinkID);
        // Tapping the row itself plays the video instead of downloading it, using the same page
        // and player addresses as the download button.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pd.show();
                String videosLinkID = "https://m.vk.com/video" + vkApiVideo.owner_id + "_" + vkApiVideo.id;
                if (Util.getInstance(context).isNetworkConnected() ){
                    // Same as the download path but without the title.
                    new PlayCore(context, pd, vkApiVideo.player, videosLinkID).execute();
                }else{
                    Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }

            }
        });

        return vi;
    }

}
