/*
 * Runs as an AsyncTask. doInBackground gets the quality-to-link map from LinkFinder and builds one
 * label per link into items. onPostExecute then runs on the main thread: it closes the caller's
 * progress dialog and either shows a toast that nothing was found or shows the quality list. The
 * rows and the urls come from the same LinkedHashMap in the same order, so the position of a row
 * picks its own link.
 */
package az.bob.vkvideodown.background;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.utils.Helper;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds a video's links and their sizes in the background, then offers the qualities and hands
 * the chosen one to DownloadManager as "Video VK/Download/<title>.mp4" in external storage, the
 * folder DownloadFragment lists.
 */
public class DownloadCore extends AsyncTask<Void, Void, Map<String, String>> {

    private final Context context;
    private final ProgressDialog pd;
    private final String player;
    private final String page;
    private final String title;
    // One row of the quality list per link, in the links' order, e.g. "720p - 1.5 MB".
    private final List<String> items = new ArrayList<>();

    /**
     * pd is expected to be showing already and is only dismissed here. player may be null, as
     * LinkFinder allows, and title names both the download notification and the file.
     */
    public DownloadCore(Context context, ProgressDialog pd, String player, String page, String title) {
        this.context = context;
        this.pd = pd;
        this.player = player;
        this.page = page;
        this.title = title;
    }

    @Override
    protected Map<String, String> doInBackground(Void... voids) {
        Map<String, String> links = LinkFinder.findLinks(context, player, page);
        for (Map.Entry<String, String> link : links.entrySet()) {
            // Sizes are looked up here, off the main thread, one per link in the map's order,
            // worst quality first.
            items.add(link.getKey() + " - " + Helper.getInstance(context).getSize(link.getValue()));
        }
        return links;
    }

    @Override
    protected void onPostExecute(Map<String, String> links) {
        super.onPostExecute(links);
        pd.dismiss();

        // An empty map means neither page gave a link or a read failed, and the dialog has already
        // been dismissed above.
        if (links.isEmpty()) {
            Toast.makeText(context, R.string.no_link_found, Toast.LENGTH_LONG).show();
            return;
        }

        // values() keeps the same order as the entrySet pass that built items, so list index
        // equals row index; e.g. the second row "720p - 1.5 MB" downloads the second link.
        final List<String> urls = new ArrayList<>(links.values());
        new MaterialDialog.Builder(context)
                .title(R.string.choose_quality)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        download(urls.get(position));
                    }
                })
                .show();
    }

    /*
     * Enqueue the link on DownloadManager.
     */
    private void download(String link) {
        // Created before enqueueing so the destination's parent exists; the result of mkdirs is
        // ignored, so an existing folder passes.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Video VK/Download");
        folder.mkdirs();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
        request.setTitle(title);
        // The file name is the title plus ".mp4", e.g. "Birthday dinner" is saved as "Birthday
        // dinner.mp4".
        request.setDestinationUri(Uri.fromFile(new File(folder, title + ".mp4")));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }
}
