/*
 * Pager adapter that builds each page's fragment through the subclass's createFragment and keeps a
 * weak reference to it by position, so callers can later reach a live page fragment through
 * getCachedFragment.
 */
package app.viewer;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentStatePagerAdapter;

public abstract class CachingPagerAdapter extends FragmentStatePagerAdapter {

    private WeakFragmentCache fragmentCache = new WeakFragmentCache();

    public CachingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    protected abstract Fragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = this.createFragment(position);

        fragmentCache.put(position, fragment);

        return fragment;
    }

    public Fragment getCachedFragment(int position) {
        // Returns null if the position was never created or its fragment has been
        // garbage-collected.
        return (Fragment) fragmentCache.get(position);
    }
}
