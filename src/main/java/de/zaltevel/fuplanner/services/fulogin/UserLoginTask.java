/*
 * Runs one username and password login against either the KVV or the Blackboard service on a
 * background thread and hands the outcome to the authenticator activity that started it.
 * doInBackground starts the asynchronous login, then blocks on a latch until a success or error
 * callback has stored a string result, and returns that string. The result is either a token's
 * JSON form or text beginning with "Error: " followed by an error code. onPostExecute runs
 * afterward on the UI thread and either passes account name, type, token and password to the
 * activity's finishLogin or shows the error on the activity's views.
 */
package de.zaltevel.fuplanner.services.fulogin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.sync.BBLogin;
import de.zaltevel.fuplanner.services.kvv.sync.FULogin;
import de.zaltevel.fuplanner.services.kvv.sync.KVVLogin;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.tools.logging.Logger;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class UserLoginTask extends AsyncTask<Void, Void, String> {
    private Logger log = new Logger(this);

    /**
     * Intent extra key under which the password is handed to finishLogin along with the token.
     */
    static final String PARAM_USER_PASS = "PARAM_USER_PASS";
    private final String mUsername;
    private final String mPassword;
    /**
     * Selects the branch in doInBackground: only "KVV" and "Blackboard" are accepted, and any
     * other value yields a null result.
     */
    private String mTokenType;

    private final KVVLogin mKVVLogin;
    private final BBLogin mBBLogin;

    /**
     * Set only when the given context is the authenticator activity; while it is null,
     * onPostExecute and onCancelled do nothing.
     */
    private FUAuthenticatorActivity mActivity;

    UserLoginTask(String username, String password, String token_type, Context context) {
        mUsername = username;
        mPassword = password;
        mTokenType = token_type;

        // Both login helpers share this one FULogin instance built from the same context.
        FULogin fuLogin = new FULogin(context);
        mKVVLogin = new KVVLogin(context, fuLogin);
        mBBLogin = new BBLogin(context, fuLogin);
        if (context instanceof FUAuthenticatorActivity)
            mActivity = (FUAuthenticatorActivity) context;
    }

    @Override
    protected String doInBackground(Void... params) {

        // The login calls answer through callbacks, so the background thread waits on this
        // one-count latch; each branch below must either count it down or return, or await would
        // never return.
        CountDownLatch latch = new CountDownLatch(1);
        // Written by whichever callback finishes, possibly on another thread, and read only after
        // the latch releases.
        AtomicReference<String> result = new AtomicReference<>();
        NetworkErrorCallback errorCallback = (NetworkError error) -> {
            log.e(error);
            // The "Error: " prefix is what onPostExecute checks to tell failures from tokens;
            // error code 100343, for example, becomes "Error: 100343".
            result.set("Error: " + error.getCode());
            latch.countDown();
        };

        switch (mTokenType) {
            case "KVV":
                // KVV: a successful login is confirmed with testLoginToken before the tested
                // token's JSON becomes the result.
                mKVVLogin.doLogin(mUsername, mPassword,
                        (LoginTokenKVV token) -> {
                            mKVVLogin.testLoginToken(token, token_kvv -> {
                                result.set(token_kvv.toJsonString());
                                latch.countDown();
                            }, errorCallback);
                        }, (NetworkError error) -> {
                            // Login error 100101 is not reported as a failure: a KVV token with
                            // the username and an empty second value is marked not available and
                            // returned, so onPostExecute still finishes the login.
                            if (error.getCode() == 100101) {
                                LoginTokenKVV token = new LoginTokenKVV(mUsername, "");
                                token.setNotAvailable();
                                result.set(token.toJsonString());
                                latch.countDown();
                            } else {
                                errorCallback.onError(error);
                            }
                        });
                break;
            case "Blackboard":
                // Blackboard: the special case sits on the token test rather than on the login, so
                // error 100270 from testLoginToken marks the already obtained token not available
                // and returns it as success.
                mBBLogin.doLogin(mUsername, mPassword,
                        (LoginTokenBB token) -> {
                            mBBLogin.testLoginToken(token, token_bb -> {
                                result.set(token_bb.toJsonString());
                                latch.countDown();
                            }, (NetworkError error) -> {
                                if (error.getCode() == 100270) {
                                    token.setNotAvailable();
                                    result.set(token.toJsonString());
                                    latch.countDown();
                                } else {
                                    errorCallback.onError(error);
                                }
                            });
                        }, errorCallback);
                break;
            default:
                // The error goes through the shared callback, which also counts down the latch,
                // but null is returned, so onPostExecute shows the generic network error rather
                // than this code.
                errorCallback.onError(new NetworkError(104100, 400, "Invalid auth token type"));
                return null;
        }
        try {
            // If the wait is interrupted, result may still be null, which onPostExecute handles
            // like the unknown-type case.
            latch.await(); // wait for callback
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.get();
    }

    @Override
    protected void onPostExecute(final String resultText) {
        // UI updates are skipped when there is no activity or it is going away; isDestroyed is
        // only checked on API 17 and above, where that method exists.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed()) {
            return;
        }
        mActivity.mAuthTask = null;
        mActivity.showProgress(false);

        // Any non-null result without the "Error: " prefix is token JSON and becomes the auth
        // token in the result intent.
        if (resultText != null && !resultText.startsWith("Error: ")) {
            final Intent res = new Intent();
            res.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
            res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "de.zaltevel.fuplanner.fuauth");
            res.putExtra(AccountManager.KEY_AUTHTOKEN, resultText);
            res.putExtra(PARAM_USER_PASS, mPassword);
            mActivity.finishLogin(res);
        } else {
            // An error text containing 100343 anywhere marks the password field; other errors show
            // the text after the 7-character "Error: " prefix, so "Error: 100173" shows "100173".
            if (resultText != null && resultText.contains("100343")) {
                mActivity.mPasswordView.setError(mActivity.getString(R.string.error_incorrect_password));
                mActivity.mPasswordView.requestFocus();
            } else if (resultText != null){
                mActivity.mErrorView.setText(mActivity.getString(R.string.network_error_parameter, resultText.substring(7)));
            } else {
                mActivity.mErrorView.setText(R.string.network_error);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Same activity checks as onPostExecute; on cancel only the activity's task reference and
        // progress indicator are reset.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed()) {
            return;
        }
        mActivity.mAuthTask = null;
        mActivity.showProgress(false);
    }
}
