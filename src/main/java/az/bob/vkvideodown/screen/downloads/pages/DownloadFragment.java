/*
 * Lists the files in the "Video VK/Download" folder on external storage as video entries in a
 * RecyclerView. onViewCreated shows a cancelable progress dialog and then calls process(), and the
 * swipe-to-refresh gesture calls process() too. process() runs synchronously: it rebuilds the
 * whole list from the folder each time, hands it to DownloadAdapter, and then ends both the
 * refresh spinner and the dialog. Each file becomes a VKApiVideo whose title is the file name and
 * whose link is its full path.
 */
package az.bob.vkvideodown.screen.downloads.pages;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.adapter.DownloadAdapter;
import az.bob.vkvideodown.main.MainFragment;

import com.google.firebase.crash.FirebaseCrash;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VkVideoArray;

import java.io.File;

public class DownloadFragment extends MainFragment {
    private RecyclerView listVideos;
    private ProgressDialog pd;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a fresh array on every process() call, so a refresh never keeps entries from an
     * earlier scan.
     */
    private VkVideoArray vkApiVideos;

    @Override
    protected int getLayout() {
        return R.layout.fragment_download;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);

        // Must run before process(), which uses both swipeRefreshLayout and listVideos.
        initializeComponents(view);

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(true);
        pd.show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                process();
            }
        });

        process();

    }

    private void process() {

        // Starting from an empty array means a missing or unreadable folder shows an empty list
        // rather than stale entries.
        vkApiVideos = new VkVideoArray();

            String path = Environment.getExternalStorageDirectory().toString() + "/Video VK/Download";
            File directory = new File(path);
            // listFiles() returns null when the path is missing or is not a directory; the
            // for-each then throws, the catch below reports it, and the list stays empty.
            File[] files = directory.listFiles();
            try {
                for (File file : files
                        ) {

                    // Rebuilds the full path from the folder, e.g. ".../Video VK/Download" plus
                    // "clip.mp4" gives ".../Video VK/Download/clip.mp4".
                    String pat = directory.getPath() + File.separator + file.getName();
                    VKApiVideo vkApiVideo = new VKApiVideo();
                    vkApiVideo.title = file.getName();
                    vkApiVideo.link = pat;
                    vkApiVideos.add(vkApiVideo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }

            // A new adapter and layout manager are attached on each scan, replacing whatever the
            // list showed before.
            DownloadAdapter videoAdapter = new DownloadAdapter(getActivity(), vkApiVideos);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            listVideos.setLayoutManager(llm);
            listVideos.setAdapter(videoAdapter);

            swipeRefreshLayout.setRefreshing(false);
            pd.dismiss();
            pd.hide();

    }

    private void initializeComponents(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue_overlay);
        listVideos = (RecyclerView) view.findViewById(R.id.lv_downloads);
    }

}
