/*
 * Bridges a Volley response to ModulesList.onModulesResult. The constructor captures the error
 * callback, the target Modules, the course id, two int-array counters and two callbacks, and
 * onResponse forwards all of them together with the response cast to Result. The cbBB and
 * cbBBPartial callbacks travel alongside their own counters.
 */
package de.zaltevel.fuplanner.services.kvv;

import com.android.volley.Response;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

public final class ModulesListResponseListener implements Response.Listener {
    private final ModulesList modulesList;
    private final NetworkErrorCallback errorCallback;
    private final Modules modules;
    private final String courseId;
    /**
     * An int array rather than an int, so this final field still points at a counter object that
     * onModulesResult and any other holder of the same array can change and see.
     */
    private final int[] numberOfRequests;
    private final NetworkCallback cbBB;
    private final int[] numberOfRequestsPartial;
    private final NetworkCallback cbBBPartial;

    public ModulesListResponseListener(ModulesList modulesList, NetworkErrorCallback errorCallback, Modules modules, String courseId, int[] numberOfRequests, NetworkCallback cbBB, int[] numberOfRequestsPartial, NetworkCallback cbBBPartial) {
        this.modulesList = modulesList;
        this.errorCallback = errorCallback;
        this.modules = modules;
        this.courseId = courseId;
        this.numberOfRequests = numberOfRequests;
        this.cbBB = cbBB;
        this.numberOfRequestsPartial = numberOfRequestsPartial;
        this.cbBBPartial = cbBBPartial;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object obj) {
        // A response that is not a Result throws ClassCastException here, before onModulesResult
        // is reached.
        this.modulesList.onModulesResult(this.errorCallback, this.modules, this.courseId, this.numberOfRequests, this.cbBB, this.numberOfRequestsPartial, this.cbBBPartial, (Result) obj);
    }
}
