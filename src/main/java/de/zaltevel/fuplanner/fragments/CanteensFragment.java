/*
 * Hosts the canteen list: a RecyclerView inside a SwipeRefreshLayout, fed by a CanteensAdapter.
 * Data comes from the canteen browser of the hosting MainActivity. It loads once when the view is
 * built and again, forced, on each pull-to-refresh. The host must implement both listener
 * interfaces; onAttach checks and stores them. The stored interaction listener is handed to the
 * adapter in onCreateView, which runs after onAttach.
 */
package de.zaltevel.fuplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class CanteensFragment extends Fragment {

    private final Logger log = new Logger(this);

    public static CanteensFragment newInstance() {
        CanteensFragment fragment = new CanteensFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private OnCanteensFragmentInteractionListener mListener;
    private MainActivityListener mMainActivityListener;
    private SwipeRefreshLayout swipeLayout;
    private CanteensAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // mListener was already set in onAttach, so the adapter gets the host activity as its
        // click listener.
        adapter = new CanteensAdapter(mListener);
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        // The first load is not forced; the swipe listener above passes true instead.
        refresh(false);

        return view;
    }

    /**
     * Both the success and the error callback stop the swipe spinner, so a failed load does not
     * leave it spinning. Errors are only logged, and the list keeps its old content.
     */
    private void refresh(boolean forceRefresh) {
        // Skips the load while the fragment has no activity. The activity is cast to MainActivity,
        // so any other host class fails with a ClassCastException.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).getCanteenBrowser().getCanteens(canteens -> {
                adapter.setCanteens(canteens);
                swipeLayout.setRefreshing(false);
            }, error -> {
                log.e(error.toString());
                swipeLayout.setRefreshing(false);
            }, forceRefresh);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each missing interface fails the attach with a RuntimeException that names the context.
        if (context instanceof OnCanteensFragmentInteractionListener) {
            mListener = (OnCanteensFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCanteensFragmentInteractionListener");
        }
        if (context instanceof MainActivityListener) {
            mMainActivityListener = (MainActivityListener) context;
            // Sets the host's title to the canteens string as soon as the fragment attaches.
            mMainActivityListener.onTitleTextChange(R.string.canteens);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears both host references, so the fragment holds neither after detaching.
        mListener = null;
        mMainActivityListener = null;
    }

    /**
     * Implemented by the host to learn which canteen was tapped, given by its integer id.
     */
    public interface OnCanteensFragmentInteractionListener {
        void onCanteensFragmentInteraction(int id);
    }
}
