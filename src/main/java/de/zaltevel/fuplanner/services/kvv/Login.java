/*
 * Keeps the current pair of KVV and Blackboard login tokens and drives restoring, checking,
 * refreshing and dropping them. Tokens are loaded from the account manager, KVV first and then
 * Blackboard, and are only stored as a complete pair. setToken and logout report changes to the
 * shared listener through handleCallbacks. Concurrent restore and refresh requests are queued in
 * two callback collectors so that one load or refresh runs at a time and waiting callers receive
 * its result. mLoginPending marks a running restore and makes logout refuse meanwhile.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;
import android.util.Pair;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.sync.BBLogin;
import de.zaltevel.fuplanner.services.kvv.sync.FULogin;
import de.zaltevel.fuplanner.services.kvv.sync.KVVLogin;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.tools.CustomAccountManager;
import de.zaltevel.fuplanner.tools.NetworkCallbackCollector;
import de.zaltevel.fuplanner.tools.Preferences;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;

public class Login extends HTTPService {
    /**
     * Status values passed to restore callbacks.
     */
    public static final int RESTORE_STATUS_SUCCESS = 1;
    public static final int RESTORE_STATUS_ERROR = 2;
    public static final int RESTORE_STATUS_INVALID_PASSWORD = 3;

    /**
     * Flags for refreshLogin: LOGOUT_BB and LOGOUT_KVV may be combined with |, while RELOGIN
     * (zero) invalidates neither token first.
     */
    public static final int RELOGIN = 0;
    public static final int LOGOUT_BB = 1;
    public static final int LOGOUT_KVV = 2;

    private LoginTokenKVV mTokenKVV;
    private LoginTokenBB mTokenBB;
    /**
     * True from the start of a restore until its token loads succeed or fail.
     */
    private boolean mLoginPending = false;

    /**
     * Waiting refreshLogin callers; a non-empty collector means a refresh is already running.
     */
    private final NetworkCallbackCollector<Pair<LoginTokenKVV, LoginTokenBB>> mRefreshCallbacks = new NetworkCallbackCollector<>();
    private final NetworkCallbackCollector<Integer> mRestoreCallbacks = new NetworkCallbackCollector<>();

    private final KVVListener mListener;


    Login(KVVListener listener, Context context) {
        super(context);
        mListener = listener;
    }

    /**
     * Restore login status from offline storage.
     */
    public void restoreOnlineLogin(IntegerInterface statusCallback) {
        // Each caller is queued first, so a caller arriving during a running restore is answered
        // by that restore instead of starting another one.
        mRestoreCallbacks.add(new Pair((NetworkCallback<Integer>) statusCallback::run, null));
        if (mLoginPending)
            return;
        mLoginPending = true;

        LoginTokenKVV.load(mListener.getAccountManager(),
                (LoginTokenKVV tokenKVV) ->
                        LoginTokenBB.load(mListener.getAccountManager(), (LoginTokenBB tokenBB) -> {
                            boolean restored = setToken(tokenKVV, tokenBB);
                            mLoginPending = false;
                            // Both tokens present gives success; if either load returned null,
                            // setToken returns false, which is reported as an invalid password.
                            mRestoreCallbacks.responseResponse(restored ? RESTORE_STATUS_SUCCESS : RESTORE_STATUS_INVALID_PASSWORD);
                        }, error -> {
                            mLoginPending = false;
                            mRestoreCallbacks.responseResponse(RESTORE_STATUS_ERROR);
                        }), error -> {
                            mLoginPending = false;
                            mRestoreCallbacks.responseResponse(RESTORE_STATUS_ERROR);
                        });
    }

    /**
     * Loads both stored tokens without keeping them and answers true only when both loads succeed
     * with non-null tokens.
     */
    public void isOfflineStoredAvailable(BooleanInterface callback) {
        LoginTokenKVV.load(mListener.getAccountManager(),
                (LoginTokenKVV tokenKVV) ->
                        LoginTokenBB.load(mListener.getAccountManager(), (LoginTokenBB tokenBB) -> {
                            callback.run(tokenKVV != null && tokenBB != null);
                        }, error -> {
                            callback.run(false);
                        }), error -> {
                    callback.run(false);
                });
    }

    /**
     * Logout immediately
     */
    public boolean logout(boolean deleteStoredLogin) {
        // Refused while a restore runs, since that restore's completion calls setToken and would
        // set the tokens again.
        if (mLoginPending)
            return false;
        // If either token is missing, nothing is cleared and no listener event is sent.
        if (mTokenKVV == null || mTokenBB == null)
            return true;

        if (deleteStoredLogin) {
            // With deleteStoredLogin, the stored session preference is emptied and both tokens are
            // deleted through the account manager.
            Preferences.setString(getContext(), R.string.pref_shib_idp_session, "");
            mTokenKVV.delete(mListener.getAccountManager());
            mTokenBB.delete(mListener.getAccountManager());
        }
        mTokenKVV = null;
        mTokenBB = null;

        // Both tokens are null here, so handleCallbacks fires onLogout; the logout succeeded.
        handleCallbacks(false);
        return true;
    }

    public boolean isLoginPending() {
        return mLoginPending;
    }

    public boolean isLoggedIn() {
        return mTokenKVV != null && mTokenBB != null;
    }

    /**
     * Is in online mode
     * @return true when both tokens (KVV and BB) are available. false otherwise.
     */
    public boolean isInOnlineMode() {
        return isLoggedIn();
    }

    /**
     * Checks the held tokens with the servers; distinct codes 100173 and 100174 report which token
     * is missing.
     */
    void testLoginToken(NetworkCallback<Pair<LoginTokenKVV, LoginTokenBB>> callback, NetworkErrorCallback errorCallback) {
        LoginTokenKVV tokenKVV = mTokenKVV;
        if (tokenKVV == null) {
            errorCallback.onError(new NetworkError(100173, -1, "Not logged in!"));
            return;
        }
        LoginTokenBB tokenBB = mTokenBB;
        if (tokenBB== null) {
            errorCallback.onError(new NetworkError(100174, -1, "Not logged in!"));
            return;
        }
        testLoginToken(tokenKVV, tokenBB, callback, errorCallback);
    }

    /**
     * Tests KVV first and Blackboard only after KVV succeeds; both helpers share one FULogin, and
     * the callback receives the pair of tokens returned by the two tests.
     */
    private void testLoginToken(LoginTokenKVV tokenKVV, LoginTokenBB tokenBB, NetworkCallback<Pair<LoginTokenKVV, LoginTokenBB>> callback, NetworkErrorCallback errorCallback) {
        FULogin fuLogin = new FULogin(getContext());
        KVVLogin kvvLogin = new KVVLogin(getContext(), fuLogin);
        kvvLogin.testLoginToken(tokenKVV, (token_kvv) -> {
            BBLogin blackboard = new BBLogin(getContext(), fuLogin);
            blackboard.testLoginToken(tokenBB, (token_bb) -> callback.onResponse(new Pair<>(token_kvv, token_bb)), errorCallback);
        }, errorCallback);
    }

    public LoginTokenKVV getLoginTokenKVV() {
        return mTokenKVV;
    }

    public LoginTokenBB getLoginTokenBB() {
        return mTokenBB;
    }

    void refreshLogin(NetworkCallback<Pair<LoginTokenKVV, LoginTokenBB>> callback, NetworkErrorCallback errorCallback, int flags) {
        // Only a caller arriving while no refresh is queued starts the runner; later callers are
        // only queued and share its outcome.
        boolean run = mRefreshCallbacks.isEmpty();
        mRefreshCallbacks.add(callback, errorCallback);
        if (!run)
            return;

        refreshLoginRunner(callback, errorCallback, flags);
    }

    /**
     * Handles one flag per pass: each invalidation callback reruns the runner with that bit
     * cleared, so LOGOUT_KVV | LOGOUT_BB (3) invalidates KVV, then Blackboard (flags 1), then
     * reaches RELOGIN (0), which restores and tests the tokens. Any other value throws.
     */
    private void refreshLoginRunner(NetworkCallback<Pair<LoginTokenKVV, LoginTokenBB>> callback, NetworkErrorCallback errorCallback, int flags) {
        CustomAccountManager accountManager = mListener.getAccountManager();

        if ((flags & LOGOUT_KVV) == LOGOUT_KVV) {
            accountManager.doInvalidateToken("de.zaltevel.fuplanner.fuauth", "KVV", (result) -> {
                refreshLoginRunner(callback, errorCallback, flags & ~LOGOUT_KVV);
            });
        } else if ((flags & LOGOUT_BB) == LOGOUT_BB) {
            accountManager.doInvalidateToken("de.zaltevel.fuplanner.fuauth", "Blackboard", (result) -> {
                refreshLoginRunner(callback, errorCallback, flags & ~LOGOUT_BB);
            });
        } else if (flags == RELOGIN) {
            restoreOnlineLogin((int status) -> {
                if (status == Login.RESTORE_STATUS_SUCCESS) {
                    // The other server's session may have ended as well: then both tokens are
                    // fetched again, once (the second pass runs without the caller's callbacks).
                    testLoginToken(mRefreshCallbacks::responseResponse, error -> {
                        // Only HTTP 401 or 403 from the test starts the second pass, and only in a
                        // pass with a non-null callback; other errors go to all waiting callers.
                        if (callback != null && (error.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || error.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN))
                            refreshLoginRunner(null, null, LOGOUT_KVV | LOGOUT_BB);
                        else
                            mRefreshCallbacks.responseError(error);
                    });
                } else if (status == Login.RESTORE_STATUS_INVALID_PASSWORD) {
                    // Calls logout with deletion, which only acts when both tokens are held, then
                    // fails all waiting callers with status 403.
                    logout(true);
                    mRefreshCallbacks.responseError(new NetworkError(100180, 403, "Re-login failed (password)!"));
                } else {
                    mRefreshCallbacks.responseError(new NetworkError(100181, 403, "Re-login failed (error)!"));
                }
            });
        } else {
            throw new IllegalArgumentException("Invalid flag in refreshLoginRunner: " + flags);
        }
    }

    // Some helpers
    private boolean handleCallbacks(boolean fromStorage) {
        if (mTokenKVV == null && mTokenBB == null) {
            mListener.onLogout();
            return false;
        } else {
            mListener.onLogin(mTokenKVV, mTokenBB, fromStorage);
        }
        return true;
    }
    /**
     * Stores a complete pair only. fromStorage is true when a KVV token was already held, and then
     * no event is sent; for a first pair handleCallbacks sends onLogin with fromStorage false and
     * returns true.
     */
    private boolean setToken(LoginTokenKVV tokenKVV, LoginTokenBB tokenBB) {
        if (tokenKVV != null && tokenBB != null) {
            boolean fromStorage = mTokenKVV != null;
            this.mTokenKVV = tokenKVV;
            this.mTokenBB = tokenBB;
            return fromStorage || handleCallbacks(fromStorage);
        }
        return false;
    }

    public interface IntegerInterface {
        void run(int status);
    }

    public interface BooleanInterface {
        void run(boolean isOfflineStored);
    }
}
