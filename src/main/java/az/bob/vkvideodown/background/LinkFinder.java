package az.bob.vkvideodown.background;

import android.content.Context;

import az.bob.vkvideodown.utils.Helper;

import com.google.firebase.crash.FirebaseCrash;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds a video's mp4 links for DownloadCore and PlayCore. It reads the network, so it runs in
 * their background step.
 */
class LinkFinder {

    private static final String[] QUALITIES = {"240", "360", "480", "720", "1080"};

    /**
     * Returns quality label to link, worst first, so the last entry is the best: "live" for a
     * live recording, then "240p" up to "1080p". Empty when no link is found or a page can't be
     * read. player may be null.
     */
    static Map<String, String> findLinks(Context context, String player, String page) {
        Map<String, String> links = new LinkedHashMap<>();
        Helper helper = Helper.getInstance(context);

        // First the player page, whose last script holds the links.
        if (player != null) {
            try {
                Document doc = Jsoup.connect(player).get();

                String link = helper.downloadLinkParserWeb(doc, "postlive_mp4");
                if (!link.equals("Not Found"))
                    links.put("live", link);

                for (String quality : QUALITIES) {
                    link = helper.downloadLinkParserWeb(doc, "url" + quality);
                    if (!link.equals("Not Found"))
                        links.put(quality + "p", link);
                }
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }

        // Then the mobile page, with one video source per quality.
        if (links.isEmpty()) {
            try {
                Document doc = Jsoup.connect(page).get();

                List<String> sources = new ArrayList<>();
                for (Element source : doc.select("source")) {
                    sources.add(source.attr("src"));
                }

                for (String quality : QUALITIES) {
                    String link = helper.downloadLinkParser(sources, quality);
                    if (link != null)
                        links.put(quality + "p", link);
                }
            } catch (IOException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }

        return links;
    }
}
