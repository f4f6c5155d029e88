package az.bob.vkvideodown.application;

import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;

/**
 * The app's Application: initializes VK's SDK and holds the one Checkout Billing. get() is usable
 * once onCreate has run, which is before any activity is constructed.
 */
public class Application extends android.app.Application {

    private static Application instance;

    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            // The store's public key is not in the app. Billing refuses an empty key, so this is a
            // placeholder that is no key at all.
            return "none";
        }

        @Override
        public PurchaseVerifier getPurchaseVerifier() {
            // With no key no purchase verifies, so the app stays unpaid.
            return new PurchaseVerifier() {
                @Override
                public void verify(@Nonnull List<Purchase> purchases, @Nonnull RequestListener<List<Purchase>> listener) {
                    listener.onSuccess(new ArrayList<Purchase>());
                }
            };
        }
    });

    public static Application get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VKSdk.initialize(this);
    }

    public Billing getBilling() {
        return mBilling;
    }
}
