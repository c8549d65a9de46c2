package de.zaltevel.fuplanner.services.kvv;

import com.android.volley.Response;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

/**
 * Volley listener that forwards the response, together with the arguments captured here, to
 * ModulesList.onModulesResult.
 */
public final class ModulesListResponseListener implements Response.Listener {
    private final ModulesList modulesList;
    private final NetworkErrorCallback errorCallback;
    private final Modules modules;
    private final String name;
    /**
     * The counters are single-element arrays, so every listener built with the same array reads
     * and changes one shared count.
     */
    private final int[] firstCounter;
    private final NetworkCallback firstCallback;
    private final int[] secondCounter;
    private final NetworkCallback secondCallback;

    public ModulesListResponseListener(ModulesList modulesList, NetworkErrorCallback errorCallback, Modules modules, String name, int[] firstCounter, NetworkCallback firstCallback, int[] secondCounter, NetworkCallback secondCallback) {
        this.modulesList = modulesList;
        this.errorCallback = errorCallback;
        this.modules = modules;
        this.name = name;
        this.firstCounter = firstCounter;
        this.firstCallback = firstCallback;
        this.secondCounter = secondCounter;
        this.secondCallback = secondCallback;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object obj) {
        // The response must be a Result; any other type throws ClassCastException.
        this.modulesList.onModulesResult(this.errorCallback, this.modules, this.name, this.firstCounter, this.firstCallback, this.secondCounter, this.secondCallback, (Result) obj);
    }
}
