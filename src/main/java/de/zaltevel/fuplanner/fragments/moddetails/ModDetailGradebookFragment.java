/*
 * Shows the gradebook tab for one module, whose id comes in the fragment arguments. Creating the
 * view builds the list and starts an unforced load, and a swipe starts a forced one. Each load
 * asks the hosting activity, which onAttach requires to implement MainActivityListener, for the
 * KVV service and subscribes to that module's details. Every answer updates the adapter, and the
 * spinner stops on the answer flagged as the last one or on an error.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

/**
 * Gradebook tab of the module detail pager: the total percentage and one row per grade.
 */
public class ModDetailGradebookFragment extends Fragment {
    /**
     * Key under which newInstance stores the module id and onCreate reads it back.
     */
    private static final String ARG_POSITION = "itemPosition";
    private final Logger log = new Logger(this);

    private ModDetailGradebookAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private String mModuleId;
    private MainActivityListener mListener;

    public ModDetailGradebookFragment() {
        // Required empty public constructor
    }

    public static ModDetailGradebookFragment newInstance(String moduleId) {
        ModDetailGradebookFragment fragment = new ModDetailGradebookFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the id is still there when the system
        // recreates the fragment.
        args.putString(ARG_POSITION, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only missing when the fragment was built without newInstance; mModuleId
        // then stays null.
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        // Created before the first refresh, because every answer writes into this adapter.
        adapter = new ModDetailGradebookAdapter();
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // A swipe forces a reload instead of serving the details held already.
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        // The first load is not forced, so data held already can show at once.
        refresh(false);

        return view;
    }

    /**
     * Every answer updates the list; the spinner stops with the last one (second set) or on error.
     */
    private void refresh(boolean forceRefresh) {
        // Without a listener, before onAttach or after onDetach, no request is made and the
        // spinner is left as it is.
        if(mListener != null)
            mListener.getKVV(kvv -> kvv.modules().details().recv(mModuleId,
                    modules -> {
                        adapter.setModule(modules.first);
                        // The second value of the pair marks the last answer, so earlier answers
                        // fill the list while the spinner keeps running.
                        if(modules.second) {
                            swipeLayout.setRefreshing(false);
                        }
                    },
                    e -> {
                        swipeLayout.setRefreshing(false);
                        log.e(e);
                    },
                    forceRefresh));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host cannot serve the KVV service, rather than silently loading
        // nothing later.
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a refresh after detaching makes no request through the old activity.
        mListener = null;
    }
}
