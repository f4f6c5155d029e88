/*
 * Receives the loaded billing products and ignores them, so an inventory load has no visible
 * effect.
 */
package az.bob.vkvideodown.listener;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Inventory;

public class InventoryCallback implements Inventory.Callback {

    @Override
    public void onLoaded(@Nonnull Inventory.Products products) {
    }
}
