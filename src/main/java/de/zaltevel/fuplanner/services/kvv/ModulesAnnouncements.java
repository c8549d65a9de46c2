/*
 * Fetches a module's announcements from either the KVV or the Blackboard server and stores them on
 * the module, as one part handled by the PartModules base. getPart and setPart read and replace
 * the module's announcement list. upgradeKVV and upgradeBB each require online mode and an
 * available token for their server, then send a GET request with that token's cookies. They parse
 * the JSON reply into Announcement objects and pass the list to the callback, or report a separate
 * error code for each failure point.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.Announcement;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulesAnnouncements extends PartModules<ArrayList<Announcement>> {
    ModulesAnnouncements(Login login, ModulesList modules, Context context) {
        super(login, modules, context);
    }

    @Override
    protected ArrayList<Announcement> getPart(de.zaltevel.fuplanner.services.kvv.types.Modules.Module module) {
        return module.announcements;
    }

    @Override
    protected boolean setPart(de.zaltevel.fuplanner.services.kvv.types.Modules.Module module, ArrayList<Announcement> part) {
        // Change is judged by comparing list hash codes, which for an ArrayList combine the
        // element hashes in order, so an equal list counts as unchanged; the new list is stored
        // either way.
        boolean changed = module.announcements == null || module.announcements.hashCode() != part.hashCode();
        module.announcements = part;
        return changed;
    }

    @Override
    protected void upgradeKVV(String id, NetworkCallback<ArrayList<Announcement>> callback, NetworkErrorCallback errorCallback) {
        // Fails at once, without a request, when not in online mode or when the KVV token is
        // missing or marked not available.
        if (!mLogin.isInOnlineMode() ||
                mLogin.getLoginTokenKVV() == null ||
                !mLogin.getLoginTokenKVV().isAvailable()) {
            errorCallback.onError(new NetworkError(101204, 500, "Currently running in offline mode!"));
        } else {
            // The module id is inserted into the path; the query values are sent as they stand.
            String url_announcements = String.format("https://mycampus.imp.fu-berlin.de/direct/announcement/site/%s.json?n=999999&d=999999999&_validateSession=", id);
            super.get(url_announcements, mLogin.getLoginTokenKVV().getCookies(), result -> {
                String response = result.getParsed();
                if (response != null) {
                    ArrayList<Announcement> announcements = new ArrayList<>();
                    JSONArray collection;
                    try {
                        JSONObject announcement_collection = new JSONObject(response);
                        // A reply that is not a JSON object holding an announcement_collection
                        // array fails the whole fetch.
                        collection = announcement_collection.getJSONArray("announcement_collection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.onError(new NetworkError(101202, 403, "Cannot parse announcements!"));
                        return;
                    }

                    // Each entry must have an id, title, body, creator name, creation time and
                    // attachments array; one malformed entry fails the whole fetch, and the
                    // callback gets nothing.
                    for (int i = 0; i < collection.length(); i++) {
                        try {
                            JSONObject json = collection.getJSONObject(i);
                            String id1 = json.getString("announcementId");
                            String title = json.getString("title");
                            // The HTML body is passed through fromHtml and kept as a plain string.
                            String content = String.valueOf(fromHtml(json.getString("body")));
                            String creator = json.getString("createdByDisplayName");
                            long date = json.getLong("createdOn");
                            JSONArray files = json.getJSONArray("attachments");
                            ArrayList<String> file_ref = new ArrayList<>();
                            for (int j = 0; j < files.length(); j++) {
                                // An attachment without a url adds null to the reference list.
                                file_ref.add(files.getJSONObject(j).optString("url", null));
                            }

                            announcements.add(new Announcement(id1, title, content, creator, date, file_ref));
                        } catch (JSONException e) {
                            errorCallback.onError(new NetworkError(101205, 403, "Cannot parse announcements!"));
                            log.e("ID:", i, "JSON:", collection);
                            e.printStackTrace();
                            return;
                        }
                    }

                    callback.onResponse(announcements);
                } else {
                    errorCallback.onError(new NetworkError(101201, 403, "No announcements retrieved!"));
                }
            }, error -> {
                errorCallback.onError(new NetworkError(101203, error.networkResponse.statusCode, "Cannot get announcements!"));
            });
        }
    }

    @Override
    protected void upgradeBB(String id, NetworkCallback<ArrayList<Announcement>> callback, NetworkErrorCallback errorCallback) {
        if (!mLogin.isInOnlineMode() ||
                mLogin.getLoginTokenBB() == null ||
                !mLogin.getLoginTokenBB().isAvailable()) {
            errorCallback.onError(new NetworkError(101214, 500, "Currently running in offline mode!"));
        } else {
            // Blackboard: the fields query asks the server for only the listed fields, and the
            // announcements arrive in the results array.
            String url_announcements = String.format("https://lms.fu-berlin.de/learn/api/v1/courses/%s/announcements?fields=id,title,body.rawText,startDateRestriction,creatorUserId", id);
            super.get(url_announcements, mLogin.getLoginTokenBB().getCookies(), result -> {
                String response = result.getParsed();
                if (response != null) {
                    ArrayList<Announcement> announcements = new ArrayList<>();
                    JSONArray collection;
                    try {
                        JSONObject announcement_collection = new JSONObject(response);
                        collection = announcement_collection.getJSONArray("results");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.onError(new NetworkError(101212, 403, "Cannot parse announcements!"));
                        return;
                    }

                    for (int i = 0; i < collection.length(); i++) {
                        try {
                            JSONObject json = collection.getJSONObject(i);
                            String id1 = json.getString("id");
                            String title = json.getString("title");
                            String content = String.valueOf(fromHtml(json.getJSONObject("body").getString("rawText")));
                            // Blackboard entries get an empty creator and no attachments, since
                            // only the id, title, body and start date are read.
                            String creator = "";
                            // The start date is parsed with a pattern of seconds, milliseconds and
                            // a literal Z into epoch milliseconds.
                            long date = UtilsDate.stringToMillis(json.getString("startDateRestriction"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            ArrayList<String> file_ref = new ArrayList<>();

                            announcements.add(new Announcement(id1, title, content, creator, date, file_ref));
                        } catch (JSONException e) {
                            errorCallback.onError(new NetworkError(101215, 403, "Cannot parse announcements!"));
                            log.e("ID:", i, "JSON:", collection);
                            e.printStackTrace();
                            return;
                        }
                    }

                    callback.onResponse(announcements);
                } else {
                    errorCallback.onError(new NetworkError(101211, 403, "No announcements retrieved!"));
                }
            }, error -> {
                // A 400 reply is treated as a course without announcements and yields an empty
                // list rather than an error.
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    callback.onResponse(new ArrayList<>());
                } else {
                    errorCallback.onError(new NetworkError(101213, error.networkResponse.statusCode, "Cannot get announcements!"));
                }
            });
        }
    }
}
