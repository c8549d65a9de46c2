/*
 * Shows one module's assignments and opens a download dialog for their attached files. The module
 * id arrives through the arguments. onAttach takes the host activity as MainActivityListener and
 * registers the download permission listener, and onDetach removes it and clears the reference.
 * refresh fetches the module details through the KVV service into ModDetailAssignmentAdapter, and
 * tag taps in that adapter come back through request. While mListener is null, before onAttach or
 * after onDetach, refresh and request both return without doing anything.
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

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.ui.Download;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class ModDetailAssignmentFragment extends Fragment implements Download.OnDownloadRequestInterface {

    private ModDetailAssignmentAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    private Download download;
    private final Logger log = new Logger(this);

    private String mModuleId;
    private static final String ARG_POSITION = "itemPosition";

    private MainActivityListener mListener;

    public ModDetailAssignmentFragment() {
        // Required empty public constructor
    }

    public static ModDetailAssignmentFragment newInstance(String moduleId) {
        ModDetailAssignmentFragment fragment = new ModDetailAssignmentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_POSITION, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        // Download requests from the adapter's tags are routed back to this fragment.
        this.adapter = new ModDetailAssignmentAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // Swiping forces a reload, unlike the first load started from onCreateView.
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        refresh(false);

        return view;
    }

    /**
     * Every result updates the adapter, but the spinner stops only once the pair's second value is
     * true or an error is reported.
     */
    private void refresh(boolean forceRefresh) {
        if(mListener != null)
            mListener.getKVV(kvv -> kvv.modules().details().recv(mModuleId,
                    modules -> {
                        adapter.setModule(modules.first);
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
    public void request(String name, String link) {
        if(mListener == null) return;
        mListener.getKVV(kvv -> {
            // The module is fetched by module id to derive the download folder.
            kvv.modules().list().find(mModuleId,
                    module -> {
                                // Any of :*<>|/"\ in the module title is replaced by '-', e.g. the
                                // title "Algo: I/II" gives the folder "FU-Algo-
                                // I-II/Announcement".
                                String id = "FU-"+module.title.replaceAll("[:*<>|/\"\\\\]", "-");
                                String dir = id + "/Announcement";
                                getDownload().openDownloadDialog(name, link, dir);
                            },
                    log::e);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof MainActivityListener)) {
            throw new RuntimeException(context.toString() + " must implement MainActivityListener");
        }else{
            mListener = (MainActivityListener) context;
            // Registered under the simple class name; onDetach removes it by that same name.
            mListener.addRequestPermissionsResultListener(
                    getDownload().getRequestPermissionsResultListener(),
                    this.getClass().getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(mListener != null) {
            mListener.removeRequestPermissionsResultListener(this.getClass().getSimpleName());
            mListener = null;
        }
    }

    /**
     * Built on first use because onAttach already needs it; the suppliers fetch the context and
     * the activity at the moment Download asks for them.
     */
    private Download getDownload(){
        if(download == null)
            download = new Download(this::getContext, () -> (MainActivity) this.getActivity());
        return download;
    }
}
