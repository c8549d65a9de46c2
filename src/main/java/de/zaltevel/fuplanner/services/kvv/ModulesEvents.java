/*
 * Provides the event list of one module from either of two sources for PartModules. The KVV path
 * reads the site calendar as JSON with the KVV login cookies. The BB path first looks the module
 * up in the module list, then maps its first lecture number to a course catalogue number through
 * ModulesEventsNumber and scrapes the catalogue's public HTML page, turning each appointment block
 * into an Event. getPart and setPart read and replace the cached list on the module.
 */
package de.zaltevel.fuplanner.services.kvv;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.zaltevel.fuplanner.services.kvv.types.Event;
import de.zaltevel.fuplanner.services.kvv.types.EventList;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Semester;
import de.zaltevel.fuplanner.tools.Regex;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.network.NetworkCallback;
import de.zaltevel.fuplanner.tools.network.NetworkError;
import de.zaltevel.fuplanner.tools.network.NetworkErrorCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.MatchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModulesEvents extends PartModules<EventList> {

    /**
     * Created on first use by eventNumbers, so its cache is loaded from storage only when the BB
     * path needs it.
     */
    private ModulesEventsNumber mEventNumbers;

    ModulesEvents(Login login, ModulesList modules, Context context) {
        super(login, modules, context);
    }

    @Override
    protected EventList getPart(Modules.Module module) {
        return module.events;
    }

    @Override
    protected boolean setPart(Modules.Module module, EventList events) {
        // The change flag comes from a hash code comparison, as for the other parts; equal hashes
        // count as unchanged.
        boolean changed = module.events == null || module.events.hashCode() != events.hashCode();
        module.events = events;
        return changed;
    }

    @Override
    protected void upgradeKVV(String id, final NetworkCallback<EventList> onUpdate, final NetworkErrorCallback onError) {
        // Requires online mode and an available KVV token; otherwise the offline error is raised
        // without a request.
        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenKVV() != null && mLogin.getLoginTokenKVV().isAvailable()) {
            this.get("https://mycampus.imp.fu-berlin.de/direct/calendar/site/" + id + ".json?detailed=true&_validateSession=", mLogin.getLoginTokenKVV().getCookies(), result -> {
                String stringResponse = result.getParsed();

                if(stringResponse == null) {
                    onError.onError(new NetworkError(101401, HttpURLConnection.HTTP_FORBIDDEN, "No events retrieved!"));
                    return;
                }

                EventList events = new EventList();

                JSONArray calendar;
                try {
                    JSONObject jsonObj = new JSONObject(stringResponse);
                    // calendar_collection must exist; a missing key or broken JSON ends with a
                    // parse error.
                    calendar = jsonObj.getJSONArray("calendar_collection");
                } catch(JSONException e) {
                    e.printStackTrace();
                    onError.onError(new NetworkError(101402, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse events!"));
                    return;
                }

                // One malformed entry discards every event parsed so far; unlike assignments, the
                // server order is kept.
                for(int i = 0; i < calendar.length(); ++i) {
                    try {
                        JSONObject event = calendar.getJSONObject(i);
                        String eventId = event.getString("eventId");
                        String eventType = event.getString("type");
                        String title = event.getString("title");
                        String courseID = event.getString("siteId");
                        long duration = event.getLong("duration");
                        // The start comes from the nested firstTime object and is stored together
                        // with duration as the server gives them, without conversion.
                        long timeStart = event.getJSONObject("firstTime").getLong("time");
                        String location = event.getString("location");

                        events.add(new Event(eventId, eventType, title, duration, timeStart, courseID, location));
                    } catch(JSONException e) {
                        onError.onError(new NetworkError(101405, HttpURLConnection.HTTP_FORBIDDEN, "Cannot parse events!"));
                        e.printStackTrace();
                        log.e("ID:", i, "JSON:", calendar);
                        return;
                    }
                }
                onUpdate.onResponse(events);
            }, e -> {
                onError.onError(new NetworkError(101403, e.networkResponse.statusCode, "Cannot get events!"));
            });
        } else {
            onError.onError(new NetworkError(101404, HttpURLConnection.HTTP_INTERNAL_ERROR, "Currently running in offline mode!"));
        }
    }

    @Override
    protected void upgradeBB(String id, final NetworkCallback<EventList> onUpdate, final NetworkErrorCallback onError) {
        // On KitKat and older the BB path does no work and reports an empty list.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            onUpdate.onResponse(new EventList());
            return;
        }

        if(mLogin.isInOnlineMode() && mLogin.getLoginTokenBB() != null && mLogin.getLoginTokenBB().isAvailable()) {
            // The module list is fetched first so that the module's semester and lecture numbers
            // are known; its errors go straight to onError.
            this.mList.recv(modules -> {
                Modules.Module module = modules.get(id);
                if(module == null) {
                    onError.onError(new NetworkError(101416, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot get events!"));
                    return;
                }

                Semester latestSemester = modules.getLatestSemester();

                // Modules from a semester other than the latest one are not scraped again: their
                // stored events, or an empty list, are returned.
                if(module.semester != null && !module.semester.equals(latestSemester)) {
                    if(module.events != null)
                        onUpdate.onResponse(module.events);
                    else
                        onUpdate.onResponse(new EventList());
                    return;
                }

                // Without a lecture number there is nothing to look up, so the result is an empty
                // list rather than an error.
                if(module.lvNumber.size() == 0) {
                    onUpdate.onResponse(new EventList());
                    return;
                }

                // Only the first lecture number from the collection's iterator is used; any others
                // are ignored.
                eventNumbers().getVVNumber(module.lvNumber.iterator().next(), number -> {
                    // An empty string means the catalogue search gave no redirect, which is
                    // handled as a module with no events.
                    if(number.equals("")) {
                        onUpdate.onResponse(new EventList());
                        return;
                    }

                    // The catalogue page is fetched without cookies.
                    super.get("https://www.fu-berlin.de/vv/de/lv/" + number, null, result -> {

                        String stringResponse = result.getParsed();

                        if(stringResponse == null) {
                            onError.onError(new NetworkError(101411, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot get events!"));
                            return;
                        }

                        EventList events = new EventList();

                        // Each non-greedy match covers one appointment block up to its first
                        // closing span; [^~] lets the match run across line breaks.
                        for(MatchResult entry : Regex.allMatches("<span id=\"link_to_details_[^~]*?</span>", stringResponse)) {

                            String fullEntry = entry.group(0);

                            String time;
                            String title;
                            try {
                                // The time is the whole match, weekday, date, start and end; a
                                // block without it is logged and skipped, since start and duration
                                // cannot be computed.
                                time = Regex.regex("[A-Z][a-z], [0-9]{2}\\.[0-9]{2}\\.[0-9]{4} [0-9]{2}:[0-9]{2} - [0-9]{2}:[0-9]{2}", fullEntry, 0);
                            } catch(NoSuchFieldException e) {
                                log.e(new NetworkError(101412, HttpURLConnection.HTTP_BAD_REQUEST, "Cannot get events!"));
                                e.printStackTrace();
                                continue;
                            }

                            try {
                                // The title is optional; a missing or empty course title falls
                                // back to the module's own title.
                                title = Regex.regex("<div class=\"course_title\">([^<]*?)</div>", fullEntry, 1);
                            } catch(NoSuchFieldException e) {
                                title = "";
                            }

                            if(TextUtils.isEmpty(title))
                                title = module.title;

                            ArrayList<String> nameList = new ArrayList<>();
                            ArrayList<String> roomsList = new ArrayList<>();

                            // Details columns are told apart by their label text: lecturer names
                            // are gathered from one, and room names, the trimmed text after the
                            // bold label, from the other.
                            for(MatchResult detail : Regex.allMatches("<div class=\"appointment_details_column\">[^~]*?</div>", fullEntry)) {
                                if(detail.group(0).contains("Dozenten:")) {
                                    for(MatchResult name : Regex.allMatches(">([^>]*?)<small class=\"phone_portal\">", detail.group(0))) {
                                        nameList.add(name.group(0).trim());
                                    }
                                } else if(detail.group(0).contains("Räume:")) {
                                    for(MatchResult room : Regex.allMatches("</b>([^~]*?)</p>", detail.group(0))) {
                                        roomsList.add(room.group(1).trim());
                                    }
                                }
                            }

                            // Characters 4 to 19 hold the date and start time after the two-letter
                            // weekday and comma, in the dd.MM.yyyy HH:mm form parsed next.
                            String startDateS = time.substring(4, 20);
                            // The duration below subtracts start from end in minutes: for 14:00 -
                            // 15:30 it is (15-14)*60 + 30-0 = 90 minutes, 5,400,000 ms, and one
                            // millisecond less, 5,399,999.
                            long startDate = UtilsDate.stringToMillis(startDateS, "dd.MM.yyyy HH:mm");

                            //e.g. Th, 25.07.2019 14:00 - 15:30

                            //17:09 15:00 (17-15) * 60 + 09-00
                            long duration = ((Integer.parseInt(time.substring(23, 25)) - Integer.parseInt(time.substring(15, 17))) * 60 + Integer.parseInt(time.substring(26, 28)) - Integer.parseInt(time.substring(18, 20))) * 60L * 1000L - 1;

                            // Rooms from every room column are joined with a comma and a space,
                            // giving an empty string when none were found.
                            String roomS = TextUtils.join(", ", roomsList);

                            // Scraped events have an empty event id, a fixed lecture type and the
                            // module id passed in as course id.
                            events.add(new Event("", "Class section - Lecture", title, duration, startDate, id, roomS));
                        }
                        // Unlike the KVV path, blocks that cannot be parsed are skipped instead of
                        // failing the whole list.
                        onUpdate.onResponse(events);
                    }, e -> {
                        onError.onError(new NetworkError(101415, e.networkResponse.statusCode, "Cannot get events!"));
                    });
                }, onError);
            }, onError);
        } else {
            onError.onError(new NetworkError(101414, HttpURLConnection.HTTP_INTERNAL_ERROR, "Currently running in offline mode!"));
        }

    }

    /**
     * Creates the lookup on first call and reuses it afterwards, so its cache is loaded once per
     * instance.
     */
    private ModulesEventsNumber eventNumbers() {
        if(mEventNumbers == null) {
            mEventNumbers = new ModulesEventsNumber(getContext());
        }
        return mEventNumbers;
    }

}
