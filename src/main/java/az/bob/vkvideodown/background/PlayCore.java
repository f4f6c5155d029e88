/*
 * doInBackground only fetches the quality-to-link map from LinkFinder. onPostExecute runs on the
 * main thread: it dismisses the caller's progress dialog, then either shows a toast that no link
 * was found or hands one link to GiraffePlayer. The user is not asked to pick a quality.
 */
package az.bob.vkvideodown.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import az.bob.vkvideodown.R;

import java.util.ArrayList;
import java.util.Map;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.VideoInfo;

/**
 * Finds a video's links in the background, then plays the best quality found.
 */
public class PlayCore extends AsyncTask<Void, Void, Map<String, String>> {

    private final Context context;
    private final ProgressDialog pd;
    private final String player;
    private final String page;

    public PlayCore(Context context, ProgressDialog pd, String player, String page) {
        this.context = context;
        this.pd = pd;
        this.player = player;
        this.page = page;
    }

    @Override
    protected Map<String, String> doInBackground(Void... voids) {
        return LinkFinder.findLinks(context, player, page);
    }

    @Override
    protected void onPostExecute(Map<String, String> links) {
        super.onPostExecute(links);
        // Dismissed before both outcomes, so the dialog closes whether or not a link was found.
        pd.dismiss();

        if (links.isEmpty()) {
            Toast.makeText(context, R.string.no_link_found, Toast.LENGTH_LONG).show();
            return;
        }

        // The links come worst first, so the last one is the best.
        String link = new ArrayList<>(links.values()).get(links.size() - 1);
        // e.g. with 240p and 480p entries, the 480p link plays.
        GiraffePlayer.play(context, new VideoInfo(Uri.parse(link)));
    }
}
