/*
 * Resolves the lecturers of a Blackboard course, using a persistent CacheLecturer that holds each
 * course's list of non-student user ids and each user's Lecturer record. getBBLecturers first asks
 * the cache for the course's id list. On a hit it resolves each id through getBBLecturer;
 * otherwise it fetches the course's member list, keeps every member whose role is not "Student"
 * and resolves those. getBBLecturer answers from the cached record, or fetches the user, then
 * caches and saves the result. Parallel lookups are joined by a one-element int array counted down
 * per entry, and the caller is answered once, when it reaches zero.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import com.android.volley.VolleyError;

import de.zaltevel.fuplanner.services.kvv.types.CacheLecturer;
import de.zaltevel.fuplanner.services.kvv.types.Lecturer;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ModulesListLecturer extends HTTPService {

    /**
     * Login state: its online flag and its Blackboard token gate every request, and the token
     * supplies the cookies.
     */
    private final Login mLogin;
    /**
     * Cache shared by both lookups. It is written and saved after each fetched lecturer, and
     * through onLecturerResult after each course id list.
     */
    private final CacheLecturer mStorage;

    /**
     * Initialize a new service for getting the lecturers.
     */
    ModulesListLecturer(Context context, Login login) {
        super(context);
        mLogin = login;

        // A failed or null load falls back to an empty cache, so mStorage is never null and the
        // service just starts cold.
        CacheLecturer storage = null;
        try {
            storage = CacheLecturer.load(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (storage == null) {
            mStorage = new CacheLecturer();
        } else {
            mStorage = storage;
        }
    }

    /**
     * Get the lecturers of a given course
     */
    void getBBLecturers(final String courseId, final NetworkCallback<LinkedHashSet<Lecturer>> callback, final NetworkErrorCallback errorCallback) {
        // A non-null list means the course was resolved before. An empty list is a valid cached
        // answer, not a miss.
        ArrayList<String> lecturersStorage = mStorage.getLecturersPerCourse(courseId);

        if(lecturersStorage != null) {
            // Counts the outstanding lookups and is held in an array so the lambdas can decrement
            // it. For example, with three ids where one lookup fails, the set holding the two
            // found lecturers is delivered on the third reply.
            final int[] remain = {lecturersStorage.size()};
            LinkedHashSet<Lecturer> lecturers = new LinkedHashSet<Lecturer>();

            for (String userId : lecturersStorage) {
                getBBLecturer(userId, result -> {
                    lecturers.add(result);

                    if (--remain[0] == 0) {
                        callback.onResponse(lecturers);
                    }
                }, error -> {
                    this.log.e(error);
                    if (--remain[0] == 0) {
                        callback.onResponse(lecturers);
                    }
                });
            }

            // With no ids, no lookup runs that could reach zero, so the empty set is answered
            // here.
            if(lecturersStorage.size() == 0) {
                callback.onResponse(lecturers);
            }
        } else {
            // Without online mode and an available Blackboard token, the course is not requested
            // and 102100 is reported.
            if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
                String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/courses/%s/users?fields=userId,courseRoleId", courseId);
                get(url, mLogin.getLoginTokenBB().getCookies(), (Result result) -> {
                    String data = result.getParsed();

                    if(data == null) {
                        errorCallback.onError(new NetworkError(102101, 403, "No lecturers retrieved!"));
                        return;
                    }

                    JSONArray results;
                    try {
                        JSONObject joResults = new JSONObject(data);
                        results = joResults.getJSONArray("results");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.onError(new NetworkError(102102, 403, "Cannot parse lecturers!"));
                        return;
                    }

                    LinkedHashSet<Lecturer> lecturers = new LinkedHashSet<Lecturer>();
                    // One count per result entry. Students, failed lookups and unparsable entries
                    // each count down too, so the join completes once every entry has been
                    // handled.
                    final int[] remain = {results.length()};

                    // Collects the non-student ids in response order. The list goes to
                    // ModulesListLecturerCallback together with the course id, and that callback
                    // receives the finished set.
                    final ArrayList<String> userIds = new ArrayList<String>();
                    NetworkCallback<LinkedHashSet<Lecturer>> callbackLecturer = new ModulesListLecturerCallback(this, courseId, userIds, callback, lecturers);

                    for (int i = 0; i < results.length(); i++) {
                        try {
                            JSONObject bbRes = results.getJSONObject(i);

                            final String userId = bbRes.getString("userId");
                            final String role = bbRes.getString("courseRoleId");

                            // Any role other than "Student" is treated as a lecturer, so course
                            // members of every other role are included.
                            if(!"Student".equals(role)) {
                                userIds.add(userId);

                                getBBLecturer(userId, lecturer -> {
                                    lecturers.add(lecturer);

                                    if (--remain[0] == 0) {
                                        callbackLecturer.onResponse(lecturers);
                                    }
                                }, error -> {
                                    this.log.e(error);
                                    if (--remain[0] == 0) {
                                        callbackLecturer.onResponse(lecturers);
                                    }
                                });
                            } else {
                                if (--remain[0] == 0) {
                                    callbackLecturer.onResponse(lecturers);
                                }
                            }
                        } catch (JSONException e) {
                            this.log.e(new NetworkError(102103, 403, "Cannot parse lecturers!"));
                            this.log.e("ID:", i, "JSON:", results);
                            e.printStackTrace();

                            if (--remain[0] == 0) {
                                callbackLecturer.onResponse(lecturers);
                            }
                        }
                    }

                    // An empty member list never triggers a countdown, so the join callback is
                    // called directly.
                    if (results.length() == 0) {
                        callbackLecturer.onResponse(lecturers);
                    }
                }, (VolleyError error) -> {
                    errorCallback.onError(new NetworkError(102104, error.networkResponse.statusCode, "Error retrieving lecturers!"));
                });
            } else {
                errorCallback.onError(new NetworkError(102100, 500, "Currently running in offline mode!"));
            }
        }
    }

    /**
     * Stores the course's lecturer ids and answers getBBLecturers. collected is the set the
     * lecturers were gathered in, so it is the same set as result.
     */
    void onLecturerResult(String courseId, ArrayList<String> userIds, NetworkCallback<LinkedHashSet<Lecturer>> callback, LinkedHashSet<Lecturer> collected, LinkedHashSet<Lecturer> result) {
        // Caching the id list makes later calls for this course take the cached path and skip the
        // member-list request.
        mStorage.setLecturersPerCourse(courseId, userIds);
        try {
            mStorage.save(getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        callback.onResponse(result);
    }

    private void getBBLecturer(final String userId, final NetworkCallback<Lecturer> callback, final NetworkErrorCallback errorCallback) {
        // Cached records are answered synchronously, so a caller's countdown can already run
        // inside its own loop.
        Lecturer lecturerStorage = mStorage.getLecturer(userId);

        if(lecturerStorage != null) {
            callback.onResponse(lecturerStorage);
        } else {
            if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
                String url = String.format("https://lms.fu-berlin.de/learn/api/public/v1/users/%s?fields=userName,name", userId);
                get(url, mLogin.getLoginTokenBB().getCookies(), (Result result) -> {
                    String data = result.getParsed();

                    if(data == null) {
                        errorCallback.onError(new NetworkError(102111, 403, "No lecturer retrieved!"));
                        return;
                    }

                    try {
                        JSONObject bbUser = new JSONObject(data);
                        String zedat = bbUser.getString("userName");
                        String name = bbUser.getJSONObject("name").getString("given");
                        String lastname = bbUser.getJSONObject("name").getString("family");

                        // The address is the Blackboard user name with a fixed mail domain
                        // appended; the final true is passed to Lecturer as is.
                        Lecturer lecturer = new Lecturer(name, lastname, zedat + "@zedat.fu-berlin.de", true);
                        // The record is cached and saved before answering. A failed save is only
                        // printed, and the lecturer is still returned.
                        mStorage.setLecturer(userId, lecturer);

                        try {
                            mStorage.save(getContext());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        callback.onResponse(lecturer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.onError(new NetworkError(102112, 403, "Cannot parse lecturer!"));
                    }
                }, error -> {
                    errorCallback.onError(new NetworkError(102113, error.networkResponse.statusCode, "Error retrieving lecturer!"));
                });
            } else {
                errorCallback.onError(new NetworkError(102110, 500, "Currently running in offline mode!"));
            }
        }
    }
}
