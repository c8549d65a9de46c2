/*
 * Shows the meals of one day of one canteen in a pull-to-refresh list. newInstance puts the
 * canteen id and day position into the arguments, onCreate reads them back, and onCreateView
 * builds the MealAdapter and starts a first load. refresh walks the CanteenBrowser from the
 * canteen list to the canteen to the day and hands the day to the adapter along the way. A swipe
 * goes through the parent fragment's DaySwitcherListener, whose callbacks then run a forced
 * refresh.
 */
package de.zaltevel.fuplanner.fragments.canteen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.canteen.CanteenBrowser;
import de.zaltevel.fuplanner.services.canteen.types.Day;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class MealFragment extends Fragment {

    private MealAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    private final Logger log = new Logger(this);

    /**
     * Both stay 0 when the fragment has no arguments; refresh passes mCanteenId to the canteen
     * list's getCanteen and mDayPosition to canteen.get.
     */
    private int mCanteenId;
    private int mDayPosition;

    /**
     * Set in onAttach from the parent fragment, and stays null when there is no parent fragment.
     */
    private DaySwitcherListener mListener;

    private static final String ARG_POSITION = "canteenId";
    private static final String ARG_DAY_ID = "dayPosition";

    public MealFragment() {}

    /**
     * The values go into the arguments bundle rather than fields, so onCreate can read them again
     * after the framework recreates the fragment.
     */
    public static MealFragment newInstance(int canteenId, int dayPosition) {
        MealFragment fragment = new MealFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, canteenId);
        args.putInt(ARG_DAY_ID, dayPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCanteenId = getArguments().getInt(ARG_POSITION);
            mDayPosition = getArguments().getInt(ARG_DAY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        this.adapter = new MealAdapter(getContext());
        recyclerView.setAdapter(this.adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // The success and the failure callback of onChildRefresh both lead to refresh(true), so
        // the list reloads whatever the parent's refresh reported.
        swipeLayout.setOnRefreshListener(() -> mListener.onChildRefresh(canteen -> refresh(true), e -> refresh(true)));

        // The first load passes false; only a swipe forces a reload.
        refresh(false);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null) {
            // A parent that does not implement DaySwitcherListener makes attaching throw a
            // RuntimeException.
            if (!(parentFragment instanceof DaySwitcherListener)) {
                throw new RuntimeException(context.toString()
                        + " must implement DaySwitcherListener");
            }
            mListener = (DaySwitcherListener) parentFragment;
        }else{
            log.w("No parent fragment!");
        }
    }

    private void refresh(boolean forceRefresh) {
        // Without an activity nothing is loaded and the refresh spinner is left as it is.
        if(getActivity() != null) {
            CanteenBrowser canteenBrowser = ((MainActivity)getActivity()).getCanteenBrowser();
            // Three nested loads: the canteen list, then the canteen with mCanteenId, then the day
            // at mDayPosition. Each has its own error handler that stops the spinner and logs, and
            // all three get the same forceRefresh.
            canteenBrowser.getCanteens(canteens ->
                            canteenBrowser.getCanteen(canteens.getCanteen(mCanteenId),
                                    canteen -> {
                                        Day day = canteen.get(mDayPosition);
                                        // The adapter gets the day before getDay has loaded it,
                                        // and setDay() is called again without arguments once that
                                        // load succeeds.
                                        adapter.setDay(day);
                                        canteenBrowser.getDay(day,
                                                loadedDay -> {
                                                    adapter.setDay();
                                                    swipeLayout.setRefreshing(false);
                                                },
                                                e -> {
                                                    swipeLayout.setRefreshing(false);
                                                    log.e(e);
                                                },
                                                forceRefresh);
                                    },
                                    e -> {
                                        swipeLayout.setRefreshing(false);
                                        log.e(e);
                                    },
                                    forceRefresh),
                    e -> {
                        swipeLayout.setRefreshing(false);
                        log.e(e);
                    },
                    forceRefresh);
        }
    }
}
