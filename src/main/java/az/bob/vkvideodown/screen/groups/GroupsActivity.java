package az.bob.vkvideodown.screen.groups;

import android.support.v4.view.PagerAdapter;

import az.bob.vkvideodown.adapter.GroupsPagerAdapter;
import az.bob.vkvideodown.screen.PagesActivity;

/**
 * One group's screen: the group comes in the "group_id" and "group_title" extras.
 */
public class GroupsActivity extends PagesActivity {

    public GroupsActivity() {
        super("group");
    }

    @Override
    protected PagerAdapter makePages(String groupID) {
        return new GroupsPagerAdapter(this, getSupportFragmentManager(), groupID);
    }
}
