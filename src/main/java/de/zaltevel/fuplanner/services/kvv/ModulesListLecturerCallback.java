package de.zaltevel.fuplanner.services.kvv;

import de.zaltevel.fuplanner.tools.network.NetworkCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Callback that forwards a lecturer result, together with the captured arguments, to
 * ModulesListLecturer.onLecturerResult.
 */
public final class ModulesListLecturerCallback implements NetworkCallback {
    private final ModulesListLecturer lecturerList;
    private final String name;
    private final ArrayList items;
    private final NetworkCallback callback;
    private final LinkedHashSet collected;

    public ModulesListLecturerCallback(ModulesListLecturer lecturerList, String name, ArrayList items, NetworkCallback callback, LinkedHashSet collected) {
        this.lecturerList = lecturerList;
        this.name = name;
        this.items = items;
        this.callback = callback;
        this.collected = collected;
    }

    @Override // de.zaltevel.fuplanner.tools.network.NetworkCallback
    public final void onResponse(Object obj) {
        // The response must be a LinkedHashSet; any other type throws ClassCastException.
        this.lecturerList.onLecturerResult(this.name, this.items, this.callback, this.collected, (LinkedHashSet) obj);
    }
}
