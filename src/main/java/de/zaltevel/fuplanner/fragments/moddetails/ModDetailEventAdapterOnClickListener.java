package de.zaltevel.fuplanner.fragments.moddetails;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import de.zaltevel.fuplanner.services.kvv.types.GroupedEvents;
import de.zaltevel.fuplanner.tools.ui.ItemViewHolder;

/**
 * Click handler for an event row. It holds what the row was bound with and hands it to the
 * adapter's static handler.
 */
public final class ModDetailEventAdapterOnClickListener implements View.OnClickListener {
    private final AlertDialog.Builder builder;
    private final ItemViewHolder holder;
    private final String name;
    private final GroupedEvents.Group group;
    private final Context context;
    private final String title;
    private final String subtitle;
    private final String date;
    private final String time;
    private final String description;
    private final StringBuilder stringBuilder;

    public ModDetailEventAdapterOnClickListener(AlertDialog.Builder builder, ItemViewHolder holder, String name,
                                                GroupedEvents.Group group, Context context, String title,
                                                String subtitle, String date, String time, String description,
                                                StringBuilder stringBuilder) {
        this.builder = builder;
        this.holder = holder;
        this.name = name;
        this.group = group;
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.date = date;
        this.time = time;
        this.description = description;
        this.stringBuilder = stringBuilder;
    }

    /**
     * The values passed are the ones captured at bind time. They are not re-read from the holder
     * when clicked.
     */
    @Override
    public final void onClick(View v)
    {
        ModDetailEventAdapter.showGroupDialog(builder, holder, name, group, context, title, subtitle, date, time, description, stringBuilder, v);
    }
}
