/*
 * Builds and keeps the signed-in user's module list by merging course memberships from two web
 * services: sites on mycampus (KVV) and courses on lms (BB). recv puts two steps on a
 * NewAsyncQueue: the first waits for any pending login restore, and the second either returns the
 * held Modules or fetches KVV, then BB into the same Modules object, merges the result into
 * mModules, notifies the listener and stores it. Each per-course request counts down a shared
 * one-element int array, and the callback runs when the count reaches zero. Parsed courses are
 * cached in CacheKVVCourse and CacheBBCourse, which are loaded lazily. A 401 or 403 answer
 * triggers one login refresh and a fresh recv.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;

import androidx.arch.core.util.Function;

import de.zaltevel.fuplanner.services.kvv.types.CacheBBCourse;
import de.zaltevel.fuplanner.services.kvv.types.CacheKVVCourse;
import de.zaltevel.fuplanner.services.kvv.types.Lecturer;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Semester;
import de.zaltevel.fuplanner.tools.NewAsyncQueue;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;
import de.zaltevel.fuplanner.tools.network.Result;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * get, getContext and log are not declared in this class and are reached through the superclass
 * HTTPService.
 */
public class ModulesList extends HTTPService {

    /**
     * Runs the steps of recv one after another; a step passes control on by calling mQueue.next().
     */
    private final NewAsyncQueue mQueue = new NewAsyncQueue();
    private final KVVListener mListener;
    private final Login mLogin;
    /**
     * Null means no list is loaded. The constructor, reloadIfOutdated and delete change it, and
     * the first successful fetch in recv sets it.
     */
    private Modules mModules;
    /**
     * Read through cacheKVVCourse() rather than directly, because it stays null until first use.
     */
    private CacheKVVCourse mKVVCache;
    /**
     * Read through cacheBBCourse(), which loads it on first use.
     */
    private CacheBBCourse mBBCache;
    private ModulesListLecturer mLecturer;

    @SuppressWarnings("WeakerAccess")
    ModulesList(Login login, KVVListener listener, Context context) {
        super(context);
        mLogin = login;
        mListener = listener;

        restore();
    }

    public String getUsername() {
        return mModules != null ? mModules.getUsername() : null;
    }

