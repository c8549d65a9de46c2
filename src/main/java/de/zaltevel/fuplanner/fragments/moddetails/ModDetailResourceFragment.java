/*
 * Shows a module's resources as an expandable tree in a swipe-to-refresh list and lets the user
 * download files from it. onAttach must run first: it stores the MainActivityListener that every
 * network action goes through and registers the download permission listener, which onDetach
 * removes again. onCreateView builds the adapter and starts a first load through refresh without
 * force, and a swipe repeats the load with force. File clicks and announcement link requests both
 * look up the module to build a folder name from its title, then open the shared, lazily created
 * Download dialog.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.ModulesList;
import de.zaltevel.fuplanner.services.kvv.ModulesResources;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.services.kvv.ui.Download;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.ui.treeview.DirectoryNodeBinder;
import de.zaltevel.fuplanner.tools.ui.treeview.DocumentNodeBinder;
import de.zaltevel.fuplanner.tools.ui.treeview.FileNodeBinder;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeNode;
import de.zaltevel.fuplanner.tools.ui.treeview.TreeViewAdapter;

import java.util.Arrays;

public class ModDetailResourceFragment extends Fragment implements Download.OnDownloadRequestInterface{
    private static final String ARG_POSITION = "itemPosition";

    private final Logger log = new Logger(this);

    /**
     * Read from the arguments in onCreate; it stays null if the fragment was created without
     * arguments.
     */
    private String mModuleId;
    private Download download;

    private ModDetailResourceAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private MainActivityListener mListener;


    /**
     * Fragments need a public no-argument constructor so the system can recreate them; use
     * newInstance to pass the module id.
     */
    public ModDetailResourceFragment(){
    }

    /**
     * The module id goes into the arguments bundle so it survives recreation, where onCreate reads
     * it back.
     */
    public static ModDetailResourceFragment newInstance(String moduleId) {
        ModDetailResourceFragment fragment = new ModDetailResourceFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Binders for files, directories and documents; the document binder gets this fragment,
        // which implements the download request interface.
        adapter = new ModDetailResourceAdapter(Arrays.asList(
                new FileNodeBinder(),
                new DirectoryNodeBinder(),
                new DocumentNodeBinder(this)
        ));

        adapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {
            @Override
            public boolean onClick(TreeNode node, RecyclerView.ViewHolder viewHolder) {
                // Inner nodes only toggle their arrow. Leaves start a download only if they hold a
                // Resource.File and a listener is attached; otherwise the click does nothing.
                if (!node.isLeaf()) {
                    //Update and toggle the node.
                    onToggle(!node.isExpand(), viewHolder);
                } else if(node.getContent() instanceof Resource.File && mListener != null) {
                    mListener.getKVV(kvv -> {
                        ModulesResources mr = kvv.modules().resources();
                        String mi = mModuleId;
                        NetworkCallback<Modules.Module> cb = module -> {
                            // Each of : * < > | / " and backslash is replaced with '-', so a title
                            // "Math: A/B" gives the folder "FU-Math- A-B".
                            String filepath = "FU-" + module.title.replaceAll("[:*<>|\\/\"\\\\]", "-");

                            Resource.File file = (Resource.File) node.getContent();

                            getDownload().openDownloadDialog(file, filepath);
                        };
                        mr.recv(mi, cb, log::e);
                    });
                }

                return false;
            }

            @Override
            public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
                // The cast assumes the holder belongs to a directory node.
                DirectoryNodeBinder.ViewHolder dirViewHolder = (DirectoryNodeBinder.ViewHolder) holder;
                final ImageView ivArrow = dirViewHolder.getIvArrow();
                // The arrow turns by a relative 90 degrees, +90 on expand and -90 on collapse, so
                // an expand followed by a collapse returns it to its starting angle.
                int rotateDegree = !isExpand ? -90 : 90;
                ivArrow.animate().rotationBy(rotateDegree).start();
            }
        });
        recyclerView.setAdapter(adapter);

        swipeLayout = view.findViewById(R.id.swipe_container);
        // A swipe forces a reload; the first load below passes force as false.
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        refresh(false);

        return view;
    }

    @Override
    public void request(String name, String link){
        // Without an attached listener the service can't be reached, so the request is dropped.
        if(mListener == null){
            return;
        }
        mListener.getKVV(kvv -> {
            ModulesList ml = kvv.modules().list();
            String mi = mModuleId;
            NetworkCallback<Modules.Module> cb = module -> {
                String filepath = "FU-" + module.title.replaceAll("[:*<>|\\/\"\\\\]", "-");
                // Announcement attachments go into an Announcement subfolder of the module folder,
                // for example "FU-Math- A-B/Announcement".
                filepath += "/Announcement";
                getDownload().openDownloadDialog(name, link, filepath);
            };
            ml.find(mi, cb, log::e);
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainActivityListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
            // This tag string must match the one onDetach uses to remove the listener.
            mListener.addRequestPermissionsResultListener(getDownload().getRequestPermissionsResultListener(), "ModDetailResourceFragment");
        } else {
            throw new RuntimeException(context.toString() + " must implement " + MainActivityListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mListener != null) {
            mListener.removeRequestPermissionsResultListener("ModDetailResourceFragment");
        }
        // Cleared so that refresh, request and file clicks do nothing after detaching.
        mListener = null;
    }

    private void refresh(final boolean force){
        if(mListener != null) {
            // Each result replaces the module shown by the adapter. The spinner stops only when
            // the result's second value is true, while an error always stops it and is logged.
            mListener.getKVV(kvv -> kvv.modules().details().recv(mModuleId, pair -> {
                adapter.setModule(pair.first);
                if(pair.second) {
                    swipeLayout.setRefreshing(false);
                }
            }, error -> {
                swipeLayout.setRefreshing(false);
                log.e(error);
            }, force));
        }
    }


    /**
     * Created on first use. The context and activity are passed as suppliers, so each use reads
     * the fragment's current ones rather than the ones present at creation.
     */
    private Download getDownload(){
        if(download == null){
            download = new Download(() -> getContext(), () -> (MainActivity)getActivity());
        }
        return download;
    }

}
