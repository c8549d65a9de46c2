/*
 * Fetches and stores the assignments of one module for the shared module-part logic in
 * PartModules. The base class reads the cached list through getPart, writes fresh data back
 * through setPart and asks upgradeKVV or upgradeBB for new data. The KVV path downloads the site's
 * assignment JSON with the KVV login cookies and turns each entry into an Assignment, while the BB
 * path yields an empty list. A parse failure ends the request with onError instead of a partial
 * list.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.Assignment;
import de.zaltevel.fuplanner.services.kvv.types.AssignmentList;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulesAssignments extends PartModules<AssignmentList> {

    ModulesAssignments(Login login, ModulesList modules, Context context) {
        super(login, modules, context);
    }

    @Override
    protected AssignmentList getPart(Modules.Module module) {
        return module.assignments;
    }

    @Override
    protected boolean setPart(Modules.Module module, AssignmentList assignments) {
        // A change is reported when no list was stored yet or when the hash codes differ, so lists
        // with equal hash codes count as unchanged; the new list replaces the old one in both
        // cases.
        boolean changed = module.assignments == null || module.assignments.hashCode() != assignments.hashCode();
        module.assignments = assignments;
        return changed;
    }

    @Override
    protected void upgradeKVV(String id, final NetworkCallback<AssignmentList> onUpdate, final NetworkErrorCallback onError) {
        // A request is made only when online and a KVV token exists and reports itself available;
        // otherwise the offline error is raised at once.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isAvailable()) {
            // The module id becomes part of the request path, and the KVV token's cookies go with
            // the request.
            this.get("https://mycampus.imp.fu-berlin.de/direct/assignment/site/" + id + ".json?_validateSession=", mLogin.getLoginTokenKVV().getCookies(), result -> {
                String stringResponse = result.getParsed();

                // A response without a parsed body counts as a failure with a forbidden status,
                // not as an empty list.
                if(stringResponse == null) {
                    onError.onError(new NetworkError(101301, HttpURLConnection.HTTP_FORBIDDEN, "No assignments retrieved!"));
                    return;
                }

                AssignmentList inserts = new AssignmentList();

                JSONArray assignmentsJson;
                try {
                    JSONObject jsonObj = new JSONObject(stringResponse);
                    assignmentsJson = jsonObj.getJSONArray("assignment_collection");
                } catch(JSONException e) {
                    e.printStackTrace();
                    onError.onError(new NetworkError(101302, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse assignments!"));
                    return;
                }

                // Entries are all or nothing: one entry missing a required key ends the whole
                // update with an error and logs its index together with the full array.
                for(int i = 0; i < assignmentsJson.length(); ++i) {
                    try {
                        JSONObject assignment = assignmentsJson.getJSONObject(i);
                        String aid = assignment.getString("id");
                        String title = assignment.getString("title");
                        // Instructions arrive as HTML and are reduced to their text form through
                        // fromHtml before they are stored.
                        String instructions = String.valueOf(fromHtml(assignment.getString("instructions")));
                        long dueTime = assignment.getJSONObject("dueTime").getLong("time");
                        // Only the gradebook item name is optional and becomes null when absent;
                        // every other key read here must exist.
                        String gradebook = assignment.optString("gradebookItemName", null);
                        String gradeScale = assignment.getString("gradeScale");
                        JSONArray attachmentsJSON = assignment.getJSONArray("attachments");
                        ArrayList<String> attachments = new ArrayList<>();
                        for(int j = 0; j < attachmentsJSON.length(); ++j) {
                            attachments.add(attachmentsJSON.getJSONObject(j).getString("url"));
                        }
                        // Inserting at index 0 reverses the server order, so entries A, B, C end
                        // up as C, B, A.
                        inserts.add(0, new Assignment(aid, title, dueTime, gradebook, gradeScale, attachments, instructions));
                    } catch(JSONException e) {
                        onError.onError(new NetworkError(101305, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse assignments!"));
                        e.printStackTrace();
                        log.e("ID:", i, "JSON:", assignmentsJson);
                        return;
                    }
                }
                onUpdate.onResponse(inserts);
            }, error -> {
                // Transport failures pass on the server's status code from the network response.
                onError.onError(new NetworkError(101303, error.networkResponse.statusCode, "Cannot get assignments!"));
            });
        } else {
            onError.onError(new NetworkError(101304, HttpURLConnection.HTTP_INTERNAL_ERROR, "Currently running in offline mode!"));
        }
    }

    @Override
    protected void upgradeBB(String id, final NetworkCallback<AssignmentList> onUpdate, final NetworkErrorCallback onError) {
        // The BB path has no assignment source and always answers with a new empty list.
        onUpdate.onResponse(new AssignmentList());
    }

}
