package az.bob.vkvideodown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import az.bob.vkvideodown.main.MainActivity;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.VkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the VK stand-in, signed in as the stand-in's user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected String token;

    @Before
    public void signIn() throws Exception {
        VkServer.start();
        VkServer.reset();
        token = VkServer.user().getString("token");
        String user = VkServer.user().getString("id");
        // VK's SDK keeps the first Application it was initialized with; each test has a new one.
        Method context = VKUIHelper.class.getDeclaredMethod("setApplicationContext", Context.class);
        context.setAccessible(true);
        context.invoke(null, RuntimeEnvironment.getApplication());
        // What a sign-in leaves: the SDK's token and the app's preferences.
        VKSdk.logout();
        VKAccessToken.tokenFromUrlString("access_token=" + token + "&user_id=" + user + "&expires_in=0").save();
        prefs().edit().putString("USERID", user).putString("TOKEN", token).commit();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static MainActivity main() {
        return (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The main screen with the drawer entry tapped. */
    protected static MainActivity open(int entry) {
        MainActivity main = main();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        return main;
    }

    /** The list's row titles (videos_title or friend_title), once it has rows. */
    protected static List<String> rows(Activity activity, int list) {
        assertTrue("rows in " + activity.getResources().getResourceEntryName(list),
                Host.waitUntil(() -> {
                    ListView view = (ListView) activity.findViewById(list);
                    return view != null && view.getAdapter() != null && view.getAdapter().getCount() > 0;
                }));
        ListView view = (ListView) activity.findViewById(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = row(view, i);
            TextView title = (TextView) row.findViewById(R.id.videos_title);
            titles.add(String.valueOf((title != null ? title : (TextView) row.findViewById(R.id.friend_title)).getText()));
        }
        return titles;
    }

    /** Lets the app work for half a second, for checks that nothing happens. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
