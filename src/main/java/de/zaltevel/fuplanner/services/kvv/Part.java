package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

/**
 * A part of the KVV.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Part<T> extends HTTPService {
    /**
     * Starting value of the retry count the public recv overloads pass down. Because PartModules
     * retries while the count is still at least 0, a start of 1 allows up to two login refreshes
     * before an error is reported.
     */
    final static int RETRY_COUNT = 1;
    final ModulesList mList;
    final Login mLogin;

    /**
     * Creates a part service.
     *
     * @param login    the login
     * @param list     the modules list
     * @param context  the context
     */
    Part(Login login, ModulesList list, Context context) {
        super(context);
        mLogin = login;
        mList = list;
    }

    /**
     * Get a module by its id.
     *
     * @param callback  The callback.
     * @param eCallback The callback on errors.
     */
    public void recv(String id, NetworkCallback<T> callback, NetworkErrorCallback eCallback) {
        // Passes ignoreCache = false, so a part that is already stored is reused.
        recv(id, callback, eCallback, false);
    }

    /**
     * Get a module by its id.
     *
     * @param callback The callback.
     * @param eCallback The callback on errors.
     */
    public void recv(String id, NetworkCallback<T> callback, NetworkErrorCallback eCallback, boolean ignoreCache) {
        // Resolves the id through the modules list first. A lookup failure goes straight to
        // eCallback and nothing is fetched.
        mList.find(id, (module) -> recv(module, callback, eCallback, ignoreCache), eCallback);
    }

    /**
     * Get the data of a module.
     *
     * @param callback The callback.
     * @param eCallback The callback on errors.
     */
    public void recv(Modules.Module module, NetworkCallback<T> callback, NetworkErrorCallback eCallback, boolean ignoreCache) {
        recv(module, callback, eCallback, ignoreCache, RETRY_COUNT);
    }

    /**
     * Get the data of a module.
     * @param callback The callback.
     * @param eCallback The callback on errors.
     * @param retry Remaining retries after an authorization error.
     */
    protected abstract void recv(Modules.Module module, NetworkCallback<T> callback, NetworkErrorCallback eCallback, boolean ignoreCache, int retry);
}
