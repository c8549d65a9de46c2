/*
 * Serves the account manager for the app's account type, always starting a new account on the
 * sign-in screen. A token request reuses the stored password: it runs a UserLoginTask and returns
 * null, so the result comes later through the response. A token becomes the result and is stored,
 * a rejection code sends back the sign-in intent, and any other failure is reported as a network
 * error. The sign-in intent carries the response, the account name and the token type to
 * FUAuthenticatorActivity.
 */
package de.zaltevel.fuplanner.services.fulogin;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account authenticator for the type de.zaltevel.fuplanner.fuauth with the token types "KVV" and
 * "Blackboard" (their token JSON). A new account is signed in through FUAuthenticatorActivity; a
 * missing token is fetched again with the stored password, without a screen.
 */
public class FUAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    FUAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // With no account name, the sign-in screen opens with an empty user field.
        return loginScreen(response, null, authTokenType);
    }

    /**
     * Answers later through the response, once the login with the stored password has finished.
     * A rejected password (code 100343) or a missing one answers with the sign-in screen instead.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        final AccountManager accountManager = AccountManager.get(mContext);
        String password = accountManager.getPassword(account);
        // Without a stored password no silent login is possible, so the caller gets the sign-in
        // intent right away.
        if (password == null)
            return loginScreen(response, account.name, authTokenType);

        // Runs off the binder thread, and onPostExecute answers through the response that the
        // caller waits on.
        new UserLoginTask(account.name, password, authTokenType, mContext) {
            @Override
            protected void onPostExecute(String resultText) {
                // A non-null text without the "Error: " prefix counts as the token; storing it
                // lets later requests find it without another login.
                if (resultText != null && !resultText.startsWith("Error: ")) {
                    accountManager.setAuthToken(account, authTokenType, resultText);
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, resultText);
                    response.onResult(result);
                } else if (resultText != null && resultText.contains("100343")) {
                    response.onResult(loginScreen(response, account.name, authTokenType));
                } else {
                    // Every other failure, including a null result, is reported as a network
                    // error.
                    response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR,
                            resultText != null ? resultText : "Invalid auth token type");
                }
            }
        }.execute((Void) null);
        // Null tells the account manager that the answer will come through the response.
        return null;
    }

    private Bundle loginScreen(AccountAuthenticatorResponse response, String accountName, String authTokenType) {
        Intent intent = new Intent(mContext, FUAuthenticatorActivity.class);
        // The activity needs the response to hand the new account and token back to the waiting
        // caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(FUAuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type itself, "KVV" or "Blackboard", serves as its label.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is supported, so every feature check is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }
}
