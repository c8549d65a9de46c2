package de.zaltevel.fuplanner.services.kvv;

import com.android.volley.Response;

import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

import java.util.ArrayList;

/**
 * Volley listener that forwards a document response, together with the captured arguments, to
 * ModulesResources.onDocumentResult.
 */
public final class ModulesResourcesResponseListener implements Response.Listener {
    private final ModulesResources modulesResources;
    private final NetworkErrorCallback errorCallback;
    private final Resource.Document document;
    private final String firstValue;
    private final String secondValue;
    /**
     * Single-element array, so every listener given the same array shares one count.
     */
    private final int[] counter;
    private final NetworkCallback callback;
    private final ArrayList results;

    public ModulesResourcesResponseListener(ModulesResources modulesResources, NetworkErrorCallback errorCallback, Resource.Document document, String firstValue, String secondValue, int[] counter, NetworkCallback callback, ArrayList results) {
        this.modulesResources = modulesResources;
        this.errorCallback = errorCallback;
        this.document = document;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.counter = counter;
        this.callback = callback;
        this.results = results;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object obj) {
        // The response must be a Result; any other type throws ClassCastException.
        this.modulesResources.onDocumentResult(this.errorCallback, this.document, this.firstValue, this.secondValue, this.counter, this.callback, this.results, (Result) obj);
    }
}
