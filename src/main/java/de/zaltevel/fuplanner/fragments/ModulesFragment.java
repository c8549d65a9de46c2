/*
 * Hosts the module list: a RecyclerView inside a SwipeRefreshLayout, fed by a ModulesAdapter.
 * Modules are fetched through the KVV object the host hands over via getKVV. They load once when
 * the view is built and again, forced, on each pull-to-refresh. The host can also push a new list
 * at any time through the callback registered in onAttach. onAttach stores both host interfaces
 * before onCreateView hands the interaction listener to the adapter.
 */
package de.zaltevel.fuplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class ModulesFragment extends Fragment {

    private final Logger log = new Logger(this);

    public static ModulesFragment newInstance() {
        ModulesFragment fragment = new ModulesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private OnModulesFragmentInteractionListener mListener;
    private MainActivityListener mMainActivityListener;
    private SwipeRefreshLayout swipeLayout;
    private ModulesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ModulesAdapter(mListener);
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        // The first load is not forced; swipes pass true.
        refresh(false);

        return view;
    }

    private void refresh(boolean forceRefresh) {
        // Does nothing once detached, since onDetach clears this listener.
        if (mMainActivityListener != null) {
            // getKVV hands the KVV object to this callback, which requests the module list from
            // it. The result goes to the two lambdas below, and both of them stop the spinner.
            mMainActivityListener.getKVV(kvv -> kvv.modules().list().recv(modules -> {
                adapter.setModules(modules);
                swipeLayout.setRefreshing(false);
            }, error -> {
                log.e(error.toString());
                swipeLayout.setRefreshing(false);
            }, forceRefresh));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnModulesFragmentInteractionListener) {
            mListener = (OnModulesFragmentInteractionListener) context;

            // Get the list of modules when there has been a change
            mListener.onModulesFragmentListUpdate(modules -> {
                if (adapter != null) {
                    adapter.setModules(modules);
                }
                return null;
            });
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnModulesFragmentInteractionListener");
        }
        if (context instanceof MainActivityListener) {
            mMainActivityListener = (MainActivityListener) context;
            // Sets the host's title to the courses string.
            mMainActivityListener.onTitleTextChange(R.string.courses);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mMainActivityListener = null;
    }

    /**
     * Implemented by the host. The first method receives the tapped module's string id; the second
     * receives a callback to call with a new module list.
     */
    public interface OnModulesFragmentInteractionListener {
        void onModulesFragmentInteraction(String id);
        void onModulesFragmentListUpdate(Function<Modules, Void> callback);
    }
}
