/*
 * Types queries into the search field and fires the keyboard's search action, then checks which
 * video.search calls reached VkServer and what the list shows. A two-letter query sends nothing, a
 * query that finds nothing empties the list, and the filter dialog searches the field's text again
 * with its duration and quality choices.
 */
package az.bob.vkvideodown;

import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import az.bob.vkvideodown.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import standin.Host;
import standin.VkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search: the query, its length rule and the filter dialog. */
public class SearchTest extends AppRun {

    @Test
    public void aQuerySearchesAndTheFilterDialogSearchesAgain() throws Exception {
        MainActivity main = open(R.id.nav_search);
        Host.waitUntil(() -> main.findViewById(R.id.lv_search) != null);
        EditText field = (EditText) main.findViewById(R.id.et_search);

        // Two letters are too short to search; "lake", four letters, is searched next.
        field.setText("la");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(0, VkServer.calls("video.search").size());

        field.setText("lake");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Compared as sets, so the order of the results does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Fishing trip on the lake", "Drone flight over the lake")),
                new HashSet<>(rows(main, R.id.lv_search)));

        // A search that finds nothing empties the list.
        field.setText("xyz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) main.findViewById(R.id.lv_search);
        // The count is polled because the empty answer arrives later.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 0));
        // The filter's search reads the field, so it is set back to "lake" first.
        field.setText("lake");

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        // The filter dialog is the latest dialog shown after the toolbar action.
        android.app.Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.spinDuration)).setSelection(2);
        ((CheckBox) filter.findViewById(R.id.cbHQuality)).setChecked(true);
        filter.findViewById(R.id.buSearch).performClick();

        // "la" sent nothing, so "lake", "xyz" and the filter's search are calls 0, 1 and 2.
        Host.waitUntil(() -> VkServer.calls("video.search").size() == 3);
        Map<String, String> search = VkServer.calls("video.search").get(2);
        assertEquals("lake", search.get("q"));
        // Spinner position 2 is sent as filters "long", the checked box as hd "1".
        assertEquals("long", search.get("filters"));
        assertEquals("1", search.get("hd"));
        Host.waitUntil(() -> rows(main, R.id.lv_search).size() == 1);
        // The filter narrows the two "lake" results to one.
        assertEquals(Arrays.asList("Fishing trip on the lake"), rows(main, R.id.lv_search));
    }
}
