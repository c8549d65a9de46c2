/*
 * Holds a login session for the KVV service: the username and session id, plus an optional full
 * name, email and availability flag. load asks the account manager whether any account of the auth
 * type exists, fetches its "KVV" token as a JSON string, and passes the parsed token to the
 * callback. toJsonString and fromJsonString convert the token to and from that JSON string.
 * getCookies turns the session id into the cookie map that toString also renders.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import de.zaltevel.fuplanner.tools.CustomAccountManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTokenKVV {
    private final String username;
    private final String JSESSIONID;
    private String fullName;
    private String email;
    /**
     * Starts true and stays true until setNotAvailable is called, which also clears the full name
     * and email.
     */
    private boolean isAvailable = true;

    public LoginTokenKVV(String username, String JSESSIONID) {
        this.username = username;
        this.JSESSIONID = JSESSIONID;
    }

    public static void load(CustomAccountManager am, LoginTokenInterface lti, CustomAccountManager.ExceptionInterface ei) {
        if(am.hasAccounts("de.zaltevel.fuplanner.fuauth")) {
            // The callback can receive null in three cases: no account exists, no stored token is
            // returned, or fromJsonString fails to parse the stored string.
            am.getTokenByType("de.zaltevel.fuplanner.fuauth", "KVV", (json) -> {
                if (json == null) {
                    lti.run(null);
                    return;
                }
                LoginTokenKVV token = LoginTokenKVV.fromJsonString(json);
                lti.run(token);
            }, ei);
        } else {
            lti.run(null);
        }
    }

    public static interface LoginTokenInterface {

        public void run(LoginTokenKVV token);
    }

    public void delete(CustomAccountManager am) {
        am.deleteAccount("de.zaltevel.fuplanner.fuauth");
    }

    public void setAdditionals(String fullName, String email) {
        this.fullName = fullName;
        this.email = email;
        this.isAvailable = true;
    }

    public void setNotAvailable() {
        this.fullName = null;
        this.email = null;
        this.isAvailable = false;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public String getUsername() {
        return username;
    }

    private String getJSESSIONID() {
        return JSESSIONID;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Builds a new map on each call with exactly two entries, the session id and a fixed timezone
     * flag.
     */
    public HashMap<String, String> getCookies() {
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("JSESSIONID", getJSESSIONID());
        cookies.put("pasystem_timezone_ok", "true");
        return cookies;
    }

    /**
     * Also returns true when the argument is null, because String.equals(null) is false.
     */
    public boolean isOtherUser(String username) {
        return !getUsername().equals(username);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        HashMap<String, String> cookies = getCookies();
        for(String key: cookies.keySet()) {
            sb.append(key);
            sb.append("=");
            sb.append(cookies.get(key));
            sb.append(";");
        }
        // Drops the trailing ";" after the last pair. The map always has two entries, so the
        // builder is never empty here, for example "JSESSIONID=abc;pasystem_timezone_ok=true" in
        // HashMap iteration order.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("JSESSIONID", JSESSIONID);
            jsonObject.put("fullName", fullName);
            jsonObject.put("email", email);
            jsonObject.put("isAvailable", isAvailable);
        } catch (JSONException e) {
            // If any field cannot be written, the caller gets null instead of partial JSON.
            return null;
        }
        return jsonObject.toString();
    }

    private static LoginTokenKVV fromJsonString(String token) {
        LoginTokenKVV loginTokenKVV = null;

        try {
            JSONObject jsonObject = new JSONObject(token);
            loginTokenKVV = new LoginTokenKVV(jsonObject.getString("username"), jsonObject.getString("JSESSIONID"));
            // isNull is true both when the key is missing and when it holds JSON null, so a token
            // saved without additionals comes back without them.
            if(!jsonObject.isNull("fullName"))
                loginTokenKVV.setAdditionals(jsonObject.getString("fullName"), jsonObject.getString("email"));
            // A missing "isAvailable" key defaults to true, so only an explicit false marks the
            // token as not available.
            if(!jsonObject.optBoolean("isAvailable", true))
                loginTokenKVV.setNotAvailable();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loginTokenKVV;
    }

    @Override
    public int hashCode() {
        // The hash covers the four strings; isAvailable is not part of it.
        return Objects.hashCode(username, JSESSIONID, fullName, email);
    }
}
