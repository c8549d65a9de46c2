/*
 * Turns one module's events into a flat list of rows grouped into sections by event type, and
 * binds those rows to views. Lecture and small-group events are collected into GroupedEvents, so a
 * regular series can appear as a single summary row. Exams, deadlines and any other types list
 * every event separately. setModule fills mPositionalData with (view type, payload) pairs, which
 * getItemViewType, onCreateViewHolder, onBindViewHolder and getItemCount all read by position.
 * Binding formats dates with UtilsDate and sets a click listener on each event row that opens an
 * AlertDialog with the row's details.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Event;
import de.zaltevel.fuplanner.services.kvv.types.EventList;
import de.zaltevel.fuplanner.services.kvv.types.GroupedEvents;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.ui.CustomViewHolder;
import de.zaltevel.fuplanner.tools.ui.ItemViewHolder;
import de.zaltevel.fuplanner.tools.ui.StringViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class ModDetailEventAdapter extends RecyclerView.Adapter<CustomViewHolder> {

    /**
     * These strings are compared for exact equality with Event.getType(), and any type not listed
     * here lands in the Other section.
     */
    private static final String VALUE_LECTURE = "Class section - Lecture";
    private static final String VALUE_TUTORIAL = "Class section - Small Group";
    private static final String VALUE_EXAM = "Exam";
    private static final String VALUE_DEADLINE = "Deadline";
    private static final String VALUE_OTHER = "Other";
    /**
     * Section order follows the order of these arrays, because the maps filled from them in
     * setModule are LinkedHashMaps and keep insertion order.
     */
    private static final String[] VALUES_GROUPED = { VALUE_LECTURE, VALUE_TUTORIAL };
    private static final String[] VALUES_UNGROUPED = { VALUE_EXAM, VALUE_DEADLINE };
    /**
     * View-type codes, stored as the first element of each positional pair and returned unchanged
     * from getItemViewType.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_GROUPED = 1;
    private static final int TYPE_UNGROUPED = 2;
    private static final int TYPE_HEADER = 3;

    /**
     * Stays null until setModule is called, and onBindViewHolder binds nothing while it is null.
     */
    private Modules.Module mModule = null;
    /**
     * Holds one entry per visible row: a view type plus a payload, which is the section key string
     * for headers, a GroupedEvents.Group for grouped rows, an Event for ungrouped rows, and null
     * for the placeholder.
     */
    private final ArrayList<Pair<Integer, Object>> mPositionalData = new ArrayList<>();

    /**
     * The module must not be null, because the rebuild reads mModule.events through
     * getEventsCount.
     */
    public void setModule(Modules.Module module) {
        mModule = module;
        setModule();
    }

    private void setModule() {
        // Every known key is seeded first, so sections come out as lecture, small group, exam,
        // deadline, other no matter what order the events arrive in.
        Map<String, GroupedEvents> grouped = new LinkedHashMap<>();
        Map<String, EventList> ungrouped = new LinkedHashMap<>();

        for (String v : VALUES_GROUPED) grouped.put(v, new GroupedEvents());
        for (String v : VALUES_UNGROUPED) ungrouped.put(v, new EventList());
        ungrouped.put(VALUE_OTHER, new EventList());

        for (int i = 0; i < getEventsCount(); i++) {
            Event event = mModule.events.get(i);
            String type = event.getType();

            // An event whose type is a grouped key joins its GroupedEvents. Otherwise it joins its
            // own ungrouped list, falling back to Other for unknown types; a null type also ends
            // up in Other, because LinkedHashMap.get(null) returns null here.
            GroupedEvents groupedEvents = grouped.get(type);
            if (groupedEvents != null) {
                groupedEvents.add(event);
            } else {
                EventList ungroupedEvents = ungrouped.get(type);
                if (ungroupedEvents == null) {
                    ungroupedEvents = ungrouped.get(VALUE_OTHER);
                }
                ungroupedEvents.add(event);
            }
        }

        // Rows are rebuilt from scratch on each call, so a second setModule fully replaces the
        // first.
        mPositionalData.clear();

        for (Map.Entry<String, GroupedEvents> groupedEventGroups : grouped.entrySet()) {
            // A grouped section with no groups gets no header at all.
            if (groupedEventGroups.getValue().getGroups().size() > 0) {
                mPositionalData.add(new Pair<>(TYPE_HEADER, groupedEventGroups.getKey()));

                ArrayList<GroupedEvents.Group> manyInstances = new ArrayList<>();
                for (GroupedEvents.Group group : groupedEventGroups.getValue().getGroups()) {
                    // A group becomes one summary row only if it has at least 3 events and at most
                    // 3 skipped dates. For example, 12 meetings with 2 skipped dates give one row,
                    // while a group of 2 events, or one with 4 skipped dates, is expanded.
                    if (group.getSkippedDates().size() <= 3 && group.size() >= 3) {
                        mPositionalData.add(new Pair<>(TYPE_GROUPED, group));
                    } else {
                        manyInstances.add(group);
                    }
                }

                // Expanded groups go after all summary rows of the same section, with each event
                // as its own ungrouped row, in group order.
                for (GroupedEvents.Group l : manyInstances) {
                    for (Event e : l) {
                        mPositionalData.add(new Pair<>(TYPE_UNGROUPED, e));
                    }
                }
            }
        }

        // Ungrouped sections follow all grouped ones, and an empty list gets no header.
        for (Map.Entry<String, EventList> ungroupedEvents : ungrouped.entrySet()) {
            if (ungroupedEvents.getValue().size() > 0) {
                mPositionalData.add(new Pair<>(TYPE_HEADER, ungroupedEvents.getKey()));
                for (Event e : ungroupedEvents.getValue()) {
                    mPositionalData.add(new Pair<>(TYPE_UNGROUPED, e));
                }
            }
        }

        // With no rows at all, a single placeholder row makes the list show the no-items layout
        // instead of staying blank.
        if (mPositionalData.size() == 0) {
            mPositionalData.add(new Pair<Integer, Object>(TYPE_NONE, null));
        }

        // A full refresh is used because the whole row list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Grouped and ungrouped rows share the item layout, headers use the caption layout, and
        // any other type, in practice TYPE_NONE, gets the no-items layout.
        switch (viewType) {
            case TYPE_GROUPED:
            case TYPE_UNGROUPED: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_all_items, parent, false);
                return new ItemViewHolder(view);
            }
            case TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_all_caption, parent, false);
                return new StringViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_all_no_items, parent, false);
                return new CustomViewHolder(view);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mPositionalData.get(position).first;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {
        if (mModule == null || position > mPositionalData.size()) return;
        final Pair<Integer, Object> positionalData = mPositionalData.get(position);
        Resources resources = holder.mView.getResources();
        final Context context = holder.mView.getContext();

        switch (positionalData.first) {
            case TYPE_NONE: {
                // No events, nothing to bind
                return;
            }
            case TYPE_GROUPED: {
                ItemViewHolder item = (ItemViewHolder) holder;
                final GroupedEvents.Group group = (GroupedEvents.Group) positionalData.second;
                // The group's start time is added to its first and last dates, and the duration is
                // added on top for the end, so one row spans from the first occurrence's start to
                // the last occurrence's end.
                final long startTime = group.getFirstDate() + group.getStartTime();
                final long endTime = group.getLastDate() + group.getStartTime() + group.getDuration();
                final String startDate = UtilsDate.getModifiedDate(startTime);
                final String endDate = UtilsDate.getModifiedDate(endTime);
                // The weekday text in the title is formatted from the first occurrence with
                // pattern "E".
                String day = UtilsDate.getModifiedDate(context, startTime, "E");
                String startHour = UtilsDate.getModifiedTime(context, startTime);
                String endHour = UtilsDate.getModifiedTime(context, endTime + 1);

                // Skipped dates are joined as "d1, d2, …". The builder stays null when there are
                // none, and both the subtitle and the dialog then show nothing for exceptions.
                StringBuilder exceptionList = null;
                for (long t : group.getSkippedDates()) {
                    if (exceptionList == null) {
                        exceptionList = new StringBuilder(UtilsDate.getModifiedDate(t));
                    } else {
                        exceptionList.append(", ").append(UtilsDate.getModifiedDate(t));
                    }
                }
                // Copied to a final variable, the one the click listener is given.
                final StringBuilder exceptions = exceptionList;

                String title = context.getString(R.string.event_scale, day, startHour, endHour);
                // The group title is appended in parentheses only when it is non-empty and differs
                // from the module title, so a series named like the module shows just its
                // schedule.
                if (!TextUtils.isEmpty(group.getTitle()) && !group.getTitle().equals(mModule.title)) {
                    title += " (" + group.getTitle() + ")";
                }

                item.mTitle.setText(title);
                item.mSubLeft.setText(context.getString(R.string.date_scale, startDate, endDate));
                item.mSubRight.setText(exceptions != null ? context.getString(R.string.except_list, exceptions.toString()) : "");

                final String moduleTitle = mModule.title;
                // A new builder and listener are made on every bind, so a recycled holder's click
                // always shows the row it is currently bound to.
                final AlertDialog.Builder builder = new AlertDialog.Builder(item.mView.getContext());
                item.mView.setOnClickListener(new ModDetailEventAdapterOnClickListener(builder, item, moduleTitle, group, context, day, startHour, endHour, startDate, endDate, exceptions));
                break;
            }
            case TYPE_UNGROUPED: {
                ItemViewHolder item = (ItemViewHolder) holder;
                final Event event = (Event) positionalData.second;
                // The start shows only a time when UtilsDate.dateEquals says it falls on today,
                // and otherwise a date and time. The end shows only a time when it is on the same
                // date as the start. For example, an exam today from 10:00 to 12:00 shows times
                // only.
                String startDate = UtilsDate.dateEquals(event.getStartDate(), System.currentTimeMillis()) ? UtilsDate.getModifiedTime(context, event.getStartDate()) : UtilsDate.getModifiedDateTime(context, event.getStartDate());
                String endDate = UtilsDate.dateEquals(event.getStartDate(), event.getEndDate()) ? UtilsDate.getModifiedTime(context, event.getEndDate() + 1) : UtilsDate.getModifiedDateTime(context, event.getEndDate() + 1);
                final String dateRange = context.getString(R.string.date_scale, startDate, endDate);

                item.mTitle.setText(event.getTitle());
                item.mSubLeft.setText(dateRange);
                item.mSubRight.setText(event.getLocation());

                final String moduleTitle = mModule.title;
                final AlertDialog.Builder builder = new AlertDialog.Builder(item.mView.getContext());
                // The dialog is titled with the module title and repeats the module name, the
                // location and the same date range as the row.
                item.mView.setOnClickListener(v -> {
                    builder.setTitle(moduleTitle)
                            .setMessage(
                                    item.mView.getResources().getString(R.string.module_name, moduleTitle) + "\n" +
                                            item.mView.getResources().getString(R.string.location_name, event.getLocation()) + "\n" +
                                            dateRange
                            )
                            .setCancelable(true)
                            .setNeutralButton(R.string.close, (dialog, id) -> dialog.cancel());
                    builder.create().show();
                });
                break;
            }
            case TYPE_HEADER: {
                StringViewHolder header = (StringViewHolder) holder;
                // Maps the stored section key to a localized caption. setModule only ever stores
                // the five known keys, and any other value would leave the caption empty.
                String str = "";
                if (VALUE_LECTURE.equals(positionalData.second)) {
                    str = resources.getString(R.string.lecture);
                } else if (VALUE_TUTORIAL.equals(positionalData.second)) {
                    str = resources.getString(R.string.tutorial);
                } else if (VALUE_EXAM.equals(positionalData.second)) {
                    str = resources.getString(R.string.exam);
                } else if (VALUE_DEADLINE.equals(positionalData.second)) {
                    str = resources.getString(R.string.deadline);
                } else if (VALUE_OTHER.equals(positionalData.second)) {
                    str = resources.getString(R.string.others);
                }
                header.mCaption.setText(str);
                break;
            }
        }
    }

    /**
     * Shows the dialog of a grouped row, with the values the row was bound with.
     */
    static void showGroupDialog(AlertDialog.Builder builder, ItemViewHolder item, String moduleTitle, GroupedEvents.Group group, Context context, String day, String startHour, String endHour, String startDate, String endDate, StringBuilder exceptions, View v) {
        // The message repeats the row's weekday and hours, its date range and the group location,
        // and its last line is empty when there are no skipped dates.
        builder.setTitle(R.string.events)
                .setMessage(
                        item.mView.getResources().getString(R.string.module_name, moduleTitle) + "\n" +
                                item.mView.getResources().getString(R.string.location_name, group.getLocation()) + "\n" +
                                context.getString(R.string.event_scale, day, startHour, endHour) + "\n" +
                                context.getString(R.string.date_scale, startDate, endDate) + "\n" +
                                (exceptions != null ? context.getString(R.string.except_list, exceptions.toString()) : "")
                )
                .setCancelable(true)
                .setNeutralButton(R.string.close, (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // Zero before setModule; after it, at least one, counting the placeholder.
        return mPositionalData.size();
    }

    private int getEventsCount() {
        // A null event list counts as empty, which produces the placeholder row.
        return mModule.events != null ? mModule.events.size() : 0;
    }
}
