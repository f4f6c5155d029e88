/*
 * Covers where the app goes on start with and without a stored user, the VK sign-in from
 * LoginScreen, a cancelled sign-in, and logout from the drawer. The tests read the app's
 * preferences for USERID, TOKEN and IP_ADDRESS, and follow started activities through next.
 * VkSignIn.answer gives VK's reply to the login button: true for a granted sign-in, false for a
 * cancelled one.
 */
package az.bob.vkvideodown;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.screen.login.LoginScreen;
import az.bob.vkvideodown.utils.Helper;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;

import standin.Host;
import standin.VkServer;
import standin.VkSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Routing, sign-in and logout. */
public class SignInTest extends AppRun {

    /**
     * Robolectric removes the intent it returns, so a second call gives the one started after it.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutUserTheLoginScreenOpensAndSignInOpensTheMainScreen() throws Exception {
        // Both the VK session and the stored preferences are cleared, so no user is found.
        VKSdk.logout();
        prefs().edit().clear().commit();
        MainActivity main = main();
        // With no user, MainActivity finishes itself and starts LoginScreen.
        assertTrue(main.isFinishing());
        Activity login = Host.start(next(main));
        assertTrue(login instanceof LoginScreen);

        login.findViewById(R.id.btn_login).performClick();
        VkSignIn.answer(login, true);

        // The stored id is the server's id for the signed-in user, and TOKEN is the test's token.
        assertEquals(VkServer.user().getString("id"), prefs().getString("USERID", null));
        assertEquals(token, prefs().getString("TOKEN", null));
        assertEquals(Helper.getInstance(login).getLocalIpAddress(), prefs().getString("IP_ADDRESS", null));
        // One of this machine's own addresses.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(prefs().getString("IP_ADDRESS", null))));
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void aCancelledSignInStaysWithAMessage() {
        VKSdk.logout();
        prefs().edit().clear().commit();
        // LoginScreen is built directly, without MainActivity's routing.
        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        VkSignIn.answer(login, false);

        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // A cancel stores no user.
        assertNull(prefs().getString("USERID", null));
    }

    @Test
    public void aStoredUserOpensTheMainScreenOnVideos() {
        MainActivity main = main();
        assertFalse(main.isFinishing());
        // A stored user lands on the Videos entry, whose added tab lists three videos.
        assertEquals(main.getString(R.string.videos), ((TextView) main.findViewById(R.id.title_navigation)).getText().toString());
        assertEquals(3, rows(main, R.id.lv_added).size());
    }

    @Test
    public void logoutClearsTheSessionAndOpensTheLoginScreen() {
        MainActivity main = open(R.id.nav_logout);
        // Logout leaves no preference stored at all.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(LoginScreen.class.getName(), next(main).getComponent().getClassName());
    }
}
