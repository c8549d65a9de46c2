/*
 * Provides the grades of one module for PartModules from either of two sources. The KVV path reads
 * the site gradebook JSON with the KVV cookies and builds one Grade per item. The BB path makes
 * two requests in sequence, first the course's gradebook columns and then the current user's
 * grades, and joins them by column id so that each grade gets its column name and maximum points.
 * getPart and setPart read and replace the cached list on the module.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import de.zaltevel.fuplanner.services.kvv.types.Grade;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulesGradebook extends PartModules<ArrayList<Grade>> {

    ModulesGradebook(Login login, ModulesList modules, Context context) {
        super(login, modules, context);
    }

    @Override
    protected ArrayList<Grade> getPart(Modules.Module module) {
        return module.gradebook;
    }

    @Override
    protected boolean setPart(Modules.Module module, ArrayList<Grade> grades) {
        // The change flag compares hash codes, so lists with equal hashes count as unchanged; the
        // new list is stored either way.
        boolean changed = module.gradebook == null || module.gradebook.hashCode() != grades.hashCode();
        module.gradebook = grades;
        return changed;
    }

    @Override
    protected void upgradeKVV(String id, final NetworkCallback<ArrayList<Grade>> onUpdate, final NetworkErrorCallback onError) {
        // Requires online mode and an available KVV token; otherwise the offline error is raised
        // without a request.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isAvailable()) {
            this.get(String.format("https://mycampus.imp.fu-berlin.de/direct/gradebook/site/%s.json", id), mLogin.getLoginTokenKVV().getCookies(), result -> {
                String stringResponse = result.getParsed();

                if(stringResponse == null) {
                    onError.onError(new NetworkError(101501, HttpURLConnection.HTTP_FORBIDDEN, "No gradebook retrieved!"));
                    return;
                }

                ArrayList<Grade> inserts = new ArrayList<>();

                JSONArray items;
                try {
                    JSONObject jsonObj = new JSONObject(stringResponse);
                    // The item array sits under the key assignments; without it the whole response
                    // counts as unparseable.
                    items = jsonObj.getJSONArray("assignments");
                } catch(JSONException e) {
                    e.printStackTrace();
                    onError.onError(new NetworkError(101502, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse gradebook!"));
                    return;
                }

                for(int i = 0; i < items.length(); ++i) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        // All three fields are optional: a missing grade becomes 0, a missing name
                        // null and missing points -1, so missing points do not look like a real 0.
                        double grade = item.optDouble("grade", 0);
                        String itemName = item.optString("itemName", null);
                        double points = item.optDouble("points", -1);
                        // Inserting at index 0 reverses the server order of the items.
                        inserts.add(0, new Grade(itemName, grade, points));
                    } catch(JSONException e) {
                        onError.onError(new NetworkError(101505, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse gradebook!"));
                        log.e("ID:", i, "JSON:", items);
                        e.printStackTrace();
                        return;
                    }
                }
                onUpdate.onResponse(inserts);
            }, e -> {
                // A 400 answer counts as success with an empty list; any other status is reported
                // as an error carrying that status.
                if(e.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    onUpdate.onResponse(new ArrayList<>());
                } else {
                    onError.onError(new NetworkError(101503, e.networkResponse.statusCode, "Cannot get gradebook!"));
                }
            });
        } else {
            onError.onError(new NetworkError(101504, HttpURLConnection.HTTP_INTERNAL_ERROR, "Currently running in offline mode!"));
        }
    }

    @Override
    protected void upgradeBB(String id, final NetworkCallback<ArrayList<Grade>> onUpdate, final NetworkErrorCallback onError) {
        // Requires online mode and an available BB token; otherwise the offline error is raised
        // without a request.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
            this.get(String.format("https://lms.fu-berlin.de/learn/api/public/v2/courses/%s/gradebook/columns", id), mLogin.getLoginTokenBB().getCookies(), result -> {
                String stringResponse = result.getParsed();

                if(stringResponse == null) {
                    onError.onError(new NetworkError(101511, HttpURLConnection.HTTP_BAD_REQUEST, "No gradebook columns retrieved!"));
                    return;
                }

                JSONArray gradeColumns;
                try {
                    JSONObject jsonObj = new JSONObject(stringResponse);
                    // Column definitions sit under results and are kept for the join inside the
                    // second request's callback.
                    gradeColumns = jsonObj.getJSONArray("results");
                } catch(JSONException e) {
                    e.printStackTrace();
                    onError.onError(new NetworkError(101512, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot parse gradebook columns!"));
                    return;
                }

                // The grades request runs only after the columns parsed, and names the user by the
                // BB token's id.
                this.get(String.format("https://lms.fu-berlin.de/learn/api/public/v2/courses/%s/gradebook/users/%s", id, mLogin.getLoginTokenBB().getId()), mLogin.getLoginTokenBB().getCookies(), resultGrades -> {
                    String stringResponseGrades = resultGrades.getParsed();

                    if(stringResponseGrades == null) {
                        onError.onError(new NetworkError(101513, HttpURLConnection.HTTP_BAD_REQUEST, "No gradebook entries retrieved!"));
                        return;
                    }

                    JSONArray userGrades;
                    try {
                        JSONObject jsonObj = new JSONObject(stringResponseGrades);
                        userGrades = jsonObj.getJSONArray("results");
                    } catch(JSONException e) {
                        e.printStackTrace();
                        onError.onError(new NetworkError(101514, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot parse gradebook entries!"));
                        return;
                    }


                    ArrayList<Grade> inserts = new ArrayList<>();

                    // Every grade is compared with every column; grades whose columnId matches no
                    // column are dropped, and a grade matching several columns is added once per
                    // match.
                    for(int iGrade = 0; iGrade < userGrades.length(); ++iGrade)
                        for(int iGradeColumn = 0; iGradeColumn < gradeColumns.length(); ++iGradeColumn) {
                            try {
                                JSONObject grade = userGrades.getJSONObject(iGrade);
                                JSONObject column = gradeColumns.getJSONObject(iGradeColumn);

                                if(grade.getString("columnId").equals(column.getString("id"))) {
                                    String gradeTitle = column.getString("name");
                                    // A grade without displayGrade or score gives 0, and a column
                                    // without score.possible gives a maximum of 0.
                                    JSONObject score = grade.optJSONObject("displayGrade");
                                    double gradeScore = score != null ? score.optDouble("score", 0) : 0;
                                    JSONObject maxGradeObj = column.optJSONObject("score");
                                    double maxGrade = maxGradeObj != null ? maxGradeObj.optDouble("possible", 0) : 0;
                                  // Output follows the order of the user grades, then the columns,
                                  // without the reversal used on the KVV path.
                                  inserts.add(new Grade(gradeTitle, gradeScore, maxGrade));
                                }
                            } catch(JSONException e) {
                                // Any malformed grade or column abandons every grade collected so
                                // far.
                                onError.onError(new NetworkError(101515, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot parse grades!"));
                                log.e("ID:", iGrade, "JSON-grades:", userGrades);
                                log.e("ID:", iGradeColumn, "JSON-gradeColumns:", gradeColumns);
                                e.printStackTrace();
                                return;
                            }
                        }
                  onUpdate.onResponse(inserts);
                }, e -> {
                    // A failure of the grades request is always reported with the server's status,
                    // with no empty-list fallback.
                    onError.onError(new NetworkError(101516, e.networkResponse.statusCode, "Cannot get gradebook columns!"));
                });
            }, e -> {
              // If the columns request is refused with 403, the module counts as having no grades
              // and an empty list is returned; other statuses become an error.
              if(e.networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
                    onUpdate.onResponse(new ArrayList<>());
              else
                  onError.onError(new NetworkError(101517, e.networkResponse.statusCode, "Cannot get gradebook entries!"));
            });
        } else {
            onError.onError(new NetworkError(101510, HttpURLConnection.HTTP_INTERNAL_ERROR, "Currently running in offline mode!"));
        }
    }

}
