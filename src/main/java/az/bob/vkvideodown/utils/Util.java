package az.bob.vkvideodown.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state check used before a download or a play.
 */
public class Util {

    private final Context context;

    private Util(Context context) {
        this.context = context;
    }

    /**
     * Not a singleton: each call works with the Context it is given, so no old Context is kept.
     */
    public static Util getInstance(Context context) {
        return new Util(context);
    }

    /*
     * True when the active network is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