    /**
     * Reloads only when a list is already held and storage reports a newer version; an IOException
     * is printed and the current list is kept.
     */
    public void reloadIfOutdated() {
        try {
            if(mModules != null && mModules.isNewerVersionInStorage(getContext()))
                restore();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with a retry budget of 1, which allows up to two forced reloads before failing.
     */
    public void find(String id, NetworkCallback<Modules.Module> cb, NetworkErrorCallback e) {
        find(id, cb, e, 1);
    }

    /**
     * Trace for an id that stays missing: find(1) reloads and calls find(0), find(0) reloads again
     * and calls find(-1), and find(-1) reports error 101107.
     */
    private void find(String id, NetworkCallback<Modules.Module> cb, NetworkErrorCallback e, int retryCount) {
        // Drops the held list only when both login tokens exist and both belong to a user other
        // than the list's owner. A single mismatching or absent token keeps the list.
        if(mModules != null && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isOtherUser(mModules.getUsername()) && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isOtherUser(mModules.getUsername()))
            delete();
        if(retryCount < 0) {
            log.t("Too many retires", retryCount);
            e.onError(new NetworkError(101107, -1, "Too many retries!"));
            return;
        }
        Modules.Module res = null;
        if(mModules != null)
            res = mModules.get(id);
        if (res != null) {
            cb.onResponse(res);
        } else {
            // update=true forces a network fetch even though a list is held, so a module added
            // since the last fetch can be found.
            recv(modules -> find(id, cb, e, retryCount - 1), e, true, 1);
        }
    }

    /**
     * Does nothing when no list is held; a failed save is only printed.
     */
    void store() {
        if(mModules != null)
            try {
                mModules.save(getContext());
            } catch(IOException e) {
                e.printStackTrace();
            }
    }

    private void restore() {
        try {
            // A missing file is the normal first-run case and is ignored silently; other load
            // errors are printed and leave mModules null.
            mModules = Modules.load(getContext());
        } catch(FileNotFoundException ignore) {} catch(IOException e) {
            e.printStackTrace();
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        // With nothing stored, the list is fetched at once with a no-op callback, and any error
        // goes to the log.
        if(mModules == null)
            recv(modules -> {}, log::e);
    }

    /**
     * Removes both the stored copy and the in-memory list, so the next recv or find fetches again.
     */
    public void delete() {
        if(mModules != null) {
            mModules.delete(getContext());
            mModules = null;
        }
    }

    public void recv(NetworkCallback<Modules> cb, NetworkErrorCallback errorCb) {
        // Defaults to update=false, which returns the held list without network access when one
        // exists.
        recv(cb, errorCb, false);
    }

    public void recv(NetworkCallback<Modules> cb, NetworkErrorCallback errorCb, boolean update) {
        // Public calls get one login-refresh retry.
        recv(cb, errorCb, update, 1);
    }

    private void recv(NetworkCallback<Modules> cb, NetworkErrorCallback errorCb, boolean update, int retryCount) {
        if(mModules != null && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isOtherUser(mModules.getUsername()) && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isOtherUser(mModules.getUsername()))
            delete();
        // First step: makes sure a pending login restore has finished, so the tokens read by
        // upgradeKVV and upgradeBB are current.
        mQueue.add(() -> {
            if(!mLogin.isLoginPending())
                mQueue.next();
            else {
                // Moves on whatever the restore result r is; a failed restore then surfaces as an
                // error from the fetch.
                mLogin.restoreOnlineLogin(r -> {
                    mQueue.next();
                });
            }
        });
        mQueue.add(() -> {
            // With a held list and no forced update, the caller gets it at once and the queue
            // moves on.
            if(mModules != null && !update) {
                cb.onResponse(mModules);
                mQueue.next();
            } else {
                // Builds an error handler that retries after a login refresh for the given login type
                Function<Integer, NetworkErrorCallback> authRetryHandler = type -> r -> {
                    // Refreshes only for 401 or 403 while retries remain. The fresh recv adds new
                    // steps to the queue, and next() lets them run after this one. With the public
                    // budget of 1, a second 401 goes to errorCb. Several failures below are
                    // reported with status 403, so they also trigger a refresh.
                    if(retryCount > 0 && (r.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || r.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN)) {
                        mLogin.refreshLogin(loginToken -> {
                            recv(cb, errorCb, update, retryCount - 1);
                            mQueue.next();
                        }, r2 -> {
                            errorCb.onError(r2);
                            mQueue.next();
                        }, type);
                    } else {
                        errorCb.onError(r);
                        mQueue.next();
                    }
                };
                // KVV is fetched first, and its Modules object is then extended by BB. Each
                // service's errors get a handler bound to its own logout type.
                upgradeKVV(modules -> upgradeBB(modules, newModules -> {
                    // The first fetch adopts newModules directly. Later fetches merge through
                    // updateList, and only a reported change notifies the listener and saves.
                    if (mModules == null)
                        mModules = newModules;
                    else if (mModules.updateList(newModules)) {
                        mListener.onModuleListChange();
                        store();
                    }
                    // Passes the held mModules, not newModules, so callers always see the merged
                    // object.
                    cb.onResponse(mModules);
                    mQueue.next();
                }, authRetryHandler.apply(Login.LOGOUT_BB)), authRetryHandler.apply(Login.LOGOUT_KVV));
            }
        });
    }

    private void upgradeKVV(NetworkCallback<Modules> cb, NetworkErrorCallback errorCb) {
        // Saves the KVV cache after a complete pass and before handing on; a failed save is only
        // printed.
        NetworkCallback<Modules> cbKVV = modules -> {
            try {
                cacheKVVCourse().save(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            cb.onResponse(modules);
        };

        // Offline mode or no KVV token gives error 101110 with status 500, which the auth handler
        // does not retry.
        if (mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null) {
            final Modules modules = new Modules(mLogin.getLoginTokenKVV().getUsername());
            // An unavailable token yields an empty Modules for this user, and the cache save in
            // cbKVV is skipped.
            if (!mLogin.getLoginTokenKVV().isAvailable()) {
                cb.onResponse(modules);
                return;
            }
            get("https://mycampus.imp.fu-berlin.de/direct/membership.json?_validateSession=", mLogin.getLoginTokenKVV().getCookies(), r -> {
                final String result = r.getParsed();
                // A missing body is reported with status 403, so the auth handler in recv
                // refreshes the login and retries.
                if (result == null) {
                    errorCb.onError(new NetworkError(101111, 403, "No membership list retrieved!"));
                    return;
                }

                final JSONArray arr;
                try {
                    arr = new JSONObject(result).getJSONArray("membership_collection");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCb.onError(new NetworkError(101112, 403, "Cannot parse membership list!"));
                    return;
                }
                // One-element array so the lambdas can decrement it. It starts at the number of
                // memberships, and an empty membership list completes at once.
                final int[] numberOfRequests = {arr.length()};
                if (numberOfRequests[0] == 0)
                    cbKVV.onResponse(modules);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        // Site id is the text between "/site/" and the next slash in
                        // locationReference. A reference without it ends the loop through the
                        // NoSuchFieldException catch.
                        final String siteId = Regex.regex("/site/([^/]*)", arr.getJSONObject(i).getString("locationReference"));
                        // A cached site avoids its request; a clone is added so the list and the
                        // cache hold separate objects.
                        Modules.Module cachedModule = cacheKVVCourse().getKVVCourse(siteId);
                        if (cachedModule != null) {
                            modules.addModule(cachedModule.clone());
                            if (--numberOfRequests[0] == 0)
                                cbKVV.onResponse(modules);
                            continue;
                        }
                        get(String.format("https://mycampus.imp.fu-berlin.de/direct/site/%s.json?_validateSession=", siteId), mLogin.getLoginTokenKVV().getCookies(), r1 -> {
                            final String result1 = r1.getParsed();
                            // Reported as error 101113 with status 403.
                            if (result1 == null) {
                                errorCb.onError(new NetworkError(101113, 403, "No site retrieved!"));
                                return;
                            }
                            final JSONObject json;
                            try {
                                json = new JSONObject(result1);

                                // term_eid is optional; without it the module has no semester.
                                final String termId = json.getJSONObject("props").optString("term_eid", null);
                                final Semester semester = termId != null ? new Semester(termId) : null;
                                final Set<String> lvNumbers = new HashSet<>();
                                final String lvNumbersStr = json.getJSONObject("props").optString("kvv_lvnumbers", null);
                                if (lvNumbersStr != null) {
                                    // Every digit run becomes one number, e.g. "12345, 67890"
                                    // gives {"12345", "67890"}.
                                    for (MatchResult match : Regex.allMatches("[0-9]+", lvNumbersStr))
                                        lvNumbers.add(match.group());
                                }
                                final String courseName = json.getString("entityTitle");
                                final Set<Lecturer> lecturers = new LinkedHashSet<>();
                                final String lecturersStr = json.getJSONObject("props").optString("kvv_lecturers", null);
                                if (lecturersStr != null) {
                                    // Lecturers are separated by '#', and entries of two
                                    // characters or fewer are dropped, e.g. "A#Dr. X" keeps only
                                    // "Dr. X". The LinkedHashSet keeps the given order.
                                    for (String lecturer : lecturersStr.split("#")) {
                                        if (lecturer.length() > 2)
                                            lecturers.add(new Lecturer(lecturer));
                                    }
                                }
                                // Course type defaults to "Projekt". The description goes through
                                // PartModules.fromHtml and is stored as a String.
                                Modules.Module module = modules.addModule(
                                        semester,
                                        lvNumbers,
                                        courseName,
                                        lecturers,
                                        json.getJSONObject("props").optString("kvv_coursetype", "Projekt"),
                                        String.valueOf(PartModules.fromHtml(json.optString("description", ""))),
                                        json.getString("id"),
                                        Modules.TYPE_KVV
                                );
                                // Stores a clone under the site id so later passes skip this
                                // request.
                                cacheKVVCourse().setKVVCourse(siteId, module.clone());
                            } catch (JSONException e) {
                                // Parse failures are only logged and not passed to errorCb, so one
                                // bad site does not fail the whole list.
                                log.e(new NetworkError(101114, 403, "Cannot parse site!"));
                                log.e("JSON:", result1);
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                log.e(new NetworkError(101115, 403, "Cannot parse site!"));
                                e.printStackTrace();
                            }
                            // A site that fails to parse is counted too, so the list is still reported.
                            if (--numberOfRequests[0] == 0)
                                cbKVV.onResponse(modules);
                        }, e ->
                                errorCb.onError(new NetworkError(101116, e.networkResponse.statusCode, "Cannot get parse!")));
                    } catch (JSONException e) {
                        // A JSON error on a membership entry reports 101117 and stops the loop. A
                        // missing /site/ part reports 101118 and returns. In both cases the
                        // remaining entries are not requested.
                        log.e("ID:", i, "JSON:", arr);
                        e.printStackTrace();
                        errorCb.onError(new NetworkError(101117, 403, "Cannot parse membership list!"));
                        break;
                    } catch (NoSuchFieldException e) {
                        log.e("ID:", i, "JSON:", arr);
                        e.printStackTrace();
                        errorCb.onError(new NetworkError(101118, 403, "Cannot parse membership list!"));
                        return;
                    }
                }
            }, e ->
                    errorCb.onError(new NetworkError(101119, e.networkResponse.statusCode, "Cannot get membership list!")));
        } else {
            errorCb.onError(new NetworkError(101110, 500, "Currently running in offline mode!"));
        }
    }

    private void upgradeBB(Modules modules, NetworkCallback<Modules> cb, NetworkErrorCallback errorCb) {
        // Runs once when every BB course, including its lecturer lookup, is done; it saves the BB
        // cache and completes recv.
        NetworkCallback<Modules> cbBB = modules1 -> {
            try {
                cacheBBCourse().save(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            cb.onResponse(modules1);
        };
        // Runs once every course has its basic data, before lecturer lookups finish, so the
        // listener can show an early list.
        NetworkCallback<Modules> cbBBPartial = modules1 -> {
            try {
                cacheBBCourse().save(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mListener.onModuleListPartiallyUpdated(modules1);
        };

        // Offline mode or no BB token gives error 101120 with status 500.
        if (mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null) {
            // An unavailable BB token passes the KVV result through unchanged.
            if (!mLogin.getLoginTokenBB().isAvailable()) {
                cb.onResponse(modules);
                return;
            }
            get(String.format("https://lms.fu-berlin.de/learn/api/public/v1/users/%s/courses?fields=courseId,dataSourceId", mLogin.getLoginTokenBB().getId()), mLogin.getLoginTokenBB().getCookies(), r -> {
                final String result = r.getParsed();
                if (result == null) {
                    errorCb.onError(new NetworkError(101121, 403, "No module list retrieved!"));
                    return;
                }

                final JSONArray arr;
                try {
                    final JSONObject moduleList = new JSONObject(result);
                    arr = moduleList.getJSONArray("results");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCb.onError(new NetworkError(101122, 403, "Cannot parse module list!"));
                    return;
                }
                final int[] numberOfRequests = {arr.length()};
                final int[] numberOfRequestsPartial = {arr.length()};
                // With no BB courses only cbBB runs; the partial callback is not called.
                if (arr.length() == 0)
                    cbBB.onResponse(modules);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        final String courseId = arr.getJSONObject(i).getString("courseId");
                        // A course known to duplicate a KVV module is counted as done without
                        // adding anything or making a request.
                        if(cacheBBCourse().hasKVVCourseID(courseId)) {
                            if(--numberOfRequestsPartial[0] == 0)
                                cbBBPartial.onResponse(modules);
                            if(--numberOfRequests[0] == 0)
                                cbBB.onResponse(modules);
                            continue;
                        }
                        // A cached BB module, lecturers included, is reused as a clone.
                        Modules.Module cachedModule = cacheBBCourse().getBBCourse(courseId);
                        if(cachedModule != null) {
                            modules.addModule(cachedModule.clone());
                            if(--numberOfRequestsPartial[0] == 0)
                                cbBBPartial.onResponse(modules);
                            if(--numberOfRequests[0] == 0)
                                cbBB.onResponse(modules);
                            continue;
                        }
                        get(String.format("https://lms.fu-berlin.de/learn/api/v1/courses/%s?fields=name,courseId,description", courseId), mLogin.getLoginTokenBB().getCookies(), new ModulesListResponseListener(this, errorCb, modules, courseId, numberOfRequests, cbBB, numberOfRequestsPartial, cbBBPartial), e1 ->
                                errorCb.onError(new NetworkError(101126, e1.networkResponse.statusCode, "Cannot get module list!")));
                    } catch (JSONException e1) {
                        log.e(new NetworkError(101123, 403, "Cannot parse course entry"));
                        log.e("ID:", i, "JSON:", arr);
                        e1.printStackTrace();

                    }
                }
            }, e ->
                    errorCb.onError(new NetworkError(101125, e.networkResponse.statusCode, "Cannot get module list!")));
        } else {
            errorCb.onError(new NetworkError(101120, 500, "Currently running in offline mode!"));
        }
    }

    /**
     * Handles the answer for one BB course entry of upgradeBB. The two counters and callbacks are
     * the ones upgradeBB shares between all of its courses.
     */
    void onModulesResult(NetworkErrorCallback errorCb, Modules modules, String courseId, int[] numberOfRequests, NetworkCallback<Modules> cbBB, int[] numberOfRequestsPartial, NetworkCallback<Modules> cbBBPartial, Result r) {
        final String result = r.getParsed();
        // Reported as 101124 with status 403, which the auth handler treats as a reason to refresh
        // the login.
        if (result == null) {
            errorCb.onError(new NetworkError(101124, 403, "No course entry retrieved!"));
            return;
        }

        try {
            final JSONObject courseJson = new JSONObject(result);
            final String courseName = courseJson.getString("name");
            Semester semester;
            String lvType;
            final Set<String> lvNumbers = new HashSet<>();
            final String description = courseJson.optString("description", null);
            //example: SE_B1.1termBio7_20141W
            boolean moduleAlreadyExisting = false;
            try {
                // Example: "ABC_VL_12345_2014W" gives type "VL", number "12345", year 2014 and
                // term "W". A NoSuchFieldException from here, or a year that fails to parse, leads
                // to no semester and type "Projekt".
                Matcher m = Regex.match("[A-Za-z0-9]*_([A-Za-z0-9]*)_([A-Za-z0-9]*)_([0-9]{2,})([WS]+)", courseJson.getString("courseId"));
                lvType = m.group(1);
                final String nr = m.group(2);
                final int year = Integer.valueOf(m.group(3));
                // Only exactly "W" gives SEM_WS; "S" or any other run of W/S
                // gives SEM_SS.
                final int termNo = m.group(4).equals("W") ? Semester.SEM_WS : Semester.SEM_SS;
                // Keeps two digits of the year: 2014 % 100 gives 14.
                semester = new Semester(termNo, year % 100);
                lvNumbers.add(nr);
                // A BB course is a duplicate when any module already in the list, KVV modules
                // included, has the same course number.
                for (Modules.Module course : modules) {
                    if (course.lvNumber.contains(nr)) {
                        moduleAlreadyExisting = true;
                        break;
                    }
                }
            } catch (NoSuchFieldException | NumberFormatException e1) {
                log.e(e1);
                semester = null;
                lvType = "Projekt";
            }
            // A new module is added with no lecturers. The partial count drops at once, but the
            // full count drops only when the lecturer lookup returns, whether it succeeds or
            // fails. The cache entry is written only on success.
            if (!moduleAlreadyExisting) {
                Modules.Module module = modules.addModule(
                        semester,
                        lvNumbers,
                        courseName,
                        new LinkedHashSet<>(),
                        lvType,
                        description,
                        courseId,
                        Modules.TYPE_BB
                );
                lecturer().getBBLecturers(courseId, lecturers1 -> {
                    module.setLecturers(lecturers1);
                    cacheBBCourse().setBBCourse(courseId, module.clone());

                    if(--numberOfRequests[0] == 0)
                        cbBB.onResponse(modules);
                }, e2 -> {
                    log.e(e2);
                    if(--numberOfRequests[0] == 0)
                        cbBB.onResponse(modules);
                });
                if(--numberOfRequestsPartial[0] == 0)
                    cbBBPartial.onResponse(modules);
            } else {
                // Records the course as a KVV duplicate, so later passes skip it at the
                // hasKVVCourseID check without a request.
                cacheBBCourse().addKVVCourseID(courseId);
                if(--numberOfRequestsPartial[0] == 0)
                    cbBBPartial.onResponse(modules);
                if(--numberOfRequests[0] == 0)
                    cbBB.onResponse(modules);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            log.e(new NetworkError(101125, 403, "Cannot parse course entry!"));
            if(--numberOfRequestsPartial[0] == 0)
                cbBBPartial.onResponse(modules);
            if(--numberOfRequests[0] == 0)
                cbBB.onResponse(modules);
        }
    }

    /**
     * Created on first use and then reused for every lecturer lookup.
     */
    private ModulesListLecturer lecturer() {
        if(mLecturer == null)
            mLecturer = new ModulesListLecturer(getContext(), mLogin);
        return mLecturer;
    }

    /**
     * Load errors are printed and replaced by a new empty cache, so callers never get null.
     */
    private CacheBBCourse cacheBBCourse() {
        if(mBBCache == null)
            try {
                mBBCache = CacheBBCourse.load(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        if(mBBCache == null)
            mBBCache = new CacheBBCourse();
        return mBBCache;
    }

    /**
     * Same lazy load as cacheBBCourse: any failure falls back to a new empty cache.
     */
    private CacheKVVCourse cacheKVVCourse() {
        if(mKVVCache == null)
            try {
                mKVVCache = CacheKVVCourse.load(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        if(mKVVCache == null)
            mKVVCache = new CacheKVVCourse();
        return mKVVCache;
    }

}
