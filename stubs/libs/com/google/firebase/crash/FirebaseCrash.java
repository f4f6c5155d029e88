// Stand-in for Firebase Crash Reporting's FirebaseCrash, which no registry here serves: it only
// logs the throwable.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
