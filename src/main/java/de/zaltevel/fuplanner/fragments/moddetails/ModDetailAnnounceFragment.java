/*
 * Shows one module's announcements and opens a download dialog for their attachments. The module
 * id comes from the arguments. onAttach takes the host activity as MainActivityListener and
 * registers the download permission listener, and onDetach undoes both. refresh asks the KVV
 * service for the module details and feeds them to ModDetailAnnounceAdapter, whose tag taps come
 * back through request. Both refresh and request do nothing while mListener is null, that is,
 * before onAttach or after onDetach.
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

public class ModDetailAnnounceFragment extends Fragment implements Download.OnDownloadRequestInterface {

    private ModDetailAnnounceAdapter adapter;

    private SwipeRefreshLayout swipeLayout;
    private Download download;
    private final Logger log = new Logger(this);

    private String mModuleId;
    private static final String ARG_POSITION = "itemPosition";

    private MainActivityListener mListener;

    public ModDetailAnnounceFragment() {
        // Required empty public constructor
    }

    public static ModDetailAnnounceFragment newInstance(String moduleId) {
        ModDetailAnnounceFragment fragment = new ModDetailAnnounceFragment();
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
        // The fragment itself receives the adapter's download requests.
        this.adapter = new ModDetailAnnounceAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // A swipe forces a reload; the first load from onCreateView does not.
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        refresh(false);

        return view;
    }

    /**
     * The adapter is updated on every result, but the spinner stops only when the pair's second
     * value is true or an error arrives.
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
            // The module is looked up again by module id to name the download folder.
            kvv.modules().list().find(mModuleId,
                module -> {
                        // The characters :*<>|/"\ in the title become '-', e.g. the title "Algo:
                        // I/II" gives the folder "FU-Algo- I-II/Announcement".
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
            // The listener is registered under the class's simple name, and onDetach removes it
            // with that same key.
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
     * Created lazily because onAttach needs it already; the suppliers read the context and the
     * activity when Download calls them, not when it is built.
     */
    private Download getDownload(){
        if(download == null)
            download = new Download(this::getContext, () -> (MainActivity) this.getActivity());
        return download;
    }
}
