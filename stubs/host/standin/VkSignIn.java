// Stand-in for VK's sign-in, which can't be reached here: answers VKSdk.login's request.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for VK's sign-in (VK's app or its login page, which VKSdk.login reaches through
 * com.vk.sdk.VKServiceActivity), run here because VK can't be reached from these machines. It answers
 * the VKServiceActivity request that the login screen started for a result, as that activity does.
 */
public class VkSignIn {

    /**
     * Answers the login screen's pending VKSdk.login: ok gives a token for vk-data.json's user, which
     * the SDK keeps as its current token; otherwise a cancel.
     */
    public static void answer(Activity loginScreen, boolean ok) {
        ShadowActivity shadow = shadowOf(loginScreen);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        try {
            if (ok) {
                JSONObject user = VkServer.user();
                data.putExtra("extra-token-data", "access_token=" + user.getString("token")
                        + "&user_id=" + user.get("id") + "&expires_in=0");
                // What VKServiceActivity does with VK's answer before it returns RESULT_OK: the SDK
                // reads extra-token-data and stores the token.
                Method process = VKSdk.class.getDeclaredMethod("processActivityResult",
                        Context.class, int.class, Intent.class, VKCallback.class);
                process.setAccessible(true);
                process.invoke(null, loginScreen, Activity.RESULT_OK, data, null);
                shadow.receiveResult(request, Activity.RESULT_OK, data);
            } else {
                data.putExtra("vk_extra_error_id", new VKError(VKError.VK_CANCELED).registerObject());
                shadow.receiveResult(request, Activity.RESULT_CANCELED, data);
            }
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
