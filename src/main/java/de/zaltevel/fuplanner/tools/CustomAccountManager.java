/*
 * Wraps Android's AccountManager to fetch and invalidate auth tokens and to query or remove
 * accounts of a given account type. Most methods act on the first account of the type by reading
 * index 0 directly, so they need at least one such account; hasAccounts or getAccountByType can
 * check this beforehand. The asynchronous methods report through the small callback interfaces
 * declared here, while the Sync methods block the calling thread. When the supplier returns an
 * Activity, token requests go through getAuthTokenByFeatures so that the system can show account
 * UI.
 */
package de.zaltevel.fuplanner.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import de.zaltevel.fuplanner.services.kvv.Login;

import java.io.IOException;

public class CustomAccountManager {
    
    private final AccountManager mAccountManager;
    /**
     * Supplies the current Activity on demand; a null result switches getTokenByType to the path
     * that needs no UI.
     */
    private final ActivityInterface mActivityInterface;

    @FunctionalInterface
    public interface ActivityInterface {
        Activity get();
    }
    
    public CustomAccountManager(AccountManager accountManager, ActivityInterface activityInterface) {
        this.mAccountManager = accountManager;
        this.mActivityInterface = activityInterface;
    }

    /**
     * Fetches the current token only to pass it to invalidateAuthToken, which drops it from the
     * cache so that the next request obtains a fresh one; because it blocks, it must not run on
     * the main thread.
     */
    @SuppressWarnings("unused")
    public void doInvalidateTokenSync(String type, String authTokenType) {
        Account account = mAccountManager.getAccountsByType(type)[0];
        try {
            String token = mAccountManager.blockingGetAuthToken(account, authTokenType, true);
            mAccountManager.invalidateAuthToken(type, token);
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous form of the invalidation; booleanInterface, which may be null, receives true
     * after the token is invalidated and false if fetching it failed.
     */
    public void doInvalidateToken(String type, String authTokenType, Login.BooleanInterface booleanInterface) {
        Account account = mAccountManager.getAccountsByType(type)[0];
        // With notifyAuthFailure set to true, the system may post a notification if the user has
        // to enter credentials again.
        mAccountManager.getAuthToken(account, authTokenType, null, true, future -> {
            try {
                Bundle bundle = future.getResult();
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                mAccountManager.invalidateAuthToken(type, token);
                if(booleanInterface != null) booleanInterface.run(true);
                return;
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            }
            if(booleanInterface != null) booleanInterface.run(false);
        }, null);
    }
    
    /**
     * Removes every account of the type without waiting for the results: API 22 and above use the
     * four-argument overload, and older versions use the three-argument one.
     */
    public void deleteAccount(String type) {
        Account[] accounts = mAccountManager.getAccountsByType(type);
        for (Account account : accounts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                mAccountManager.removeAccount(account, null, null, null);
            else
                mAccountManager.removeAccount(account, null, null);
        }
    }
    
    public void getTokenByType(String type, String authTokenType, StringInterface stringInterface, ExceptionInterface exceptionInterface) {
        Activity activity = mActivityInterface.get();
        AccountManagerCallback<Bundle> callback = future -> {
            try {
                Bundle bundle = future.getResult();
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (stringInterface != null) stringInterface.run(token);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                // Cancellation, I/O and authenticator failures are logged and forwarded to
                // exceptionInterface when one is given.
                e.printStackTrace();
                if(exceptionInterface != null) exceptionInterface.run(e);
            }
        };
        if (activity != null) {
            // With an Activity, the system may show an account picker or a login screen; both
            // paths deliver the result to the same callback.
            mAccountManager.getAuthTokenByFeatures(type, authTokenType, null, mActivityInterface.get(), null, null, callback, null);
        }else {
            // Without an Activity there is no UI for choosing an account, so the first account of
            // the type is used.
            Account account = mAccountManager.getAccountsByType(type)[0];
            mAccountManager.getAuthToken(account, authTokenType, null, true, callback, null);
        }
    }
    public interface StringInterface {
        void run(String token);
    }
    @SuppressWarnings("unused")
    public interface ExceptionInterface {
        void run(Exception e);
    }


    
    /**
     * Blocking lookup that returns null if fetching the token fails, and must not be called on the
     * main thread.
     */
    @SuppressWarnings("unused")
    public String getTokenByTypeSync(String type, String authTokenType) {
        Account account = mAccountManager.getAccountsByType(type)[0];
        try {
            return mAccountManager.blockingGetAuthToken(account, authTokenType, true);
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public boolean hasAccounts(String type) {
        return mAccountManager.getAccountsByType(type).length != 0;
    }
    
    /**
     * Returns null instead of throwing when no account of the type exists.
     */
    public Account getAccountByType(String type){
        Account[] accounts = mAccountManager.getAccountsByType(type);
        if(accounts.length > 0){
            return accounts[0];
        }else{
            return null;
        }
    }
    
}
