package de.zaltevel.fuplanner.services.kvv.sync;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.LoginTokenBB;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BBLogin extends HTTPService {
    /**
     * Sixty seconds (60 * 1000 ms) during which a token that was just checked is accepted without
     * asking the server.
     */
    private static final long MAX_CACHE_TIME = 60 * 1000;

    /**
     * Time and token hash of the last successful check. Both are written only after a profile was
     * parsed.
     */
    private long lastSync;
    private long lastHash;
    private final FULogin mFULogin;

    public BBLogin(Context context, FULogin fuLogin) {
        super(context);

        mFULogin = fuLogin;
    }

    /**
     * Tests if a login token is still valid. Doesn't ask server if the timeout hasn't happened.
     *
     * @param loginToken The token to test.
     * @param callback The callback on success
     * @param eCallback The callback on error
     */
    public void testLoginToken(LoginTokenBB loginToken, NetworkCallback<LoginTokenBB> callback, NetworkErrorCallback eCallback) {
        // Skips the server only when all three hold: the token has the same hash as last time, the
        // check was less than 60 s ago, and a student id is already set. A fresh token has no
        // student id, so it is always checked once.
        if (loginToken.hashCode() == lastHash && lastSync + MAX_CACHE_TIME > System.currentTimeMillis() && loginToken.getStudentId() != null) {
            callback.onResponse(loginToken);
            return;
        }

        String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/users/?userName=%s", loginToken.getUsername());

        get(url, loginToken.getCookies(), (result) -> {
            String response = result.getParsed();
            // An empty parsed body counts as a failed login and is reported with status 403.
            if (response == null) {
                eCallback.onError(new NetworkError(100272, 403, "Testing login failed!"));
                return;
            }

            try {
                JSONObject object = new JSONObject(response);
                // Uses the first user in "results". An empty array or a missing field throws
                // JSONException, which is reported as error 100271.
                JSONObject user = object.getJSONArray("results").getJSONObject(0);
                loginToken.setAdditionals(user.getString("id"), user.getString("studentId"));
                lastSync = System.currentTimeMillis();
                lastHash = loginToken.hashCode();
                callback.onResponse(loginToken);
            } catch (JSONException e) {
                eCallback.onError(new NetworkError(100271, 403, "Cannot parse profile!"));
            }
        }, (error) -> {
            eCallback.onError(new NetworkError(100270, error.networkResponse.statusCode, "Testing login failed!"));
        });
    }

    /**
     * Login to get a login token for BB
     *
     * @param username The username
     * @param password The password
     * @param callback The callback on success
     * @param eCallback The callback on error
     */
    public void doLogin(String username, String password, NetworkCallback<LoginTokenBB> callback, NetworkErrorCallback eCallback) {
        // The login runs in a fixed order: step1 gets the SAML request location, FULogin signs in
        // and returns the SAML response, step5 posts it for a Shibboleth session cookie, and step6
        // trades that cookie for the session cookies. A failure in any step goes to eCallback and
        // stops the chain.
        step1((map1) -> {
            String url = map1.get("Location");
            mFULogin.fulogin(url, username, password, (samlResponse) -> {
                step5(samlResponse, (map2) -> {
                    // "shibsessionKey" holds the cookie name and "shibsessionName" holds its
                    // value, as filled in step5.
                    String sessionKey = map2.get("shibsessionKey");
                    String sessionValue = map2.get("shibsessionName");
                    step6(sessionKey, sessionValue, (cookie) -> {
                        String sSession = cookie.get("s_session_id");
                        String session = cookie.get("session_id");
                        // The token gets no student id here; testLoginToken fills it in.
                        LoginTokenBB token = new LoginTokenBB(username, sSession, session);
                        callback.onResponse(token);
                    }, eCallback);
                }, eCallback);
            }, eCallback);
        }, eCallback);

    }

    /**
     * Gets the location of the SAML request.
     * @param callback The callback on success
     * @param eCallback The callback on errors
     */
    private void step1(NetworkCallback<HashMap<String, String>> callback, NetworkErrorCallback eCallback) {
        get("https://lms.fu-berlin.de/lms-apps/login/sso/index.php", null, (result) -> {
            // The SSO entry answers with a redirect, and its Location header is the SAML request
            // URL.
            String url = result.getHeaders().get("Location");
            if(url == null) {
                eCallback.onError(new NetworkError(100211, -1, "Error on getting SAML request!"));
                return;
            }
            HashMap<String, String> ret = new HashMap<>();
            ret.put("Location", url);

            callback.onResponse(ret);
        }, (error) -> {
            eCallback.onError(new NetworkError(100210, error.networkResponse.statusCode, "Error on getting SAML request!"));
        });
    }

    /**
     * Post SAML response for BB
     * @param response The token from when logging into FU
     * @param callback The callback
     * @param eCallback The callback on errors
     */
    private void step5(String response, NetworkCallback<HashMap<String, String>> callback, NetworkErrorCallback eCallback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("SAMLResponse", response);

        post("https://lms.fu-berlin.de/Shibboleth.sso/SAML2/POST", null, map, (result) -> {
            String session = result.getHeaders().get("Set-Cookie");
            if(session == null) {
                eCallback.onError(new NetworkError(100251, -1, "Error on starting KVV session!"));
                return;
            }

            HashMap<String, String> ret = new HashMap<>();
            // Group 1 is the cookie name and group 2 its value. For example,
            // "_shibsession_ab12=xyz; path=/" gives "_shibsession_ab12" and "xyz". The value must
            // end with ';', and only the first match is used.
            Pattern p = Pattern.compile("(_shibsession_[0-9a-f]+)=([^;]+);");
            Matcher m = p.matcher(session);

            if(!m.find()) {
                eCallback.onError(new NetworkError(100252, -1, "Error on starting KVV session!"));
                return;
            }

            ret.put("shibsessionKey", m.group(1));
            ret.put("shibsessionName", m.group(2));

            callback.onResponse(ret);
        }, (error) -> {
            eCallback.onError(new NetworkError(100250, error.networkResponse.statusCode, "Error on starting KVV session!"));
        });
    }

    /**
     * Gets the BB login token.
     * @param key The name of the Shibboleth session cookie
     * @param value The value of the Shibboleth session cookie
     * @param callback On successful login
     * @param eCallback On login error
     */
    private void step6(String key, String value, NetworkCallback<HashMap<String, String>> callback, NetworkErrorCallback eCallback) {
        HashMap<String, String> cook = new HashMap<>();
        cook.put(key, value);

        get("https://lms.fu-berlin.de/webapps/bb-auth-provider-shibboleth-bb_bb60/execute/shibbolethLogin?returnUrl=https://lms.fu-berlin.de/webapps/portal/execute/defaultTab&authProviderId=_3_1", cook, (result) -> {
            String cookie = result.getHeaders().get("Set-Cookie");
            if(cookie == null) {
                eCallback.onError(new NetworkError(100261, -1, "Cannot finish login process!"));
                return;
            }

            HashMap<String, String> cookies;

            try {
                // Both cookies are required. A NoSuchFieldException from getCookie is reported as
                // error 100262.
                cookies = getCookie(cookie, new String[]{"session_id", "s_session_id"});
            } catch(NoSuchFieldException e) {
                eCallback.onError(new NetworkError(100262, -1, "Cannot finish login process!"));
                return;
            }

            callback.onResponse(cookies);
        }, (error) -> {
            eCallback.onError(new NetworkError(100260, error.networkResponse.statusCode, "Cannot finish login process!"));
        });
    }
}
