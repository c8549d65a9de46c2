/*
 * Bridges a Volley response for one document to ModulesResources.onDocumentResult. It captures the
 * error callback, the document, the course and BB ids, a remaining-requests counter, the final
 * callback and the shared result list, and onResponse forwards them with the response cast to
 * Result.
 */
package de.zaltevel.fuplanner.services.kvv;

import com.android.volley.Response;

import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

import java.util.ArrayList;

public final class ModulesResourcesResponseListener implements Response.Listener {
    private final ModulesResources modulesResources;
    private final NetworkErrorCallback errorCallback;
    private final Resource.Document document;
    private final String courseId;
    private final String bbId;
    /**
     * An int array, so the counter can be changed through this final field and the change is seen
     * by every listener built with the same array.
     */
    private final int[] remain;
    private final NetworkCallback callback;
    /**
     * The list object is kept as given rather than copied, so results added by one document's
     * handler land where sibling requests' handlers add theirs.
     */
    private final ArrayList allResources;

    public ModulesResourcesResponseListener(ModulesResources modulesResources, NetworkErrorCallback errorCallback, Resource.Document document, String courseId, String bbId, int[] remain, NetworkCallback callback, ArrayList allResources) {
        this.modulesResources = modulesResources;
        this.errorCallback = errorCallback;
        this.document = document;
        this.courseId = courseId;
        this.bbId = bbId;
        this.remain = remain;
        this.callback = callback;
        this.allResources = allResources;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object obj) {
        // A non-Result response throws ClassCastException here.
        this.modulesResources.onDocumentResult(this.errorCallback, this.document, this.courseId, this.bbId, this.remain, this.callback, this.allResources, (Result) obj);
    }
}
