/*
 * Shared helpers for the download screens. They format video durations, big counts and byte sizes,
 * read this device's network address, and read a remote file's size from its response headers.
 * They also pick a download link, either from a list of URLs or from the text of a page's last
 * script. Most helpers are static; the instance ones are reached through getInstance, which keeps
 * the first context it is given. Failures are logged and sent to crash reporting, then turned into
 * a fallback value: an empty string, null or "Not Found".
 */
package az.bob.vkvideodown.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Helper {

    private static final long KILOBYTE = 1024L;
    private static final long MEGABYTE = 1024 * KILOBYTE;
    private static final long GIGABYTE = 1024 * MEGABYTE;
    private static final long TERABYTE = 1024 * GIGABYTE;
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static Helper INSTANCE; // Singleton instance
    private static final char[] SUFFIXES = {'k', 'm', 'b', 't'};
    private Context context;

    /**
     * Public, so callers can also make separate instances that bypass the cached one.
     */
    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static Helper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Helper(context);
        }
        return INSTANCE;
    }

    /*
     * Video duration Time Format.
     */
    public static String convertSecondsToHMmSs(long seconds) {
        // Example: 3725 gives s=5, m=62%60=2, h=1, so "1:02:05"; 125 gives h=0 and the short form
        // "2:05".
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        // Whole days are dropped by the modulo, so 90000 seconds (25 h) prints as "1:00:00".
        long h = (seconds / (60 * 60)) % 24;
        return h == 0 ? String.format("%d:%02d", m, s) : String.format("%d:%02d:%02d", h, m, s);
    }

    /*
     * Get IP adress.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // The first matching address in interface enumeration order is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // An address is treated as IPv4 when its text has no colon.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // Removes an IPv6 zone suffix and upper-cases the rest, e.g.
                                // "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        }
        // Reached when no address of the requested family exists or when listing interfaces
        // throws.
        return "";
    }

    /*
     * Another way to get IP address.
     */
    public String getLocalIpAddress() {
        // Unlike getIPAddress, no address family is chosen and any '%' zone suffix is kept.
        String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The address's own text form, IPv4 or IPv6. The first non-loopback
                        // address wins; null if none or on error.
                        ip = inetAddress.getHostAddress();
                        Log.i("IP", "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        }
        return ip;
    }

    public static String coolFormat(double n, int iteration) {
        // Divides by 1000 and keeps one truncated decimal: n=1500 gives 1500/100=15, then 1.5;
        // n=12345 gives 12.3.
        double d = ((long) n / 100) / 10.0;
        boolean isRound = (d * 10) % 10 == 0;//true if the decimal part is equal to 0 (then it's trimmed anyway)
        // Example for iteration 0: 1.5 keeps its decimal, giving "1.5k"; 12.3 is above 9.99 and is
        // cut to "12k". 1500000 gives d=1500, so the call recurses with iteration 1 and returns
        // "1.5m". Values under 1000 still get 'k', e.g. 500 gives "0.5k".
        return (d < 1000 ? //this determines the class, i.e. 'k', 'm' etc
                ((d > 99.9 || isRound || (!isRound && d > 9.99) ? //this decides whether to trim the decimals
                        (int) d * 10 / 10 : d + "")
                        + "" + SUFFIXES[iteration])
                : coolFormat(d, iteration + 1));
    }

    /*
     * Convert number to formatted string.
     */
    private static String convertToStringRepresentation(final long value) {
        // Dividers go from largest to smallest, so the first one not above the value picks the
        // unit.
        final long[] dividers = new long[]{TERABYTE, GIGABYTE, MEGABYTE, KILOBYTE, 1};
        final String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = format(value, divider, units[i]);
                break;
            }
        }
        // Stays null for values below 1, such as the -1 an unknown content length yields.
        return result;
    }

    /*
     * Convert number to formatted string with unit.
     */
    private static String format(final long value,
                                 final long divider,
                                 final String unit) {
        final double result =
                divider > 1 ? (double) value / (double) divider : (double) value;
        // At most one decimal, with thousands grouping: 1536 bytes give "1.5 KB", and 1048576000
        // bytes give "1,000 MB".
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

    /*
     * Get File Size from url.
     */
    public String getSize(String link) {
        URL url = null;
        try {
            url = new URL(link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
        URLConnection urlConnection = null;
        try {
            urlConnection = url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
        // Asks for an unencoded body so the reported length is the file's real byte size, not a
        // compressed transfer size.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        // -1 when the server sends no usable length header.
        int size = urlConnection.getContentLength();
        // Only the headers are wanted: the connection, and the body it began, are let go.
        if (urlConnection instanceof HttpURLConnection)
            ((HttpURLConnection) urlConnection).disconnect();
        Log.i("RESULT", String.valueOf(size));
        // A null result from a missing length becomes the text "null" through the string
        // concatenation.
        String sizeFormated = convertToStringRepresentation(size);
        return "" + sizeFormated;
    }

    /*
     * Find the first link that contains the given quality.
     */
    public String downloadLinkParser(List<String> listURL, String quality) {
        String linkValue = null;
        // Plain substring match in list order, e.g. quality "720" picks the first URL containing
        // "720"; null for an empty list or no match.
        for (int a = 0; a < listURL.size(); a++) {
            if(listURL.get(a).contains(quality)) {
                linkValue = listURL.get(a);
                break;
            }
        }
        return linkValue;
    }

    /*
     * Extract the link of the given mp4 type from the last script of the page.
     */
    public String downloadLinkParserWeb(Document doc, String mp4Type) {

        String linkValue;

        try {
            // Only the page's last script element is searched.
            Element mp4Script = doc.getElementsByTag("script").last();

            StringBuilder scriptText = new StringBuilder(mp4Script.html());
            String startText = "is_embed";
            String endtext = "hls_raw";
            int textStart, textStop;

            textStart = scriptText.indexOf(startText);
            // The search window ends at "hls_raw" for the "postlive_mp4" type and at the first
            // "\"jpg\"" otherwise.
            if(mp4Type.equals("postlive_mp4")) {
                textStop = scriptText.indexOf(endtext);
            } else {
                textStop = scriptText.indexOf("\"jpg\"");
            }


            // A missing start or end marker makes an index -1 and this substring throw, which
            // leads to "Not Found".
            StringBuilder linksText = new StringBuilder(scriptText.substring(textStart, textStop));

            int startIndex = linksText.indexOf(mp4Type);

            if (startIndex != -1) {
                int prefixLength = mp4Type.length()+3;

                int urlStartIndex = startIndex+prefixLength;

                String linkTextRev = linksText.substring(urlStartIndex, linksText.length());
                // The returned value is the text before the first '?' with its escaped slashes
                // ("\/") made plain.
                int urlEndIndex = linkTextRev.indexOf('?');
                String newURLFormat = linkTextRev.substring(0, urlEndIndex);

                linkValue = newURLFormat.replace("\\/", "/");
            } else {
                linkValue = "Not Found";
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            // Any failure, including a link with no '?', yields the same "Not Found" as a missing
            // type.
            linkValue = "Not Found";
        }

        return linkValue;
    }
}
