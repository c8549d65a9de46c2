/*
 * Click listener for one event group that keeps every value the group dialog needs and, on click,
 * passes them with the clicked view to ModDetailEventAdapter.showGroupDialog. All fields are set
 * once in the constructor. The exceptions StringBuilder is kept by reference, so changes its owner
 * makes after construction are still seen when the dialog opens.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import de.zaltevel.fuplanner.services.kvv.types.GroupedEvents;
import de.zaltevel.fuplanner.tools.ui.ItemViewHolder;

public final class ModDetailEventAdapterOnClickListener implements View.OnClickListener {
    private final AlertDialog.Builder builder;
    private final ItemViewHolder item;
    private final String moduleTitle;
    private final GroupedEvents.Group group;
    private final Context context;
    private final String day;
    private final String startHour;
    private final String endHour;
    private final String startDate;
    private final String endDate;
    private final StringBuilder exceptions;

    public ModDetailEventAdapterOnClickListener(AlertDialog.Builder builder, ItemViewHolder item, String moduleTitle,
                                                GroupedEvents.Group group, Context context, String day,
                                                String startHour, String endHour, String startDate, String endDate,
                                                StringBuilder exceptions) {
        this.builder = builder;
        this.item = item;
        this.moduleTitle = moduleTitle;
        this.group = group;
        this.context = context;
        this.day = day;
        this.startHour = startHour;
        this.endHour = endHour;
        this.startDate = startDate;
        this.endDate = endDate;
        this.exceptions = exceptions;
    }

    @Override
    public final void onClick(View v)
    {
        // The clicked view goes last, after the values captured when the listener was created.
        ModDetailEventAdapter.showGroupDialog(builder, item, moduleTitle, group, context, day, startHour, endHour, startDate, endDate, exceptions, v);
    }
}
