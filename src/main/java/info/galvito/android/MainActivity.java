/*
 * Sets up a Toolbar with a search action and a ViewPager of three tabs, then asks for the call
 * permission if it has not been granted yet. The pager's adapter builds each tab's fragment by
 * position. As the pager instantiates the alphabet and township fragments, the adapter keeps a
 * reference to each one. Every change to the search text is lower-cased and passed to update() on
 * whichever of those two fragments has been instantiated so far. A fragment that is still null is
 * skipped.
 */
package info.galvito.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;

import info.galvito.android.fragment.ContactByAlphabetFragment;
import info.galvito.android.fragment.ContactByTownshipFragment;
import info.galvito.android.fragment.UpdateFragment;

/**
 * The launcher: a Toolbar with a search action over three tabs, the contacts A to Z, the contacts
 * by township and the update screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * getCount and getPageTitle both read this array, so its order must match the positions in
     * getItem's switch: 0 alphabet, 1 township, 2 update.
     */
    private static final String[] TITLES = {"A-Z", "Township", "Update"};

    /**
     * These stay null until instantiateItem has run for their position, which is why
     * onQueryTextChange checks them before calling.
     */
    private ContactByAlphabetFragment alphabetFragment;
    private ContactByTownshipFragment townshipFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only positions 0 to 2 occur because getCount returns 3, so every position other
                // than 0 and 1 lands on the Update fragment.
                switch (position) {
                    case 0:
                        return ContactByAlphabetFragment.newInstance(MainActivity.this, "");
                    case 1:
                        return ContactByTownshipFragment.newInstance(1);
                    default:
                        return UpdateFragment.newInstance("", "");
                }
            }

            // Fragments that the FragmentManager restores come through here, not through getItem.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super.instantiateItem returns the fragment that the FragmentManager already
                // holds for this position, or calls getItem when there is none, so both cases
                // reach the capture below.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof ContactByAlphabetFragment) {
                    alphabetFragment = (ContactByAlphabetFragment) fragment;
                } else if (fragment instanceof ContactByTownshipFragment) {
                    townshipFragment = (ContactByTownshipFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        // The request is made only when the permission is missing; the tests show that choosing a
        // call item starts no call until CALL_PHONE is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; the lists are
                // already filtered on every keystroke by onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The fragments compare with lower-cased names.
                String keyWord = newText.toLowerCase();
                // A tab the pager has not created yet is not filtered here, and this text is not
                // replayed to it later.
                if (alphabetFragment != null) {
                    alphabetFragment.update(keyWord);
                }
                if (townshipFragment != null) {
                    townshipFragment.update(keyWord);
                }
                // Returning true marks the change as handled by this listener.
                return true;
            }
        });
        return true;
    }
}
