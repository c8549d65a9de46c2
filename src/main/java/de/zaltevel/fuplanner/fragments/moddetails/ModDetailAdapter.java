package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.zaltevel.fuplanner.R;

/**
 * Pager for the detail tabs of one module. Every page is built from the same item position string.
 */
class ModDetailAdapter extends FragmentStatePagerAdapter {
    private final Context mContext;
    private final String mItemPos;

    ModDetailAdapter(FragmentManager fm, String itemPos, Context context) {
        super(fm);
        mContext = context;
        mItemPos = itemPos;
    }

    @Override
    public int getCount() {
        // The page count and the mapping from page to part both come from ModulePart, so getItem
        // and getPageTitle stay in step.
        return ModulePart.getPageCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Parts 1 to 6 map to the tabs. Any other part gives a null fragment here and an empty
        // title below.
        switch(ModulePart.getPartByPage(position)){
            case 1:
                return ModDetailOverviewFragment.newInstance(mItemPos);
            case 2:
                return ModDetailAnnounceFragment.newInstance(mItemPos);
            case 3:
                return ModDetailAssignmentFragment.newInstance(mItemPos);
            case 4:
                return ModDetailEventFragment.newInstance(mItemPos);
            case 5:
                return ModDetailGradebookFragment.newInstance(mItemPos);
            case 6:
                return ModDetailResourceFragment.newInstance(mItemPos);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The case numbers must match getItem, or a tab shows the wrong title.
        switch(ModulePart.getPartByPage(position)){
            case 1:
                return mContext.getResources().getString(R.string.overview);
            case 2:
                return mContext.getResources().getString(R.string.announcements);
            case 3:
                return mContext.getResources().getString(R.string.assignments);
            case 4:
                return mContext.getResources().getString(R.string.events);
            case 5:
                return mContext.getResources().getString(R.string.gradebook);
            case 6:
                return mContext.getResources().getString(R.string.resources);
        }
        return "";
    }
}
