/*
 * Callback interface for login and module events: only getAccountManager must be implemented, and
 * every event method defaults to doing nothing, so implementers override just the events they
 * need.
 */
package de.zaltevel.fuplanner.services.kvv;

import com.android.volley.NetworkResponse;

import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.tools.CustomAccountManager;

public interface KVVListener {
    CustomAccountManager getAccountManager();

    default void onKVVNetworkResponse(NetworkResponse response) {}
    default void onLogin(LoginTokenKVV kvv_token, LoginTokenBB bb_token, boolean fromStorage) {}
    default void onLogout() {}
    default void onModuleListChange() {}
    default void onModuleListPartiallyUpdated(de.zaltevel.fuplanner.services.kvv.types.Modules modules) {}
}
