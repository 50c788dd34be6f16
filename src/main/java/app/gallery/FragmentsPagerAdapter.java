/*
 * Serves a caller-supplied list of fragments to a pager by index, so the page count and page order
 * follow that list exactly.
 */
package app.gallery;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentsPagerAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;

    /**
     * The context is not stored. Because the list is kept by reference, later changes to it change
     * what getItem and getCount report.
     */
    public FragmentsPagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
