// Stand-in for GiraffePlayer2's VideoInfo, which no registry here serves: it keeps the video's Uri.
package tcking.github.com.giraffeplayer2;

import android.net.Uri;

public class VideoInfo {

    final Uri uri;

    public VideoInfo(Uri uri) {
        this.uri = uri;
    }
}
