/*
 * Holds a Blackboard login: the two session cookie values, the username, and an optional id and
 * studentId with an availability flag. load looks for an account of the fuauth type, fetches its
 * "Blackboard" token, parses it from JSON and hands the result to the callback. toJsonString and
 * fromJsonString are the matching pair for that stored form.
 */
package de.zaltevel.fuplanner.services.kvv.types;

import com.google.android.gms.common.internal.Objects;

import de.zaltevel.fuplanner.tools.CustomAccountManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTokenBB {

    private final String s_session_id;
    private final String session_id;
    private final String username;
    private String id;
    private String studentId;

    private boolean isAvailable = true;

    public LoginTokenBB(String username, String sSessionId, String sessionId) {
        this.username = username;
        s_session_id = sSessionId;
        session_id = sessionId;
    }

    public interface LoginTokenInterface {
        void run(LoginTokenBB lt);
    }

    /**
     * The callback gets null when there is no such account, when the token string is null, or when
     * it cannot be parsed.
     */
    public static void load(CustomAccountManager am, LoginTokenInterface li, CustomAccountManager.ExceptionInterface ei) {
        if(!am.hasAccounts("de.zaltevel.fuplanner.fuauth")) {
            li.run(null);
            return;
        }

        am.getTokenByType("de.zaltevel.fuplanner.fuauth", "Blackboard", jsonstr -> {
            if(jsonstr == null) {
                li.run(null);
            } else {
                li.run(LoginTokenBB.fromJsonString(jsonstr));
            }
        }, ei);
    }

    public void delete(CustomAccountManager am) {
        am.deleteAccount("de.zaltevel.fuplanner.fuauth");
    }

    /**
     * Setting the extra ids always marks the login available again; setNotAvailable clears both
     * ids.
     */
    public void setAdditionals(String id, String studentId) {
        this.id = id;
        this.studentId = studentId;
        isAvailable = true;
    }

    public void setNotAvailable() {
        id = null;
        studentId = null;
        isAvailable = false;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public String getUsername() {
        return username;
    }

    private String getSessionId() {
        return session_id;
    }

    public String getSSessionId() {
        return s_session_id;
    }

    public String getId() {
        return id;
    }

    public String getStudentId() {
        return studentId;
    }

    public HashMap<String, String> getCookies() {
        HashMap<String, String> map = new HashMap<>();
        map.put("session_id", getSessionId());
        map.put("s_session_id", getSSessionId());
        return map;
    }

    /**
     * A null argument returns true, because equals(null) is false.
     */
    public boolean isOtherUser(String u) {
        return !getUsername().equals(u);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        HashMap<String, String> cookies = getCookies();
        for (String cookie : cookies.keySet()) {
            str.append(cookie);
            str.append("=");
            str.append(cookies.get(cookie));
            str.append(";");
        }

        // The map always holds two entries, so the trailing ';' exists to drop; pair order follows
        // HashMap iteration, e.g. "session_id=a;s_session_id=b".
        return str.substring(0, str.length() - 1);
    }

    /**
     * org.json drops a key whose value is null, so an unset id or studentId is simply absent,
     * which fromJsonString reads back as isNull.
     */
    public String toJsonString() {
        JSONObject main = new JSONObject();
        try {
            main.put("s_session_id", s_session_id);
            main.put("session_id", session_id);
            main.put("username", username);
            main.put("id", id);
            main.put("studentId", studentId);
            main.put("isAvailable", isAvailable);
        } catch (JSONException e) {
            return null;
        }
        return main.toString();
    }

    /**
     * The username and both session ids are required; a missing one throws JSONException and
     * yields null. When id is present studentId must be too, and isAvailable defaults to true if
     * absent.
     */
    private static LoginTokenBB fromJsonString(String json) {
        try {
            JSONObject main = new JSONObject(json);
            LoginTokenBB tok = new LoginTokenBB(main.getString("username"),
                    main.getString("s_session_id"), main.getString("session_id"));
            if (!main.isNull("id")) {
                tok.setAdditionals(main.getString("id"), main.getString("studentId"));
            }

            if (!main.optBoolean("isAvailable", true)) {
                tok.setNotAvailable();
            }

            return tok;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int hashCode() {
        // The hash combines the five string fields; isAvailable does not take part.
        return Objects.hashCode(s_session_id, session_id, username, id, studentId);
    }

}
