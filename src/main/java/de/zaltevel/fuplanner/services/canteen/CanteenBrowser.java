/*
 * Fetches canteens, their opening days and each day's meals from the OpenMensa web API, and keeps
 * them in a Canteens object that is saved to and loaded from local storage. Each public getter
 * queues its work in an AsyncQueue under a key for that item. When stored data is present and
 * force is false, it answers from that data. Otherwise it downloads, merges the result into the
 * stored object, saves and responds. With force set, the CanteenListener is told of completion
 * before the caller's callback, and download errors are routed through errorOnCallback, which
 * notifies it as well.
 */
package de.zaltevel.fuplanner.services.canteen;

import android.content.Context;
import android.os.Build;

import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.services.canteen.types.CanteenListener;
import de.zaltevel.fuplanner.services.canteen.types.Canteens;
import de.zaltevel.fuplanner.services.canteen.types.Day;
import de.zaltevel.fuplanner.tools.AsyncQueue;
import de.zaltevel.fuplanner.tools.network.HTTPService;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanteenBrowser extends HTTPService {
    private final Context context;
    /**
     * This is the context itself, which must implement CanteenListener; it is told when a forced
     * fetch completes or a download fails.
     */
    private CanteenListener mListener;
    private final AsyncQueue queue = new AsyncQueue();
    /**
     * Stays null if loading the saved list fails, so the first getCanteens call then downloads the
     * list.
     */
    private Canteens canteens;

    public CanteenBrowser(Context context) {
        super(context);
        this.context = context;

        if (context instanceof CanteenListener) {
            mListener = (CanteenListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CanteenListener");
        }

        try {
            canteens = Canteens.load(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void getCanteens(NetworkCallback<Canteens> cb, NetworkErrorCallback ecb){
        getCanteens(cb, ecb, false);
    }

    public void getCanteens(NetworkCallback<Canteens> cb, NetworkErrorCallback ecb, final boolean force){
        final String key = "list";
        queue.add(key, () -> {
            // Both success paths call queue.next(key) after responding, while failures go through
            // queue.check for the same key.
            if(canteens != null && !force) {
                cb.onResponse(canteens);
                queue.next(key);
            } else{
                upgradeCanteens((fetched) -> {
                    // The first download becomes the stored list; later downloads are merged into
                    // the existing object through update rather than replacing it.
                    if (canteens == null) {
                        canteens = fetched;
                    } else {
                        canteens.update(fetched);
                    }
                    save();
                    saveOnCallback(cb, force).onResponse(canteens);
                    queue.next(key);
                }, queue.check(key, errorOnCallback(ecb)));
            }
        });
    }

    private void upgradeCanteens(NetworkCallback<Canteens> cb, NetworkErrorCallback ecb){
        // On API 19 (Android 4.4) and below no request is made, and an empty list is returned for
        // getCanteens to store or merge.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            cb.onResponse(new Canteens());
            return;
        }

        // The request uses a fixed location and radius. HTTP failures are reported with the
        // response status code, or -1 when there was no response.
        String url = "https://openmensa.org/api/v2/canteens?near[lat]=52.449743&near[lng]=13.282245&near[dist]=7";
        get(url, null, (result) -> {

            String response = result.getParsed();

            if(response == null){
                ecb.onError(new NetworkError(201101, 403, "No canteen list retrieved!"));
                return;
            }

            Canteens canteen_list = new Canteens();

            try {
                JSONArray a = new JSONArray(response);
                for (int i = 0; i < a.length(); ++i) {
                    JSONObject object = a.getJSONObject(i);

                    int id = object.getInt("id");
                    String name = object.getString("name");
                    String city = object.getString("city");
                    String address = object.getString("address");

                    // The coordinates default to 0; otherwise they are read from the first and
                    // second entries of the coordinates array.
                    double latitude = 0;
                    double longitude = 0;
                    JSONArray coordinates = object.getJSONArray("coordinates");
                    if(coordinates != null){
                        latitude = coordinates.getDouble(0);
                        longitude = coordinates.getDouble(1);
                    }

                    // Only canteens whose id appears in Canteens.availableCanteens are kept; any
                    // others in the response are skipped.
                    for (int canteenId: Canteens.availableCanteens){
                        if(canteenId == id){
                            canteen_list.addCanteen(id, name, city, address, latitude, longitude);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // One malformed entry fails the whole list, and nothing is passed to cb.
                ecb.onError(new NetworkError(201102, 403, "Cannot parse canteen list!"));
                return;
            }

            cb.onResponse(canteen_list);
        }, (e) -> ecb.onError(new NetworkError(201103, e.networkResponse != null ? e.networkResponse.statusCode : -1, "Cannot get canteen list!")));
    }

    public void getCanteen(Canteen canteen, NetworkCallback<Canteen> cb, NetworkErrorCallback ecb){
        getCanteen(canteen, cb, ecb, false);
    }

    public void getCanteen(Canteen canteen, NetworkCallback<Canteen> cb, NetworkErrorCallback ecb, final boolean force){
        // canteen is null for a canteen the list no longer has.
        if(canteen == null) {
            ecb.onError(new NetworkError(201204, 404, "Canteen not in canteen list!"));
            return;
        }
        // Each canteen id gets its own key, so repeated requests for the same canteen share a key
        // while different canteens get separate ones.
        final String key = "canteen" + canteen.getId();
        queue.add(key, () -> {
            // A canteen with no days yet (size 0) is always downloaded, even without force.
            if(canteen.size() > 0 && !force) {
                cb.onResponse(canteen);
                queue.next(key);
            } else {
                upgradeCanteen(canteen, (fetched) -> {
                    canteen.update(fetched);
                    save();
                    saveOnCallback(cb, force).onResponse(canteen);
                    queue.next(key);
                }, queue.check(key, errorOnCallback(ecb)));
            }
        });
    }

    private void upgradeCanteen(Canteen canteen, NetworkCallback<Canteen> cb, NetworkErrorCallback ecb){
        // On API 19 and below the canteen comes back unchanged, so getCanteen then merges it with
        // itself.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            cb.onResponse(canteen);
            return;
        }

        String url = String.format("https://openmensa.org/api/v2/canteens/%s/days", canteen.getId());
        get(url, null, (result) -> {

            String response = result.getParsed();

            if(response == null){
                ecb.onError(new NetworkError(201201, 403, "No day list retrieved!"));
                return;
            }

            try {
                JSONArray a = new JSONArray(response);
                for (int i = 0; i < a.length(); ++i) {
                    JSONObject object = a.getJSONObject(i);

                    String date = object.getString("date");
                    boolean closed = object.getBoolean("closed");

                    // Each date string becomes a Calendar through Canteen.keyToCalendar and is
                    // added, with its closed flag, directly to the canteen passed in.
                    canteen.addDay(Canteen.keyToCalendar(date), closed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ecb.onError(new NetworkError(201202, 403, "Cannot parse day list!"));
                return;
            }

            cb.onResponse(canteen);
        }, (e) -> ecb.onError(new NetworkError(201203, e.networkResponse != null ? e.networkResponse.statusCode : -1, "Cannot get day list!")));
    }

    public void getDay(Day day, NetworkCallback<Day> cb, NetworkErrorCallback ecb){
        getDay(day, cb, ecb, false);
    }
    public void getDay(Day day, NetworkCallback<Day> cb, NetworkErrorCallback ecb, final boolean force){
        // The key joins the canteen id and the date key with "@@@", so requests for the same
        // canteen and date share one key.
        final String key = "day" + day.getCanteenId() + "@@@" + Canteen.calendarToKey(day.getCalendar());
        queue.add(key, () -> {
            if(day.size() > 0 && !force) {
                cb.onResponse(day);
                queue.next(key);
            } else {
                upgradeDay(day, (fetched) -> {
                    day.update(fetched);
                    save();
                    saveOnCallback(cb, force).onResponse(day);
                    queue.next(key);
                }, queue.check(key, errorOnCallback(ecb)));
            }
        });
    }

    private void upgradeDay(Day day, NetworkCallback<Day> cb, NetworkErrorCallback ecb){
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            cb.onResponse(day);
            return;
        }

        // The date in the path comes from Canteen.calendarToKey, the same form used in the queue
        // key.
        String url = String.format("https://openmensa.org/api/v2/canteens/%s/days/%s/meals/", day.getCanteenId(), Canteen.calendarToKey(day.getCalendar()));
        get(url, null, (result) -> {

            String response = result.getParsed();

            if(response == null){
                ecb.onError(new NetworkError(201301, 403, "No meal list retrieved!"));
                return;
            }

            try {
                JSONArray a = new JSONArray(response);
                for (int i = 0; i < a.length(); ++i) {
                    JSONObject object = a.getJSONObject(i);

                    int id = object.getInt("id");
                    String name = object.getString("name");
                    String category = object.getString("category");

                    double students = 0;
                    double employees = 0;
                    double others = 0;
                    JSONObject prices = object.getJSONObject("prices");
                    // Missing prices fall back along the chain others, employees, students. With
                    // only students 2.5 given, others and employees are -1. With only others 4.0
                    // given, all three are 4.0.
                    if(prices != null){
                        others = prices.optDouble("others", -1);
                        employees = prices.optDouble("employees", others);
                        students = prices.optDouble("students", employees);
                    }

                    String[] notes;
                    JSONArray arrayNotes = object.getJSONArray("notes");
                    // Notes are copied in order into a plain array; an empty notes array gives a
                    // zero-length array.
                    notes = new String[arrayNotes.length()];
                    for(int j = 0; j < arrayNotes.length(); ++j){
                        notes[j] = arrayNotes.getString(j);
                    }

                    day.addMeal(id, name, category, students, employees, others, notes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ecb.onError(new NetworkError(201302, 403, "Cannot parse meal list!"));
                return;
            }

            cb.onResponse(day);
        }, (e) -> ecb.onError(new NetworkError(201303, e.networkResponse != null ? e.networkResponse.statusCode : -1, "Cannot get meal list!")));
    }

    /**
     * Each successful fetch passes through here before its callback. An IOException while writing
     * is only printed, so the caller's callback still runs.
     */
    private void save(){
        try {
            canteens.save(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps cb so that a forced fetch first calls onCanteenRefreshCompleted(false) on the
     * listener, while a fetch without force reaches cb directly.
     */
    private <T> NetworkCallback<T> saveOnCallback(NetworkCallback<T> cb, boolean force) {
        return (result -> {
            if(force) {
                mListener.onCanteenRefreshCompleted(false);
            }
            cb.onResponse(result);
        });
    }

    /**
     * Wraps ecb so that every download error first calls onCanteenRefreshCompleted(true), whether
     * or not the fetch was forced.
     */
    private NetworkErrorCallback errorOnCallback(NetworkErrorCallback ecb) {
        return (d) -> {
            mListener.onCanteenRefreshCompleted(true);
            ecb.onError(d);
        };
    }
}
