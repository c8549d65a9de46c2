/*
 * Pager adapter that gives one MealFragment page per day of the held canteen, each titled with
 * that day's date. With no canteen set, it has zero pages.
 */
package de.zaltevel.fuplanner.fragments.canteen;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.tools.UtilsDate;

class DaySwitcherAdapter extends FragmentStatePagerAdapter {
    private Canteen mCanteen = null;

    DaySwitcherAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void setCanteen(Canteen canteen) {
        mCanteen = canteen;
        setCanteen();
    }
    /**
     * Signals that the contents of the canteen already held have changed, without replacing the
     * canteen, so the page count and pages are read again.
     */
    public void setCanteen() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCanteen == null ? 0 : mCanteen.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The page position is passed on as the day index, together with the canteen id.
        return MealFragment.newInstance(mCanteen.getId(), position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return UtilsDate.getModifiedDate(mCanteen.get(position).getCalendar().getTimeInMillis());
    }
}
