package az.bob.vkvideodown.screen.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import az.bob.vkvideodown.R;
import az.bob.vkvideodown.main.MainActivity;
import az.bob.vkvideodown.utils.Helper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Sign-in screen. A successful VK sign-in stores USERID, TOKEN and IP_ADDRESS in the default
 * preferences and opens MainActivity; a failed or cancelled one stays here with a message.
 */
public class LoginScreen extends AppCompatActivity {

    private Button buLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        buLogin = (Button) findViewById(R.id.btn_login);
        buLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scopes the app's calls need; offline keeps the token from expiring.
                VKSdk.login(LoginScreen.this, VKScope.VIDEO, VKScope.WALL, VKScope.GROUPS,
                        VKScope.FRIENDS, VKScope.OFFLINE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not VK's sign-in.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes before MainActivity reads USERID.
                preferences.edit()
                        .putString("USERID", token.userId)
                        .putString("TOKEN", token.accessToken)
                        .putString("IP_ADDRESS", Helper.getInstance(LoginScreen.this).getLocalIpAddress())
                        .commit();

                startActivity(new Intent(LoginScreen.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(LoginScreen.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
