package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

/**
 * The modules addon of the KVV service. It holds one module list and one instance of each module
 * part, so every caller shares their queues and stored data.
 */
public class Modules {
    private final ModulesList mList;
    private final ModulesEvents mEvents;
    private final ModulesResources mResources;
    private final ModulesDetails mDetails;

    Modules(Login login, KVVListener listener, Context context) {
        mList = new ModulesList(login, listener, context);
        mEvents = new ModulesEvents(login, mList, context);
        mResources = new ModulesResources(login, mList, context);
        // The detail tabs read all five parts, so the details load every one of them.
        mDetails = new ModulesDetails(login, mList, context, new PartModules[]{
                new ModulesAnnouncements(login, mList, context),
                new ModulesAssignments(login, mList, context),
                mEvents,
                new ModulesGradebook(login, mList, context),
                mResources
        });
    }

    public ModulesList list() {
        return mList;
    }

    public ModulesDetails details() {
        return mDetails;
    }

    public ModulesEvents events() {
        return mEvents;
    }

    public ModulesResources resources() {
        return mResources;
    }
}
