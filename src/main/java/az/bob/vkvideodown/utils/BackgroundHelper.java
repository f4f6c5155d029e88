package az.bob.vkvideodown.utils;

import android.content.Context;
import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkVideoArray;

/**
 * VK requests whose answer the caller needs at once, so they run on the calling thread.
 */
public class BackgroundHelper {

    private static BackgroundHelper INSTANCE; // Singleton instance

    private BackgroundHelper() {
    }

    /**
     * Lazy singleton. The Context is not kept: VK's SDK holds its own.
     */
    public static BackgroundHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BackgroundHelper();
        }
        return INSTANCE;
    }

    /*
     * Get the player address of one video, or null when it has none.
     */
    public String getPlayer(String ownerId, String videoId, String token) {
        // executeSyncWithListener blocks until the listener has run. The SDK calls it on its own
        // response thread, not through the main looper, so the main thread may wait here.
        final String[] player = {null};

        VKRequest vkRequest = VKApi.video().get(VKParameters.from("videos", ownerId + "_" + videoId,
                "access_token", token));
        vkRequest.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                VkVideoArray videoArray = (VkVideoArray) response.parsedModel;
                if (videoArray.size() > 0)
                    player[0] = videoArray.get(0).player;
            }

            @Override
            public void onError(VKError error) {
                Log.e("PLAYER_ERROR", String.valueOf(error));
                super.onError(error);
            }
        });

        return player[0];
    }
}
