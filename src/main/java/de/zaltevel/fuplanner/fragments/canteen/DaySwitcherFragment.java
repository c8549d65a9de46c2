/*
 * Shows one canteen's days as swipeable pages, starting from an argument of the form
 * "canteenId.page". onCreate parses this argument, and onCreateView builds the pager and calls
 * refresh. refresh loads the canteen list and then that canteen's meals, updating the adapter
 * after each step. The requested page is reapplied after each update until the pager actually
 * reaches it. Child pages trigger a forced reload through onChildRefresh, and getData returns the
 * current position in the same "id.page" form.
 */
package de.zaltevel.fuplanner.fragments.canteen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.canteen.CanteenBrowser;
import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

public class DaySwitcherFragment extends Fragment implements DaySwitcherListener {
    private static final String ARG_POSITION = "canteenId";

    private int mCanteenId;
    /**
     * Page index, as text, that is still waiting to be shown. It becomes null once the pager has
     * reached that page.
     */
    private String mPageRestoreRequest = null;

    private MainActivityListener mListener;
    private ViewPager mViewPager;
    private DaySwitcherAdapter adapterViewPager;
    private final Logger log = new Logger(this);

    /**
     * Appends ".0" when no page is given, so "7" becomes "7.0" while "7.3" is kept as it is.
     */
    public static Fragment newInstance(String position) {
        DaySwitcherFragment fragment = new DaySwitcherFragment();
        Bundle args = new Bundle();
        if(!position.contains(".")) {
            args.putString(ARG_POSITION, position + ".0");
        } else {
            args.putString(ARG_POSITION, position);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public DaySwitcherFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String arg = getArguments().getString(ARG_POSITION);
            if (!arg.contains(".")) {
                mCanteenId = Integer.parseInt(arg);
                mPageRestoreRequest = null;
            } else {
                // "7.3" gives canteen id 7 and the pending page "3".
                String[] data = arg.split("\\.", 2);
                mCanteenId = Integer.parseInt(data[0]);
                mPageRestoreRequest = data[1];
            }
        }
        // The title first shows the generic canteens label, then switches to the canteen's name
        // once the list has arrived.
        if (mListener != null) {
            mListener.onTitleTextChange(R.string.canteens);
            CanteenBrowser canteenBrowser = mListener.getCanteenBrowser();
            canteenBrowser.getCanteens(
                    (canteens) -> {
                        Canteen canteen = canteens.getCanteen(mCanteenId);
                        // Checked again because the callback can arrive after onDetach has cleared
                        // mListener.
                        if (mListener != null && canteen != null) {
                            mListener.onTitleTextChange(canteen.getName());
                        }
                    },
                    log::e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mod_detail, container, false);
        mViewPager = view.findViewById(R.id.vpPager);
        adapterViewPager = new DaySwitcherAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapterViewPager);
        // The adapter has no pages yet at this point, so the request is cleared here only if the
        // pager already sits on the requested page. Otherwise it waits for refresh.
        applyPageRequest();

        refresh();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void refresh() {
        refresh(false,null, null);
    }
    /**
     * forced is passed to both the list load and the canteen load. Either handler may be null, and
     * errors are always logged.
     */
    private void refresh(boolean forced,NetworkCallback<Canteen> handlerSuccess, NetworkErrorCallback handlerError) {
        if(getActivity() != null) {
            CanteenBrowser canteenBrowser = ((MainActivity) getActivity()).getCanteenBrowser();
            canteenBrowser.getCanteens(
                    (canteens) -> {
                        final Canteen canteen = canteens.getCanteen(mCanteenId);
                        // A canteen the list no longer has keeps the pages it shows, and getCanteen
                        // reports it as an error.
                        if (canteen != null) {
                            canteen.cleanUpDays();
                            adapterViewPager.setCanteen(canteen);
                            applyPageRequest();
                        }
                        canteenBrowser.getCanteen(canteen,
                                (updatedCanteen) -> {
                                    // The adapter keeps the canteen object set above, so only a
                                    // change notification is needed here. updatedCanteen itself is
                                    // passed only to handlerSuccess.
                                    adapterViewPager.setCanteen();
                                    applyPageRequest();
                                    if (handlerSuccess != null) {
                                        handlerSuccess.onResponse(updatedCanteen);
                                    }
                                }, (e) -> {
                                    log.e(e);
                                    if (handlerError != null) {
                                        handlerError.onError(e);
                                    }
                                }, forced);
                    },
                    (e) -> {
                        log.e(e);
                        if (handlerError != null) {
                            handlerError.onError(e);
                        }
                    }, forced);
        }
    }
    @Override
    public void onChildRefresh(NetworkCallback<Canteen> handlerSuccess, NetworkErrorCallback handlerError) {
        refresh(true, handlerSuccess, handlerError);
    }

    public void gotoFragmentPart(int part) {
        mViewPager.setCurrentItem(part, true);
    }

    public String getData() {
        // Canteen 7 on its third page gives "7.2", a value that newInstance and onCreate accept.
        return mCanteenId + "." + mViewPager.getCurrentItem();
    }

    private void applyPageRequest() {
        // The request is kept if the pager could not reach the page. For example, page 3 with only
        // 2 pages stays pending and is retried after the next adapter update.
        if(mPageRestoreRequest != null) {
            int page = Integer.parseInt(mPageRestoreRequest);
            mViewPager.setCurrentItem(page);
            if (page == mViewPager.getCurrentItem()) {
                mPageRestoreRequest = null;
            }
        }
    }
}
