package az.bob.vkvideodown.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the drawer's screens, which MainActivity puts into vMainViewContainer. It inflates the
 * subclass's layout; the subclass does the rest in onViewCreated.
 */
public abstract class MainFragment extends Fragment {

    protected abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }
}
