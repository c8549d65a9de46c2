/*
 * Shows one module's events in a pull-to-refresh list. onCreateView wires a RecyclerView to a
 * ModDetailEventAdapter and starts a non-forced load, and a swipe starts a forced one. refresh
 * reaches the KVV service through the host activity's MainActivityListener, asks for the details
 * of the module id taken from the arguments, and passes the result to the adapter. The host
 * activity must implement MainActivityListener, which onAttach enforces.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class ModDetailEventFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the module id and onCreate reads it back.
     */
    private static final String ARG_POSITION = "itemPosition";
    private final Logger log = new Logger(this);
    private String mModuleId;

    private ModDetailEventAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private MainActivityListener mListener;

    public ModDetailEventFragment() {
    }

    public static ModDetailEventFragment newInstance(String moduleId) {
        ModDetailEventFragment fragment = new ModDetailEventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_POSITION, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mModuleId stays null, and that null is what refresh requests.
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        final Context context = view.getContext();

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ModDetailEventAdapter();
        recyclerView.setAdapter(adapter);

        // Lookup the swipe container view
        swipeLayout = view.findViewById(R.id.swipe_container);
        // A swipe forces a reload, while the first load on view creation does not.
        swipeLayout.setOnRefreshListener(() -> refresh(true));
        // mListener is already set here, because onAttach runs before onCreateView in the fragment
        // lifecycle.
        refresh(false);

        return view;
    }

    private void refresh(boolean force) {
        // Nothing is requested while detached. On success the module is always handed to the
        // adapter, but the refresh indicator is cleared only when the pair's second value is true;
        // on error it is always cleared and the error is logged.
        if(mListener != null) mListener.getKVV(kvv -> kvv.modules()
                .details()
                .recv(mModuleId, moduleDetails -> {
                            adapter.setModule(moduleDetails.first);
                            if (moduleDetails.second) {
                                swipeLayout.setRefreshing(false);
                            }
                        },
                        error -> {
                            swipeLayout.setRefreshing(false);
                            log.e(error);
                        }, force));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when attached to a host that cannot supply the KVV service.
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener = null;
        }
    }
}
