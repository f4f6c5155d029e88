package az.bob.vkvideodown.screen;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import az.bob.vkvideodown.R;

/**
 * A friend's or a group's screen, titled with its name, with a back button and tabs for its added
 * videos, wall and albums. It comes in the "<key>_id" and "<key>_title" extras.
 */
public abstract class PagesActivity extends AppCompatActivity {

    private final String key;

    protected PagesActivity(String key) {
        this.key = key;
    }

    /** The pages of the friend or group with this id. */
    protected abstract PagerAdapter makePages(String id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getIntent().getStringExtra(key + "_title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(makePages(getIntent().getStringExtra(key + "_id")));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
