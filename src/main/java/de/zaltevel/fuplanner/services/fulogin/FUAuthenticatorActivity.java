package de.zaltevel.fuplanner.services.fulogin;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.zaltevel.fuplanner.R;

/**
 * The sign-in screen the account authenticator opens: user name and password go to a
 * UserLoginTask for the requested token type, which calls finishLogin on success and sets the
 * error texts otherwise.
 */
public class FUAuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Intent extra: the token type ("KVV" or "Blackboard") the login is for.
     */
    static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    UserLoginTask mAuthTask = null;
    EditText mPasswordView;
    TextView mErrorView;

    private EditText mUsernameView;
    private View mLoginFormView;
    private View mProgressView;
    private String mAuthTokenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mErrorView = findViewById(R.id.login_error);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        // A re-login for a stored account starts with its user name filled in.
        String accountName = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null)
            mUsernameView.setText(accountName);
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null)
            mAuthTokenType = "Blackboard";

        findViewById(R.id.sign_in_button).setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        if (mAuthTask != null)
            return;
        mPasswordView.setError(null);
        mErrorView.setText("");

        showProgress(true);
        mAuthTask = new UserLoginTask(mUsernameView.getText().toString().trim(),
                mPasswordView.getText().toString(), mAuthTokenType, this);
        mAuthTask.execute((Void) null);
    }

    /**
     * Shows the progress indicator instead of the form while a login runs.
     */
    void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores the account with its password and the token for the token type, and hands the
     * account to the account manager's caller.
     */
    void finishLogin(Intent intent) {
        AccountManager accountManager = AccountManager.get(this);
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountType = intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String password = intent.getStringExtra(UserLoginTask.PARAM_USER_PASS);
        Account account = new Account(accountName, accountType);

        // An account that exists already only gets the new password.
        if (!accountManager.addAccountExplicitly(account, password, null))
            accountManager.setPassword(account, password);
        accountManager.setAuthToken(account, mAuthTokenType, authToken);

        // The password is not handed on to the caller.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }
}
