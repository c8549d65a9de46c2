/*
 * Shows news in a RecyclerView without pull-to-refresh. News come from the host's news manager
 * through refresh, which runs in both onAttach and onCreateView, unforced each time. The first run
 * happens before the adapter exists. Its result is applied only if the adapter has been built by
 * the time the result arrives.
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

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.types.NewsList;

public class NewsFragment extends Fragment {
    private Logger log = new Logger(this);

    public static NewsFragment newInstance() {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private NewsAdapter mAdapter;
    private NewsList dates = new NewsList();

    private MainActivityListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
            mListener.onTitleTextChange(R.string.news);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainActivityListener");
        }
        // The view does not exist yet at this point, so the mAdapter check in refresh decides
        // whether this result is used.
        refresh(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_norefresh, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new NewsAdapter();
        // Once mAdapter is set here, the refresh call below can fill the list.
        recyclerView.setAdapter(mAdapter);

        // Refresh content
        refresh(false);

        return view;
    }

    private void refresh(final boolean forceRefresh) {
        // Returns early when not attached, since onDetach clears mListener.
        if (mListener == null) {
            return;
        }
        mListener.getNewsManager().recv(list -> {
            if (mAdapter != null) {
                mAdapter.setNews(list);
            }
        }, error -> {
            // Errors are only logged, and the list keeps whatever it showed before.
            log.e(error);
        }, forceRefresh);
    }
}
