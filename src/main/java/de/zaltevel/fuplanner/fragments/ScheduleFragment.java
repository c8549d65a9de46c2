/*
 * Shows the events of the latest semester's modules in a week view and keeps the screen title in
 * step with the visible days. invalidate asks the host for the KVV service, stores the module list
 * in mModules, then loads the events of each latest-semester module and redraws the view once all
 * have reported. The week view pulls its data through onMonthChange, which turns the events stored
 * on mModules into WeekViewEvents. Scrolling and double taps rewrite the title with the visible
 * date range, and a click on an event looks up its module and shows a details dialog.
 */
package de.zaltevel.fuplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.ModulesEvents;
import de.zaltevel.fuplanner.services.kvv.ModulesList;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Semester;
import de.zaltevel.fuplanner.tools.MainActivityListener;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.ui.weekview.MonthLoader;
import de.zaltevel.fuplanner.tools.ui.weekview.WeekView;
import de.zaltevel.fuplanner.tools.ui.weekview.WeekViewEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ScheduleFragment extends Fragment implements MonthLoader.MonthChangeListener, WeekView.ScrollListener, WeekView.DoubleTapLeftRightListener, WeekView.EventClickListener {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, invalidate and onEventClick
     * return without doing anything.
     */
    private MainActivityListener mListener;
    private WeekView mWeekView;
    private final Logger log = new Logger(this);

    /**
     * Stays null until the first module list arrives, so onMonthChange returns an empty list
     * before then.
     */
    private Modules mModules = null;

    public static ScheduleFragment newInstance() {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ScheduleFragment() {
    }

    /**
     * Chains two loads: the module list first, then one event load per latest-semester module.
     * forceReload is passed to every one of these loads.
     */
    public void invalidate(boolean forceReload) {
        if (mListener == null)
            return;
        mListener.getKVV((kvv) -> {
                    ModulesList modulesList = kvv.modules().list();
                    modulesList.recv((modules) -> {
                                mModules = modules;
                                // A one-element array so the lambdas below can increment the
                                // counter. Only the success callback counts; a failed load is
                                // logged by log::e and never counted.
                                int[] moduleLoaded = {0};
                                ArrayList<Modules.Module> latestModules = new ArrayList<>();
                                // The iterator is copied into a list first so its size is known
                                // before any event load can finish and be compared against it.
                                // With no latest-semester modules, no event load starts and no
                                // redraw happens here.
                                Iterator<Modules.Module> iterator = mModules.latestSemesterIterator();
                                while(iterator.hasNext())
                                    latestModules.add(iterator.next());
                                for(Modules.Module mod : latestModules) {
                                    ModulesEvents modulesEvents = kvv.modules().events();
                                    modulesEvents.recv(mod, (loadedMod) -> {
                                        moduleLoaded[0]++;
                                        // The week view is redrawn once the finished-load count
                                        // reaches the number of latest-semester modules. mWeekView
                                        // is only set in onCreateView, so loads that finish before
                                        // then skip the redraw.
                                        if(moduleLoaded[0] >= latestModules.size() && mWeekView != null) {
                                            mWeekView.invalidate();
                                            mWeekView.notifyDatasetChanged();
                                        }
                                    }, log::e, forceReload);
                                }
                            }, log::e, forceReload);
                });
    }

    /**
     * Registers this fragment for month data, scrolling, double taps and clicks, then starts a
     * load without forcing it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        // Get a reference for the week view in the layout.
        mWeekView = view.findViewById(R.id.weekView);
        mWeekView.setMonthChangeListener(this);
        mWeekView.setScrollListener(this);
        mWeekView.setDoubleTapLeftRightListener(this);
        mWeekView.setOnEventClickListener(this);
        // Runs after mWeekView is assigned, so event loads that finish from here on can redraw the
        // view.
        invalidate(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivityListener) {
            mListener = (MainActivityListener) context;
            mListener.onTitleTextChange(R.string.schedule);
        } else {
            throw new RuntimeException(context.toString() + " must implement MainActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        List<WeekViewEvent> events = new ArrayList<>();
        if (mModules != null) {
            Semester latestSemester = mModules.getLatestSemester();

            for (Modules.Module mod : mModules) {
                // A TYPE_BB module is skipped only if it has a semester other than the latest one.
                // TYPE_BB modules without a semester, and all other types, are always shown.
                if (mod.getModuleType() == Modules.TYPE_BB && mod.semester != null)
                    if (!mod.semester.equals(latestSemester))
                        continue;
                // Modules whose events have not been loaded yet add nothing.
                if (mod.events == null)
                    continue;
                Iterator<de.zaltevel.fuplanner.services.kvv.types.Event> it = mod.events.getEventsOfMonth(newYear, newMonth);

                while (it.hasNext())
                {
                    de.zaltevel.fuplanner.services.kvv.types.Event eve = it.next();
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTimeInMillis(eve.getEndDate());
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTimeInMillis(eve.getStartDate());
                    // The identifier has the form "moduleId/eventId", for example "123/45".
                    // onEventClick splits it at the first "/" to get "123" back.
                    WeekViewEvent event = new WeekViewEvent(eve.getModuleId() + "/" + eve.getId(), eve.getTitle(), eve.getLocation(), startTime, endTime);
                    event.setColor(eve.getColor());
                    events.add(event);
                }
            }
        }
        return events;
    }

    @Override
    public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
        Calendar lastVisible = (Calendar)newFirstVisibleDay.clone();
        // Moves forward by whole hours rather than days. For example, 7 visible days add 144 hours
        // to the first visible day.
        lastVisible.add(Calendar.HOUR, (mWeekView.getNumberOfVisibleDays() - 1) * 24);
        mListener.onTitleTextChange(getResources().getString(R.string.date_scale,
                UtilsDate.getModifiedDate(newFirstVisibleDay.getTimeInMillis()),
                UtilsDate.getModifiedDate(lastVisible.getTimeInMillis())));
    }

    public void goToToday() {
        mWeekView.goToToday();
    }

    @Override
    public void onDoubleTapLeftRightListener(boolean right) {
        Calendar myCal = mWeekView.getFirstVisibleDay();
        if (right) {
            myCal.add(Calendar.DATE, 1);
            while (myCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                myCal.add(Calendar.DATE, 1);
            }
        } else {
            myCal.add(Calendar.DATE, -1);
            while (myCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                myCal.add(Calendar.DATE, -1);
            }
        }

        mWeekView.goToDate(myCal);
        // Updates the title right away for the new position. The second argument is not read by
        // onFirstVisibleDayChanged.
        onFirstVisibleDayChanged(myCal, mWeekView.getLastVisibleDay());
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        String moduleId = event.getIdentifier().split("/")[0];

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if(mListener == null)
            return;
        mListener.getKVV((kvv) -> {
            ModulesList modulesList = kvv.modules().list();

            modulesList.find(moduleId, (mod) -> {
                String modName = mod.title;
                builder.setTitle(event.getName())
                        .setMessage(getResources().getString(R.string.module_name, modName) +
                                "\n" + getResources().getString(R.string.location_name, event.getLocation()) +
                                "\n" + getResources().getString(R.string.date_scale,
                                UtilsDate.getModifiedTime(getContext(), event.getStartTime().getTimeInMillis()),
                                UtilsDate.getModifiedTime(getContext(), event.getEndTime().getTimeInMillis()+1)))
                        .setCancelable(true)
                        .setNeutralButton(R.string.close, (dialog, id) -> dialog.cancel());
                builder.create().show();
            }, log::e);

        });
    }
}
