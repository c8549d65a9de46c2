/*
 * Shows a module's description and its lecturers in the overview tab, reading them from the shared
 * module list by the id passed in the arguments. onAttach keeps the host as MainActivityListener,
 * and onCreateView finds the two text views before it starts the first, unforced load. Each answer
 * looks the module up and fills both texts, and any answer or error stops the pull-to-refresh
 * spinner. A swipe runs the same load with forceRefresh set.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Lecturer;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

/**
 * Overview tab of the module detail pager: the module's description (ModulePart.DESCRIPTION) and
 * its lecturers (ModulePart.LECTURERS), both taken from the module list.
 */
public class ModDetailOverviewFragment extends Fragment {
    /**
     * Key for the module id, written by newInstance and read in onCreate.
     */
    private static final String ARG_POSITION = "itemPosition";
    private final Logger log = new Logger(this);

    private SwipeRefreshLayout swipeLayout;
    private TextView mDescription;
    private TextView mLecturers;

    private String mModuleId;
    private MainActivityListener mListener;

    public ModDetailOverviewFragment() {
        // Required empty public constructor
    }

    public static ModDetailOverviewFragment newInstance(String moduleId) {
        ModDetailOverviewFragment fragment = new ModDetailOverviewFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the id outlives a recreation of the fragment by the system.
        args.putString(ARG_POSITION, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave mModuleId null, and the lookup in refresh then finds nothing to
        // show.
        if (getArguments() != null) {
            mModuleId = getArguments().getString(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mod_detail_overview, container, false);

        // Looked up before refresh runs, since setModule writes into both views.
        mDescription = view.findViewById(R.id.description);
        mLecturers = view.findViewById(R.id.lecturers);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(() -> refresh(true));

        // Not forced, so a module list loaded already is shown without a new request.
        refresh(false);

        return view;
    }

    /**
     * A forced refresh reloads the module list; otherwise the list held already is used.
     */
    private void refresh(boolean forceRefresh) {
        // No listener before onAttach or after onDetach, so no request is made.
        if(mListener != null)
            mListener.getKVV(kvv -> kvv.modules().list().recv(modules -> {
                        // A module id missing from the list gives null here, which setModule
                        // ignores, so the old texts stay.
                        setModule(modules.get(mModuleId));
                        // The list answers once per request, so the first answer ends the spinner.
                        swipeLayout.setRefreshing(false);
                    },
                    e -> {
                        swipeLayout.setRefreshing(false);
                        log.e(e);
                    },
                    forceRefresh));
    }

    private void setModule(Modules.Module module) {
        // Keeps whatever texts are shown when the module is not in the list.
        if(module == null)
            return;
        mDescription.setText(module.description);

        // One lecturer per line, in the order of the list.
        StringBuilder lecturers = new StringBuilder();
        // A module without a lecturer list gets an empty lecturer text.
        if(module.lecturer != null)
            for (Lecturer lecturer : module.lecturer) {
                // The separator goes only between names: lecturers A and B give "A\nB", with no
                // trailing line break.
                if (lecturers.length() > 0) {
                    lecturers.append("\n");
                }
                lecturers.append(lecturer.getNameShort());
            }
        // A single lecturer gives just the short name, with no line break.
        mLecturers.setText(lecturers);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivityListener) {
            // The cast is safe because of the check above; any other host throws at once.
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
}
