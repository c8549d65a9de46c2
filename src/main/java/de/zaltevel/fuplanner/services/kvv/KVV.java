/*
 * Bound Android service that lazily creates the account login and module objects and fans out
 * their events to any number of registered listeners. Both objects receive the single internal
 * listener mListener, whose event methods forward each call to every listener registered by tag.
 * Callers therefore only need addListener to observe logins, logouts and module changes. Clients
 * reach the service instance through the LocalBinder returned from onBind.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.NetworkResponse;

import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.tools.CustomAccountManager;

import java.util.HashMap;

public class KVV extends Service {
    /**
     * Cache of created objects by key; entries are made on first request and are never removed
     * here.
     */
    private final HashMap<String, Object> addons = new HashMap<>();
    /**
     * Listeners keyed by tag; adding a listener under an existing tag replaces the earlier one.
     */
    private final HashMap<String, KVVListener> mListeners = new HashMap<>();

    private final KVVListener mListener = new KVVListener() {
        // Created on the first getAccountManager call and reused afterward by every caller.
        CustomAccountManager accountManager = null;

        @Override
        public CustomAccountManager getAccountManager() {
            if (accountManager == null) {
                accountManager = new CustomAccountManager(AccountManager.get(getApplicationContext()), () -> null);
            }
            return accountManager;
        }

        @Override
        public void onKVVNetworkResponse(NetworkResponse response) {
            for (KVVListener listener : mListeners.values()) {
                listener.onKVVNetworkResponse(response);
            }
        }

        @Override
        public void onLogin(LoginTokenKVV kvv_token, LoginTokenBB bb_token, boolean fromStorage) {
            for (KVVListener listener : mListeners.values()) {
                listener.onLogin(kvv_token, bb_token, fromStorage);
            }
        }

        @Override
        public void onLogout() {
            for (KVVListener listener : mListeners.values()) {
                listener.onLogout();
            }
        }

        @Override
        public void onModuleListChange() {
            for (KVVListener listener : mListeners.values()) {
                listener.onModuleListChange();
            }
        }

        @Override
        public void onModuleListPartiallyUpdated(de.zaltevel.fuplanner.services.kvv.types.Modules modules) {
            for (KVVListener listener : mListeners.values()) {
                listener.onModuleListPartiallyUpdated(modules);
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    public Login account() {
        // Created once and cached under "account", so later calls return the same Login.
        return (Login) addAndGet("account", () -> new Login(mListener, getApplicationContext()));
    }

    public Modules modules() {
        // The module object needs account(), so calling modules() first also creates the Login if
        // it does not exist yet.
        return (Modules) addAndGet("module", () -> new Modules(account(), mListener, getApplicationContext()));
    }

    public void addListener(String tag, KVVListener listener) {
        mListeners.put(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    public class LocalBinder extends Binder {
        public KVV getService() {
            return KVV.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private interface ModuleCreatorInterface {
        Object create();
    }

    /**
     * Returns the cached object for the key, creating and storing it with the creator when absent;
     * a creator that returns null would be called again on the next request.
     */
    private Object addAndGet(String key, ModuleCreatorInterface creator) {
        Object addon = addons.get(key);
        if (addon == null) {
            addon = creator.create();
            addons.put(key, addon);
        }
        return addon;
    }
}
