/*
 * Receives the results of the Checkout library's purchase flow; both the success and the error
 * callback are empty, so outcomes are neither shown nor stored.
 */
package az.bob.vkvideodown.listener;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public class PurchaseListener implements RequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull final Purchase result) {

        }

        @Override
        public void onError(final int response, @Nonnull final Exception e) {
        }
    }
