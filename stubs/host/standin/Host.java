// The Android host's part under Robolectric, for the start and the tests (not app code).
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part under Robolectric, for the start and the tests: follow to the activity
 * that an activity started, wait for work posted to the main looper (VK's SDK answers there from its
 * threads), and read a screen as text.
 */
public class Host {

    /** Starts, as Android would, the activity that from started last. */
    public static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Starts the intent's activity and brings it to the screen. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // VK answers once the screen has been laid out, as it does over a network.
            VkServer.hold();
            try {
                return Robolectric.buildActivity(type, intent).setup().get();
            } finally {
                VkServer.release();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper's work until done holds, for at most 10 s; returns done's last value. */
    public static boolean waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The screen as text: its class and title, then each visible text (buttons in brackets), and
     * under each visible list one "  - " line per adapter row with the row's texts.
     */
    public static String text(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        add(text, activity.getWindow().getDecorView(), false);
        return text.toString();
    }

    /** Whether a visible list of the screen has rows. */
    public static boolean hasRows(Activity activity) {
        return text(activity).contains("\n  - ");
    }

    private static void add(StringBuilder text, View view, boolean row) {
        // A row made for the text is not attached, so only its own visibility counts.
        if (row ? view.getVisibility() != View.VISIBLE : !view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder line = new StringBuilder();
                add(line, adapter.getView(i, null, (ViewGroup) view), true);
                text.append("  - ").append(line.toString().trim().replace("\n", " | ")).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                add(text, ((ViewGroup) view).getChildAt(i), row);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence label = ((TextView) view).getText();
            text.append(view instanceof Button ? "[" + label + "]" : label).append("\n");
        }
    }
}
