/*
 * Callback for a click on a list row, given the context, the clicked view and the row position.
 */
package az.bob.vkvideodown.listener;

import android.content.Context;
import android.view.View;

public interface CustomItemClickListener {
    void itemViewOnClick(Context context, View v, int position);
}
