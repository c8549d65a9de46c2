package de.zaltevel.fuplanner.services.kvv.sync;

import android.content.Context;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.Preferences;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FULogin extends HTTPService {
    public FULogin(Context context) {
        super(context);
    }
    /**
     * Actual login to fu service.
     * @param url The location of the SAML request.
     * @param username The username to use
     * @param password The password to to use.
     * @param callback The SAML response on success.
     * @param eCallback The callback when an error occurs
     */
    public void fulogin(String url, String username, String password, NetworkCallback<String> callback, NetworkErrorCallback eCallback) {
        // Sends the stored IdP session, if there is one. While the IdP still accepts it, step2
        // returns the SAML response directly and steps 3 and 4 are skipped.
        step2(url, Preferences.getString(getContext(), R.string.pref_shib_idp_session), (content) -> {
            String response = content.get("SAMLResponse");
            if(response != null) {
                callback.onResponse(response);
            } else {
                // No SAML response came back, so the map holds the new JSESSIONID, which drives
                // the password login in steps 3 and 4.
                String session = content.get("JSESSIONID");
                step3(session, (loggedIn) -> {
                    step4(username, password, session, (cookies) -> {
                        String shibIdpSession = cookies.get("shib_idp_session");
                        // The new IdP session is stored before the SAML response is checked, so
                        // the next login can try to skip the password even if this one fails.
                        Preferences.setString(getContext(), R.string.pref_shib_idp_session, shibIdpSession);

                        String SAMLResponse = cookies.get("SAMLResponse");
                        if(SAMLResponse != null)
                            callback.onResponse(SAMLResponse);
                        else
                            eCallback.onError(new NetworkError(100300, -1, "Cannot get SAML Response!"));
                    }, eCallback);
                }, eCallback);
            }
        }, eCallback);
    }


    /**
     * Retrieves the SAML response if a stored identity session is still valid,
     * otherwise the session cookie of the fu sso site.
     *
     * @param callback  The callback on success.
     * @param eCallback The callback on errors.
     */
    private void step2(String location, String shibIdpSession,NetworkCallback<HashMap<String, String>> callback, NetworkErrorCallback eCallback) {

        // With no stored session, the request goes out without cookies.
        HashMap<String, String> cookie = null;

        if(shibIdpSession != null) {
            cookie = new HashMap<>();
            cookie.put("shib_idp_session", shibIdpSession);
        }

        get(location, cookie, (result) -> {
            // A parsed body means a page that must contain the SAML form field; a page without it
            // is error 100344. No body means the start of a new session, read from Set-Cookie.
            String ret = result.getParsed();
            if (ret != null) {
                // Captures the value of the field named SAMLResponse: letters, digits, '+' and '/',
                // followed by any trailing '=' padding.
                Pattern p = Pattern.compile("name=\"SAMLResponse\" value=\"([0-9a-zA-Z+/]+=*)");
                Matcher m = p.matcher(ret);
                if (!m.find()) {
                    eCallback.onError(new NetworkError(100344, -1, "Error on getting SAML response!"));
                    return;
                }

                HashMap<String, String> token = new HashMap<>();
                token.put("SAMLResponse", m.group(1));

                callback.onResponse(token);
            } else {
                String setCookie = result.getHeaders().get("Set-Cookie");
                if (setCookie == null) {
                    eCallback.onError(new NetworkError(100321, -1, "Error on starting FU session!"));
                    return;
                }

                HashMap<String, String> cookies;

                try {
                    cookies = getCookie(setCookie, new String[]{"JSESSIONID"});
                } catch (NoSuchFieldException e) {
                    eCallback.onError(new NetworkError(100322, -1, "Error on starting FU session!"));
                    return;
                }
                //noinspection unchecked
                callback.onResponse(cookies);
            }
        }, (error) -> {
            eCallback.onError(new NetworkError(100320, error.networkResponse.statusCode, "Error on starting FU session!"));
        });
    }

    /**
     * Get login page.
     * @param token     The session token to use.
     * @param callback  THe callback on success.
     * @param eCallback The callback on errors.
     */
    private void step3(String token, NetworkCallback<Boolean> callback, NetworkErrorCallback eCallback) {
        HashMap<String, String> cook = new HashMap<>();
        cook.put("JSESSIONID", token);

        // HEAD request that opens the login form for this session. Only success matters; the
        // response is not read.
        head("https://identity.fu-berlin.de/idp-fub/profile/SAML2/Redirect/SSO?execution=e1s1", cook, (result) -> {
            callback.onResponse(true);
        }, (error) -> {
            eCallback.onError(new NetworkError(100330, error.networkResponse.statusCode, "Error starting login page!"));
        });
    }

    /**
     * Actual login to fu service.
     * @param username The username to use
     * @param password The password to to use.
     * @param token The session token to use.
     * @param callback The callback on success.
     * @param eCallback The callback on errors.
     */
    private void step4(String username, String password, String token, NetworkCallback<HashMap<String, String>> callback, NetworkErrorCallback eCallback) {
        HashMap<String, String> cook = new HashMap<>();
        cook.put("JSESSIONID", token);

        HashMap<String, String> map = new HashMap<>();
        map.put("j_username", username);
        map.put("j_password", password);
        // Sent empty, alongside the credentials.
        map.put("_eventId_proceed", "");

        post("https://identity.fu-berlin.de/idp-fub/profile/SAML2/Redirect/SSO?execution=e1s1", cook, map, (result) -> {
            String ret = result.getParsed();
            // The body is checked first because it must carry the SAML form, even when the cookie
            // is present.
            if(ret == null) {
                eCallback.onError(new NetworkError(100343, -1, "Error on getting SAML response!"));
                return;
            }

            String session = result.getHeaders().get("Set-Cookie");
            if(session == null) {
                eCallback.onError(new NetworkError(100341, -1, "Error on logging in to FU Identity Server!"));
                return;
            }

            HashMap<String, String> cookies;

            try {
                cookies = getCookie(session, new String[]{"shib_idp_session"});
            } catch(NoSuchFieldException e) {
                eCallback.onError(new NetworkError(100342, -1, "Error on logging in to FU Identity Server!"));
                return;
            }

            Pattern p = Pattern.compile("name=\"SAMLResponse\" value=\"([0-9a-zA-Z+/]+=*)");
            Matcher m = p.matcher(ret);

            if(!m.find()) {
                eCallback.onError(new NetworkError(100344, -1, "Error on getting SAML response!"));
                return;
            }

            // The SAML response is put into the same map as the cookies, so fulogin reads both
            // from one result.
            cookies.put("SAMLResponse", m.group(1));

            //noinspection unchecked
            callback.onResponse(cookies);
        }, (error) -> {
            eCallback.onError(new NetworkError(100345, error.networkResponse.statusCode, "Error on logging in to FU Identity Server!"));
        });
    }
}
