/*
 * Supplies one EmotionFragment per page of the emotion panel, each told only its page index; the
 * number of pages is fixed by the caller when the adapter is built.
 */
package com.qk.plugin.customservice.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** The pages of the emotion panel. */
public class EmotionAdapter extends FragmentPagerAdapter {
    private final int numOfFragments;

    public EmotionAdapter(FragmentManager fm, int numOfFragments) {
        super(fm);
        this.numOfFragments = numOfFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return EmotionFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return numOfFragments;
    }
}
