/*
 * Loads one kind of per-module data on demand, caches it on the module and saves the module list
 * when the cache changes. Each request adds two tasks to a shared NewAsyncQueue: the first
 * restores a pending login, the second returns the cached part or downloads it through upgrade,
 * which routes by module type to the subclass's KVV or BB loader. Every completing branch calls
 * mQueue.next() so the following task can start. An unauthorized or forbidden reply refreshes the
 * login and re-enters recv with one retry fewer.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.NewAsyncQueue;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;

abstract class PartModules<T> extends Part<Modules.Module> {
    /**
     * Requests from one instance share this queue, so login restoration and downloads run one
     * after another.
     */
    private final NewAsyncQueue mQueue = new NewAsyncQueue();

    PartModules(Login login, ModulesList list, Context context) {
        super(login, list, context);
    }

    @Override
    protected void recv(Modules.Module module, NetworkCallback<Modules.Module> callback, NetworkErrorCallback eCallback, boolean ignoreCache, int retry) {
        mQueue.add(() -> {
            // Runs before the fetch task, so the download does not start while a login restore is
            // still pending.
            if(mLogin.isLoginPending())
                mLogin.restoreOnlineLogin((status) -> mQueue.next());
            else
                mQueue.next();
        });
        mQueue.add(() -> {
            // A null part means nothing is cached yet; ignoreCache forces a download even when a
            // part exists.
            if (getPart(module) == null || ignoreCache)
                upgrade(module.getModuleType(), module.getID(), (part) -> {
                    // The list is written out only when setPart returns true.
                    if (setPart(module, part))
                        mList.store();

                    callback.onResponse(module);
                    mQueue.next();
                }, (error) -> {
                    // Starting from RETRY_COUNT = 1, a 401 or 403 refreshes the login at retry 1
                    // and again at 0, and at -1 the error goes to eCallback.
                    if (retry >= 0 && (error.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || error.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                        mLogin.refreshLogin((authToken) -> {
                            // Re-entering recv adds two new tasks to the same queue, and next()
                            // then lets the queue move on.
                            recv(module, callback, eCallback, ignoreCache, retry - 1);
                            mQueue.next();
                        }, (error2) -> {
                            eCallback.onError(error2);
                            mQueue.next();
                        }, module.getModuleType() == Modules.TYPE_BB ? Login.LOGOUT_BB : Login.LOGOUT_KVV);
                    } else {
                        eCallback.onError(error);
                        mQueue.next();
                    }
                });
            else {
                callback.onResponse(module);
                mQueue.next();
            }
        });
    }

    static Spanned fromHtml(String msg) {
        // From API level 24 on, the flag-taking fromHtml is used in legacy mode, and older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(msg);
    }

    /**
     * TYPE_BB goes to upgradeBB and TYPE_KVV to upgradeKVV. Any other type calls neither callback.
     */
    protected void upgrade(int type, String id, NetworkCallback<T> callback, NetworkErrorCallback errorCallback) {
        switch (type) {
            case Modules.TYPE_BB:
                upgradeBB(id, callback, errorCallback);
                break;
            case Modules.TYPE_KVV:
                upgradeKVV(id, callback, errorCallback);
                break;
        }
    }

    protected abstract void upgradeKVV(String id, NetworkCallback<T> callback, NetworkErrorCallback errorCallback);
    protected abstract void upgradeBB(String id, NetworkCallback<T> callback, NetworkErrorCallback errorCallback);
    protected abstract T getPart(Modules.Module module);
    protected abstract boolean setPart(Modules.Module module, T part);
}
