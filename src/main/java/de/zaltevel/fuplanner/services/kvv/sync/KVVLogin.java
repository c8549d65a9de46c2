/*
 * Signs a user into the KVV server through a chain of asynchronous HTTP requests, and checks
 * whether an existing login token still works. doLogin runs step0, step1, the FULogin exchange,
 * step5 and step6 in order. Each stage is started from the previous one's success callback, and
 * the last builds a LoginTokenKVV from the username and the JSESSIONID cookie. testLoginToken
 * fetches the user's JSON profile with the token's cookies and fills in display name and email.
 * The lastSync and lastHash fields persist across calls and let a recently verified token skip the
 * network request.
 */
package de.zaltevel.fuplanner.services.kvv.sync;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.LoginTokenKVV;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class KVVLogin extends HTTPService {
    public static final String KVV_SERVER_URL = "https://mycampus.imp.fu-berlin.de/";

    //Cache test result
    private long lastSync;
    /**
     * hashCode of the last token that passed the profile check; together with lastSync it decides
     * whether testLoginToken may answer without a request.
     */
    private long lastHash;
    /**
     * Compared against System.currentTimeMillis(), so the value is in milliseconds: 60000 ms gives
     * one minute of cache validity.
     */
    private static final long MAX_CACHE_TIME = 60000L;//min

    //Login
    private final FULogin mFULogin;

    public KVVLogin(Context context, FULogin fuLogin) {
        super(context);
        this.mFULogin = fuLogin;
    }

    public void testLoginToken(LoginTokenKVV loginToken, NetworkCallback<LoginTokenKVV> onSuccess, NetworkErrorCallback onError) {
        // All three conditions must hold to skip the request: same hash as the last verified
        // token, that check less than MAX_CACHE_TIME ago, and a full name already set. Example:
        // verified at t=1000 ms and called again with the same token at t=50000 ms gives
        // 1000+60000 > 50000, so onSuccess runs at once.
        if(
                (loginToken.hashCode() == lastHash
                && lastSync + MAX_CACHE_TIME > System.currentTimeMillis()
                && loginToken.getFullName() != null)
        ) {
            onSuccess.onResponse(loginToken);
            return;
        }

        // The .json suffix asks for the profile as JSON, and the request carries the token's
        // cookies, so it succeeds only while that session is accepted.
        String uri = String.format("%sdirect/profile/%s.json", KVV_SERVER_URL, loginToken.getUsername());
        get(uri, loginToken.getCookies(), (result) -> {
            String body = result.getParsed();
            // A response with no parsed body counts as a failed login check rather than a parse
            // error, hence code 100172 instead of 100171.
            if(body == null) {
                onError.onError(new NetworkError(100172, 403, "Testing login failed!"));
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                loginToken.setAdditionals(json.getString("displayName"), json.getString("email"));
                // The cache fields change only after the profile parsed and the token received its
                // name and email, so a failed check never makes a token look verified.
                lastSync = System.currentTimeMillis();
                lastHash = loginToken.hashCode();
                onSuccess.onResponse(loginToken);
            } catch (JSONException e) {
                onError.onError(new NetworkError(100171, 403, "Cannot parse profile!"));
            }
        }, (error) -> onError.onError(new NetworkError(100170, error.networkResponse.statusCode, "Testing login failed!")));
    }

    /*  step0 requests the profile of the username,
     *      only a status code of 500 counts as failure, every other response is a success
     *  step1 requests the Shibboleth login to retrieve
     *      the redirect location for the FU identity provider
     *  step5 posts the SAML response and reads the shibsession cookie
     *  step6 uses the shibsession cookie from step5 to get the JSESSIONID
     */
    public void doLogin(String username, String password, NetworkCallback<LoginTokenKVV> onSuccess, NetworkErrorCallback onError) {
        // Every stage gets the same onError, so the first failing stage reports its own error code
        // and no later stage starts; onSuccess is reached only through step6's callback.
        step0(username, (step0Result) -> step1((step1Result) -> {

            String redirectLocation = step1Result.get("Location");
            // FULogin takes the identity provider address from step1 plus the credentials, and its
            // callback delivers the SAML response that step5 posts.
            mFULogin.fulogin(redirectLocation, username, password, (samlResponse) -> step5(samlResponse, (step5Result) ->
                    step6(step5Result.get("shibsessionKey"), step5Result.get("shibsessionName"), (step6Result) -> {

                        String JSESSIONID = step6Result.get("JSESSIONID");
                        LoginTokenKVV loginToken = new LoginTokenKVV(username, JSESSIONID);
                        onSuccess.onResponse(loginToken);
                    }, onError), onError), onError);
        }, onError), onError);
    }

    private void step0(String username, NetworkCallback<Boolean> onSuccess, NetworkErrorCallback onError) {
        // Sends no cookies and ignores the response body; the call only detects a server error
        // before the identity provider is contacted.
        String uri = String.format("%sdirect/profile/%s", KVV_SERVER_URL, username);
        get(uri, null, (result) -> onSuccess.onResponse(true), (error) -> {
            if(error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                onError.onError(new NetworkError(100101, error.networkResponse.statusCode, "KVV not available!"));
            else
                onSuccess.onResponse(true);
        });
    }

    private void step1(NetworkCallback<HashMap<String, String>> onSuccess, NetworkErrorCallback onError) {
        String uri = KVV_SERVER_URL+"Shibboleth.sso/Login?entityID=https://identity.fu-berlin.de/idp-fub";
        get(uri, null, (result) -> {
            // The Location header of this response holds the identity provider address; without it
            // the chain stops with code 100111.
            String redirectLocation = result.getHeaders().get("Location");
            if(redirectLocation == null) {
                onError.onError(new NetworkError(100111, -1, "Error on getting SAML request!"));
                return;
            }
            HashMap<String, String> returnMap = new HashMap<>();
            returnMap.put("Location", redirectLocation);
            onSuccess.onResponse(returnMap);
        }, (error) -> onError.onError(new NetworkError(100110, error.networkResponse.statusCode, "Error on getting SAML request!")));
    }

    private void step5(String SAMLResponse, NetworkCallback<HashMap<String, String>> onSuccess, NetworkErrorCallback onError) {
        HashMap<String, String> params = new HashMap<>();
        // The identity provider's SAML response is sent as the single parameter SAMLResponse.
        params.put("SAMLResponse", SAMLResponse);
        String endpoint = KVV_SERVER_URL+"Shibboleth.sso/SAML2/POST";
        post(endpoint, null, params, (result) -> {
            String sessionCookies = result.getHeaders().get("Set-Cookie");
            if(sessionCookies == null) {
                onError.onError(new NetworkError(100151, -1, "Error on starting KVV session!"));
                return;
            }
            HashMap<String, String> returnMap = new HashMap<>();

            //Format: _shibsession_<hex>=<value>;
            Matcher m = Pattern.compile("(_shibsession_[0-9a-f]+)=([^;]+);").matcher(sessionCookies);
            // Only the first match is used, and the value must end with a semicolon. Example:
            // "_shibsession_a1f0=XYZ; path=/" gives key "_shibsession_a1f0" and value "XYZ",
            // returned as shibsessionKey and shibsessionName.
            if(!m.find()) {
                onError.onError(new NetworkError(100152, -1, "Error on starting KVV session!"));
                return;
            }
            returnMap.put("shibsessionKey", m.group(1));
            returnMap.put("shibsessionName", m.group(2));

            onSuccess.onResponse(returnMap);
        }, (error) -> onError.onError(new NetworkError(100150, error.networkResponse.statusCode, "Error on starting KVV session!")));
    }

    private void step6(String shibsessionKey, String shibsessionName, NetworkCallback<HashMap<String, String>> onSucess, NetworkErrorCallback onError) {
        HashMap<String, String> params = new HashMap<>();
        // The cookie name becomes the map key and its value the map value; the map fills the same
        // argument of get that testLoginToken fills with the token's cookies.
        params.put(shibsessionKey, shibsessionName);
        String endpoint = KVV_SERVER_URL+"sakai-login-tool/container";
        get(endpoint, params, (result) -> {
            HashMap<String, String> returnMap;
            String sessionCookies = result.getHeaders().get("Set-Cookie");
            if(sessionCookies == null) {
                onError.onError(new NetworkError(100161, -1, "Cannot finish login process!"));
                return;
            }
            try {
                // Only JSESSIONID is asked for in the Set-Cookie header; a NoSuchFieldException
                // from getCookie ends the chain with code 100162.
                returnMap = getCookie(sessionCookies, new String[]{"JSESSIONID"});
            } catch (NoSuchFieldException e) {
                onError.onError(new NetworkError(100162, -1, "Cannot finish login process!"));
                return;
            }
            onSucess.onResponse(returnMap);
        }, (error) -> onError.onError(new NetworkError(100160, error.networkResponse.statusCode, "Cannot finish login process!")));
    }

}
