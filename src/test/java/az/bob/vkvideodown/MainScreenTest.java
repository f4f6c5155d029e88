/*
 * Checks what the main screen does on start: the drawer header filled from users.get with the
 * user's photo and an ad, the rate prompt driven by the RateThisApp preferences, and in-app
 * billing run against a Binder that answers as the Play billing service. The rate tests back-date
 * install_date by four days and launch four times with no prompt, so the fifth launch shows it;
 * answer clicks one button and returns the toast it gave. Neutral lets the prompt return on the
 * next launch, while negative ends it.
 */
package az.bob.vkvideodown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import az.bob.vkvideodown.main.MainActivity;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer header, the rate prompt, billing and the main screen's ad. */
public class MainScreenTest extends AppRun {

    @Test
    public void theDrawerHeaderShowsTheUser() {
        MainActivity main = main();
        // The name appears after users.get answers, so the wait polls for both the header view and
        // its text.
        assertTrue(Host.waitUntil(() -> main.findViewById(R.id.user_name) != null
                && "Anna".contentEquals(((TextView) main.findViewById(R.id.user_name)).getText())));
        assertEquals("Petrova", ((TextView) main.findViewById(R.id.user_surname)).getText().toString());
        // The header's data is requested for user 1001.
        assertEquals("1001", VkServer.calls("users.get").get(0).get("user_id"));
        ImageView photo = (ImageView) main.findViewById(R.id.prof_pic);
        // The profile photo loads later than the name, hence its own wait.
        assertTrue(Host.waitUntil(() -> photo.getDrawable() != null));
        assertNotNull(((AdView) main.findViewById(R.id.ad_view)).lastRequest);
    }

    @Test
    public void theRateDialogComesAfterThreeDaysAndFiveLaunchesUntilAnswered() {
        launchFourTimesThreeDaysAfterInstall();
        assertEquals("Cancel event", answer(DialogInterface.BUTTON_NEUTRAL));
        assertEquals("No event", answer(DialogInterface.BUTTON_NEGATIVE));
        main();
        assertNull("asked no more", rateDialog());
    }

    @Test
    public void yesIsAnAnswerToo() {
        launchFourTimesThreeDaysAfterInstall();
        assertEquals("Yes event", answer(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Launches one to four come after more than the three days the prompt waits, yet none may show
     * it; the fifth launch, in answer, does.
     */
    private static void launchFourTimesThreeDaysAfterInstall() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        for (int launch = 1; launch < 5; launch++) {
            main();
            assertNull(rateDialog());
        }
    }

    /**
     * Takes the first showing dialog whose class is exactly AlertDialog, so a subclass such as a
     * ProgressDialog is not taken for the prompt.
     */
    private static AlertDialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == AlertDialog.class && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Launches the app, answers the rate dialog and returns the toast shown. */
    private static String answer(int button) {
        main();
        // rateDialog returns null when no prompt shows, so this throws and fails the test rather
        // than passing quietly.
        rateDialog().getButton(button).performClick();
        // Idling runs the click's posted work, which shows the toast read next.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void billingStartsAndAsksForTheInventoryButNothingIsBought() {
        Play play = new Play();
        // Any bind to the billing action for package com.android.vending gets Play as its Binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        main();
        // The app asks about product "sku_01" once billing is set up.
        assertTrue(Host.waitUntil(() -> play.skus.contains("sku_01")));
        // No code-3 transaction came, so the app asked to buy nothing.
        assertEquals(0, play.buyIntents);
    }

    /** Google Play's billing service as this test plays it: billing is supported and nothing was bought. */
    private static class Play extends Binder {
        /**
         * Product ids from the code-2 requests, in the order they came.
         */
        final List<String> skus = new ArrayList<>();
        /**
         * How many code-3 transactions arrived.
         */
        int buyIntents;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Reading the interface token first leaves data at the call's arguments.
            data.enforceInterface("com.android.vending.billing.IInAppBillingService");
            reply.writeNoException();
            // Codes 1 and 10 get a bare int 0 as reply; every other code gets a Bundle whose
            // RESPONSE_CODE is 0.
            if (code == 1 || code == 10) {
                reply.writeInt(0);
                return true;
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            if (code == 2) {
                // Code 2's arguments are read in order: an int and two strings are skipped, then a
                // presence flag and the Bundle of item ids.
                data.readInt();
                data.readString();
                data.readString();
                skus.addAll(Bundle.CREATOR.createFromParcel(data.readInt() != 0 ? data : null).getStringArrayList("ITEM_ID_LIST"));
                // An empty details list means no product details are returned.
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            } else if (code == 3) {
                buyIntents++;
            }
            // Every Bundle reply carries empty purchase lists, so nothing shows as bought.
            for (String list : new String[] {"INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST"}) {
                answer.putStringArrayList(list, new ArrayList<String>());
            }
            // The 1 before the Bundle marks it as present, matching how the argument Bundle was
            // read.
            reply.writeInt(1);
            answer.writeToParcel(reply, 0);
            return true;
        }
    }
}
