// The start: runs the app under Robolectric against the VK and sign-in stand-ins.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;

import az.bob.vkvideodown.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as its users do, under Robolectric against the VK and sign-in stand-ins,
 * and prints each screen as text. `mvn -B -q test -Dtest=Start [-Dscreen=<a drawer entry's title>]`
 * starts the launcher activity, prints the login screen, taps its sign-in button, answers the sign-in,
 * prints the main screen once its Videos rows show, and then opens and prints the drawer entry.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        VkServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity login = Host.follow(Host.start(launcher));
        System.out.println(Host.text(login));

        login.findViewById(R.id.btn_login).performClick();
        VkSignIn.answer(login, true);
        Activity main = Host.follow(login);
        Host.waitUntil(() -> Host.hasRows(main));
        System.out.println(Host.text(main));

        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (screen.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    ((NavigationView.OnNavigationItemSelectedListener) main).onNavigationItemSelected(item);
                }
            }
            Activity shown = main.isFinishing() ? Host.follow(main) : main;
            Host.waitUntil(() -> Host.hasRows(shown));
            System.out.println(Host.text(shown));
        }
    }
}
