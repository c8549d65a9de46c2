/*
 * Supplies the tabs of a module's detail screen. ModulePart decides how many pages there are and
 * which part each position shows, and the two switches turn that part into a fragment or a
 * string-resource title.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.zaltevel.fuplanner.R;

/**
 * Pager for the detail tabs of one module. Every page is built from the same module id string.
 */
class ModDetailAdapter extends FragmentStatePagerAdapter {
    /**
     * Used only to read the tab title strings, so it must still resolve resources whenever titles
     * are requested.
     */
    private final Context mContext;
    private final String mModuleId;

    ModDetailAdapter(FragmentManager fm, String moduleId, Context context) {
        super(fm);
        mContext = context;
        mModuleId = moduleId;
    }

    @Override
    public int getCount() {
        // The tab count comes from ModulePart alone, so a part added there also needs a case in
        // both switches below.
        return ModulePart.getPageCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Any other part gives a null fragment here and an empty title below.
        switch(ModulePart.getPartByPage(position)){
            case ModulePart.OVERVIEW:
                // Each call builds a fresh fragment; FragmentStatePagerAdapter decides when to
                // call getItem and saves the state of pages it drops.
                return ModDetailOverviewFragment.newInstance(mModuleId);
            case ModulePart.ANNOUNCEMENT:
                return ModDetailAnnounceFragment.newInstance(mModuleId);
            case ModulePart.ASSIGNMENT:
                return ModDetailAssignmentFragment.newInstance(mModuleId);
            case ModulePart.EVENT:
                return ModDetailEventFragment.newInstance(mModuleId);
            case ModulePart.GRADEBOOK:
                return ModDetailGradebookFragment.newInstance(mModuleId);
            case ModulePart.RESOURCES:
                return ModDetailResourceFragment.newInstance(mModuleId);
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The cases must match getItem, or a tab shows the wrong title.
        switch(ModulePart.getPartByPage(position)){
            case ModulePart.OVERVIEW:
                return mContext.getResources().getString(R.string.overview);
            case ModulePart.ANNOUNCEMENT:
                return mContext.getResources().getString(R.string.announcements);
            case ModulePart.ASSIGNMENT:
                return mContext.getResources().getString(R.string.assignments);
            case ModulePart.EVENT:
                return mContext.getResources().getString(R.string.events);
            case ModulePart.GRADEBOOK:
                return mContext.getResources().getString(R.string.gradebook);
            case ModulePart.RESOURCES:
                return mContext.getResources().getString(R.string.resources);
        }
        return "";
    }
}
