/*
 * Hands an asynchronous lecturer lookup result back to ModulesListLecturer.onLecturerResult,
 * together with the course id, user ids, downstream callback and lecturer set captured at
 * construction, so the result can be joined with the request it belongs to.
 */
package de.zaltevel.fuplanner.services.kvv;

import de.zaltevel.fuplanner.tools.network.NetworkCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class ModulesListLecturerCallback implements NetworkCallback {
    private final ModulesListLecturer lecturerList;
    private final String courseId;
    private final ArrayList userIds;
    private final NetworkCallback callback;
    private final LinkedHashSet lecturers;

    public ModulesListLecturerCallback(ModulesListLecturer lecturerList, String courseId, ArrayList userIds, NetworkCallback callback, LinkedHashSet lecturers) {
        this.lecturerList = lecturerList;
        this.courseId = courseId;
        this.userIds = userIds;
        this.callback = callback;
        this.lecturers = lecturers;
    }

    @Override // de.zaltevel.fuplanner.tools.network.NetworkCallback
    public final void onResponse(Object obj) {
        // The response is cast to LinkedHashSet, so any other response type throws
        // ClassCastException before onLecturerResult runs.
        this.lecturerList.onLecturerResult(this.courseId, this.userIds, this.callback, this.lecturers, (LinkedHashSet) obj);
    }
}
