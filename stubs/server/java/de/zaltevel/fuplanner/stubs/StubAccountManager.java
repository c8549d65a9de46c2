/*
 * Sends requests for the app's account type to the app's own authenticator on a separate thread
 * and hands the app futures that behave like Android's, except where noted below.
 */
package de.zaltevel.fuplanner.stubs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import de.zaltevel.fuplanner.services.fulogin.FUAuthenticatorService;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's account manager service (the host's part in STANDINS.md). Robolectric's
 * AccountManager keeps accounts and tokens but never asks an app's authenticator. For the app's
 * account type this shadow does what Android does: addAccount, getAuthToken without a cached token
 * and getAuthTokenByFeatures go to the authenticator that FUAuthenticatorService hands out, on a
 * thread of their own as a binder call would; a token it returns is cached, and an intent it
 * returns is started when an Activity is given. Registered for the app's tests by the
 * robolectric.properties beside the stand-in data.
 */
@Implements(AccountManager.class)
public class StubAccountManager extends ShadowAccountManager {
    private static Application sApplication;
    private static IBinder sAuthenticator;

    private interface Request {
        void send(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    /** The authenticator service, created once per application as Android would bind it. */
    private static synchronized IAccountAuthenticator authenticator() {
        Application application = RuntimeEnvironment.getApplication();
        if (sApplication != application) {
            sApplication = application;
            // the account manager's own permission for calling an authenticator; here the caller is the app
            shadowOf(application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            sAuthenticator = Robolectric.buildService(FUAuthenticatorService.class).create().get()
                    .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        }
        return IAccountAuthenticator.Stub.asInterface(sAuthenticator);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!StubHost.ACCOUNT_TYPE.equals(accountType))
            return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
        return new Call(activity, null, authTokenType, callback, handler).start((a, r) ->
                a.addAccount(r, accountType, authTokenType, requiredFeatures, options != null ? options : new Bundle()));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!StubHost.ACCOUNT_TYPE.equals(account.type) || peekAuthToken(account, authTokenType) != null)
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        return new Call(activity, account, authTokenType, callback, handler).start((a, r) ->
                a.getAuthToken(r, account, authTokenType, options != null ? options : new Bundle()));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, boolean notifyAuthFailure,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!StubHost.ACCOUNT_TYPE.equals(account.type) || peekAuthToken(account, authTokenType) != null)
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        return getAuthToken(account, authTokenType, options, (Activity) null, callback, handler);
    }

    /** The first account of the type, or a new one added with the Activity's help; then its token. */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
                                                                  Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
                                                                  AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        // With several accounts this always takes the first, whereas Android lets the user choose
        // between them when an Activity is given.
        if (accounts.length > 0)
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        if (activity == null)
            return new Call(null, null, null, callback, handler).finish(new Bundle(), null);
        Call call = new Call(activity, null, authTokenType, callback, handler);
        addAccount(accountType, authTokenType, features, addAccountOptions, activity, added -> {
            try {
                Bundle result = added.getResult();
                Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
                getAuthToken(account, authTokenType, getAuthTokenOptions, activity, call::from, handler);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                call.finish(null, e);
            }
        }, handler);
        return call;
    }

    /** One request to the authenticator: its response and the future the app holds. */
    private final class Call extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity mActivity;
        private final Account mAccount;
        private final String mTokenType;
        private final AccountManagerCallback<Bundle> mCallback;
        private final Handler mHandler;
        private final CountDownLatch mDone = new CountDownLatch(1);
        private Bundle mResult;
        private Exception mError;

        Call(Activity activity, Account account, String tokenType, AccountManagerCallback<Bundle> callback, Handler handler) {
            mActivity = activity;
            mAccount = account;
            mTokenType = tokenType;
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        Call start(Request request) {
            IAccountAuthenticator authenticator = authenticator();
            new Thread(() -> {
                try {
                    request.send(authenticator, this);
                } catch (RemoteException | RuntimeException e) {
                    finish(null, new AuthenticatorException(e));
                }
            }, "authenticator").start();
            return this;
        }

        @Override
        public void onResult(Bundle result) {
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && mActivity != null) {
                mHandler.post(() -> mActivity.startActivity(intent));
                return;
            }
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (mAccount != null && token != null)
                setAuthToken(mAccount, mTokenType, token);
            finish(result, null);
        }

        @Override
        public void onRequestContinued() {}

        @Override
        public void onError(int code, String message) {
            // Codes other than canceled and network error all become AuthenticatorException here,
            // whereas Android turns an unsupported operation into UnsupportedOperationException
            // and bad arguments into IllegalArgumentException.
            finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                    : code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message) : new AuthenticatorException(message));
        }

        void from(AccountManagerFuture<Bundle> future) {
            try {
                finish(future.getResult(), null);
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                finish(null, e);
            }
        }

        Call finish(Bundle result, Exception error) {
            mResult = result;
            mError = error;
            mDone.countDown();
            if (mCallback != null)
                mHandler.post(() -> mCallback.run(this));
            return this;
        }

        /**
         * Cancelling does nothing here and always returns false, unlike Android's account manager
         * futures, which can be cancelled.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) { return false; }

        @Override
        public boolean isCancelled() { return false; }

        @Override
        public boolean isDone() { return mDone.getCount() == 0; }

        /**
         * Android throws IllegalStateException when a result is awaited on the main thread; this
         * blocks wherever it is called.
         */
        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!mDone.await(timeout, unit))
                    throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (mError instanceof OperationCanceledException)
                throw (OperationCanceledException) mError;
            if (mError instanceof IOException)
                throw (IOException) mError;
            if (mError != null)
                throw (AuthenticatorException) mError;
            return mResult;
        }
    }
}
