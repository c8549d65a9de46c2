/*
 * Hosts a module's detail pages in a ViewPager and tracks which page is open. The position
 * argument has the form "moduleId.page": newInstance appends ".0" when there is no dot, onCreate
 * splits it back into module id and page index, and getData rebuilds the same form from the
 * current page. onCreate first sets a generic title, then replaces it with the module title once
 * the module list arrives. gotoFragmentPart switches pages through ModulePart.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;

public class ModDetailFragment extends Fragment implements ModDetailListener {
    private static final String ARG_POSITION = "itemPosition";
    private final Logger log = new Logger(this);
    private String mModuleId;

    private String mPageRestoreRequest = null;

    private MainActivityListener mListener;
    private ViewPager mViewPager;

    public ModDetailFragment() {
    }

    /**
     * For example "abc" becomes "abc.0", while "abc.2" is kept as is.
     */
    public static Fragment newInstance(String position) {
        ModDetailFragment fragment = new ModDetailFragment();
        Bundle args = new Bundle();
        if (!position.contains(".")) {
            position += ".0";
        }
        args.putString(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String pos = getArguments().getString(ARG_POSITION);
            if (!pos.contains(".")) {
                mModuleId = pos;
                mPageRestoreRequest = null;
            }else{
                // The string is split only at the first dot, so "abc.2" gives module id "abc" and
                // page "2".
                String[] splitted = pos.split("\\.", 2);
                mModuleId = splitted[0];
                mPageRestoreRequest = splitted[1];
            }
        }
        // A generic title is shown at once and replaced by the module's title when the list
        // arrives, provided that module id is found.
        if(mListener != null) mListener.onTitleTextChange(R.string.courses);
        if(mListener != null) mListener.getKVV(kvv -> kvv.modules()
                .list()
                .recv(modules -> {
                    Modules.Module mod = modules.get(mModuleId);
                    // mListener is rechecked inside the callback because onDetach clears it.
                    if (mListener != null && mod != null) {
                        mListener.onTitleTextChange(mod.title);
                    }
                }, error -> log.e(error)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mod_detail, container, false);
        mViewPager = view.findViewById(R.id.vpPager);
        ModDetailAdapter adapterViewPager = new ModDetailAdapter(getChildFragmentManager(), mModuleId, getContext());
        mViewPager.setAdapter(adapterViewPager);
        // The restore part must parse as an int, and it selects the starting page.
        if (mPageRestoreRequest != null) mViewPager.setCurrentItem(Integer.parseInt(mPageRestoreRequest));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void gotoFragmentPart(int part, int subPart) {
        // Animates to the page ModulePart maps the part to; mViewPager is set only in
        // onCreateView, so the view must exist by then.
        mViewPager.setCurrentItem(ModulePart.getPageByPart(part), true);
    }

    public String getData() {
        // Produces the same form newInstance accepts; for example, module "abc" on page 1 gives
        // "abc.1". It needs the view to have been created.
        return mModuleId + "." + mViewPager.getCurrentItem();
    }
}
