/*
 * Answers HTTP requests on the loopback interface for the sign-in, course-site, Blackboard,
 * catalogue and canteen hosts. It picks the handler by the X-Forwarded-Host header and builds each
 * answer from the data.json tree that start() loads, so start() must run before any request and
 * before stubs.port is read. handle() merges the query string and any POST form into one map and
 * parses the cookies. It then dispatches, applies the failHost or alter settings and writes the
 * reply, and any exception becomes a 500. Sign-in runs in steps across hosts: a service's login
 * start redirects to the IdP, which sets a flow cookie, takes the credentials by POST and returns
 * a form holding a one-use token. The service's SAML2/POST endpoint trades that token for a
 * Shibboleth cookie, and its login endpoint trades that cookie for a session cookie. All sessions
 * share sSessions, keyed by kind and id, and last thirty minutes, while dates in the replies count
 * from today, so the same data gives moving dates.
 */
package de.zaltevel.fuplanner.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the five servers the app talks to (see shared STANDINS.md): the sign-in server
 * identity.fu-berlin.de, the course sites mycampus.imp.fu-berlin.de, the Blackboard server
 * lms.fu-berlin.de, the course catalogue www.fu-berlin.de/vv and the canteen API openmensa.org.
 * One HTTP server on 127.0.0.1 (a free port, published as the system property stubs.port) tells
 * them apart by the X-Forwarded-Host header of StubNetwork's route. Its answers are built from
 * data.json beside this class, per user, course and today's date. Sign-in hands out sessions,
 * and every data call checks them (unknown or expired: 403).
 */
public final class StubServer {
    private static final String IDP = "https://identity.fu-berlin.de/idp-fub/profile/SAML2/Redirect/SSO";
    private static final long SESSION_MILLIS = 30 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] WEEKDAYS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    private static HttpServer sServer;
    private static JSONObject sData;
    private static final AtomicInteger sRequests = new AtomicInteger();
    /** kind + ":" + id -> {user or service, extra, expiry}. */
    private static final Map<String, String[]> sSessions = new ConcurrentHashMap<>();
    private static volatile String sFailingHost;
    private static volatile String sAlteredPath;
    private static volatile UnaryOperator<String> sAlteration;

    private StubServer() {}

    /** Starts the server once and sets stubs.port. */
    public static synchronized void start() {
        try {
            if (sServer == null) {
                try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
                    sData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                sServer.createContext("/", StubServer::handle);
                sServer.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                sServer.start();
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        }
        System.setProperty("stubs.port", String.valueOf(sServer.getAddress().getPort()));
    }

    /** Number of requests answered so far. */
    public static int requestCount() {
        return sRequests.get();
    }

    /** Makes every request to the host (e.g. "openmensa.org") fail with 503 as a server down would; null ends it. */
    public static void failHost(String host) {
        sFailingHost = host;
    }

    /** Passes the bodies of replies whose path contains pathPart through edit, as a server sending other data would; null ends it. */
    public static void alter(String pathPart, UnaryOperator<String> edit) {
        sAlteration = edit;
        sAlteredPath = pathPart;
    }

    /** Ends the sessions of the course sites and Blackboard, as a server restart or timeout would. */
    public static void expireSessions() {
        sSessions.keySet().removeIf(key -> key.startsWith("kvv:") || key.startsWith("bb:"));
    }

    /** Adds an announcement of today to a course site, as its lecturer posting one would. */
    public static synchronized void addAnnouncement(String siteId, String id, String title) {
        JSONObject site = find("sites", "id", siteId);
        site.optJSONArray("announcements").put(obj("id", id, "title", title, "body", "<p>" + title + "</p>", "by", owner(site), "days", 0));
    }

    /** Removes an announcement from a course site. */
    public static synchronized void removeAnnouncement(String siteId, String id) {
        JSONArray items = find("sites", "id", siteId).optJSONArray("announcements");
        for (int i = items.length() - 1; i >= 0; i--)
            if (items.optJSONObject(i).optString("id").equals(id))
                items.remove(i);
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final String body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    /** A reply without content; errors carry a short text, as an HTTP client expects an error page. */
    private static Reply status(int status) {
        return status >= 400 ? new Reply(status, "text/plain", "Error " + status) : new Reply(status, null, null);
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", value.toString());
    }

    private static Reply html(String page) {
        return new Reply(200, "text/html", "<html><body>" + page + "</body></html>");
    }

    private static Reply redirect(String location) {
        return status(302).header("Location", location);
    }

    private static void handle(HttpExchange x) throws IOException {
        sRequests.incrementAndGet();
        Reply reply;
        try {
            String host = x.getRequestHeaders().getFirst("X-Forwarded-Host");
            Map<String, String> query = parse(x.getRequestURI().getRawQuery(), "&");
            Map<String, String> cookies = parse(x.getRequestHeaders().getFirst("Cookie"), ";");
            if ("POST".equals(x.getRequestMethod()))
                query.putAll(parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&"));
            String path = x.getRequestURI().getPath();
            switch (host != null && host.equals(sFailingHost) ? "down" : String.valueOf(host)) {
                case "down": reply = status(503); break;
                case "identity.fu-berlin.de": reply = identity(x.getRequestMethod(), path, query, cookies); break;
                case "mycampus.imp.fu-berlin.de": reply = campus(path, query, cookies); break;
                case "lms.fu-berlin.de": reply = blackboard(path, query, cookies); break;
                case "www.fu-berlin.de": reply = catalogue(path, query); break;
                case "openmensa.org": reply = canteens(path, query); break;
                default: reply = status(421);
            }
            String altered = sAlteredPath;
            UnaryOperator<String> edit = sAlteration;
            if (altered != null && edit != null && path.contains(altered) && reply.body != null) {
                Reply edited = new Reply(reply.status, reply.type, edit.apply(reply.body));
                edited.headers.addAll(reply.headers);
                reply = edited;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500);
        }
        x.getResponseHeaders().set("Cache-Control", "no-store");
        if (reply.type != null)
            x.getResponseHeaders().set("Content-Type", reply.type
                    + (reply.type.startsWith("text/") || reply.type.endsWith("json") ? "; charset=utf-8" : ""));
        for (String[] header : reply.headers)
            x.getResponseHeaders().add(header[0], header[1]);
        byte[] body = reply.body == null || "HEAD".equals(x.getRequestMethod()) ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
        x.close();
    }

    /** "a=1&b=2" (or "a=1; b=2" for cookies), URL-decoded; null gives an empty map. */
    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> map = new HashMap<>();
        if (text == null)
            return map;
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    // ---- sessions ----

    private static String newId() {
        return String.format("%032x", new BigInteger(128, RANDOM));
    }

    private static String open(String kind, String owner, String extra) {
        String id = newId();
        sSessions.put(kind + ":" + id, new String[]{owner, extra, String.valueOf(System.currentTimeMillis() + SESSION_MILLIS)});
        return id;
    }

    /** The session's {owner, extra}, or null when unknown or expired. */
    private static String[] session(String kind, String id) {
        String[] s = id == null ? null : sSessions.get(kind + ":" + id);
        if (s != null && Long.parseLong(s[2]) < System.currentTimeMillis()) {
            sSessions.remove(kind + ":" + id);
            return null;
        }
        return s;
    }

    // ---- data helpers ----

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2)
                o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            items.add(a.optJSONObject(i));
        return items;
    }

    private static List<String> strings(JSONObject o, String key) {
        List<String> items = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            items.add(a.optString(i));
        return items;
    }

    private static JSONObject find(String listKey, String field, String value) {
        for (JSONObject o : list(sData, listKey))
            if (o.optString(field).equals(value))
                return o;
        return null;
    }

    /** A student or staff member by Blackboard id or user name. */
    private static JSONObject person(String field, String value) {
        JSONObject p = find("users", field, value);
        return p != null ? p : find("staff", field, value);
    }

    private static LocalDateTime at(int days, String time) {
        return LocalDate.now().plusDays(days).atTime(LocalTime.parse(time));
    }

    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String iso(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    /** Dates of an item: its 'days' from today, or its 'weekday' in the weeks from two before to four after this one. */
    private static List<LocalDate> dates(JSONObject item) {
        List<LocalDate> dates = new ArrayList<>();
        if (item.has("weekday")) {
            LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            for (int week = -2; week <= 4; week++)
                dates.add(monday.plusDays(item.optInt("weekday") - 1 + 7L * week));
        } else {
            dates.add(LocalDate.now().plusDays(item.optInt("days")));
        }
        return dates;
    }

    /** {winter?, two-digit year} of the semester 'offset' terms from the current one. */
    private static int[] term(int offset) {
        LocalDate today = LocalDate.now();
        int month = today.getMonthValue();
        boolean winter = month >= 10 || month <= 3;
        int year = (month <= 3 ? today.getYear() - 1 : today.getYear()) % 100;
        for (int i = 0; i > offset; i--) {
            if (!winter)
                year = (year + 99) % 100;
            winter = !winter;
        }
        return new int[]{winter ? 1 : 0, year};
    }

    // ---- identity.fu-berlin.de ----

    private static Reply identity(String method, String path, Map<String, String> query, Map<String, String> cookies) {
        if (!path.equals("/idp-fub/profile/SAML2/Redirect/SSO"))
            return status(404);
        if (!query.containsKey("execution")) {
            // a service's login start: a valid IdP session answers at once
            String sp = query.get("sp");
            String[] idp = session("idp", cookies.get("shib_idp_session"));
            if (idp != null)
                return samlForm(idp[0], sp);
            return redirect(IDP + "?execution=e1s1").header("Set-Cookie", "JSESSIONID=" + open("flow", sp, null) + "; Path=/idp-fub;");
        }
        String[] flow = session("flow", cookies.get("JSESSIONID"));
        if (flow == null)
            return status(403);
        if (!method.equals("POST"))
            return html("<form method=\"post\"><input name=\"j_username\"/><input type=\"password\" name=\"j_password\"/></form>");
        JSONObject user = find("users", "user", String.valueOf(query.get("j_username")));
        if (user == null || !user.optString("password").equals(query.get("j_password")))
            return redirect(IDP + "?execution=e1s2");
        String idp = open("idp", user.optString("user"), null);
        return samlForm(user.optString("user"), flow[0]).header("Set-Cookie", "shib_idp_session=" + idp + "; Path=/idp-fub;");
    }

    /**
     * The SAMLResponse field here is only a random one-use session id. In the SAML 2.0 HTTP-POST
     * binding it carries a base64-encoded, signed XML assertion that the service checks.
     */
    private static Reply samlForm(String user, String sp) {
        return html("<form method=\"post\" action=\"https://" + sp + "/Shibboleth.sso/SAML2/POST\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + open("saml", user, sp) + "\"/></form>");
    }

    /** The login start of a service: a redirect to the IdP. */
    private static Reply loginStart(String sp) {
        return redirect(IDP + "?SAMLRequest=" + newId() + "&sp=" + sp);
    }

    /** POST /Shibboleth.sso/SAML2/POST: a SAML response issued for this service opens its Shibboleth session. */
    private static Reply assertion(String sp, Map<String, String> form) {
        String token = form.get("SAMLResponse");
        String[] saml = session("saml", token);
        if (saml == null || !sp.equals(saml[1]))
            return status(403);
        sSessions.remove("saml:" + token);
        return redirect("https://" + sp + "/").header("Set-Cookie",
                "_shibsession_" + newId() + "=" + open("shib", saml[0], sp) + "; Path=/; HttpOnly;");
    }

    private static String shibUser(String sp, Map<String, String> cookies) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            String[] s = cookie.getKey().startsWith("_shibsession_") ? session("shib", cookie.getValue()) : null;
            if (s != null && sp.equals(s[1]))
                return s[0];
        }
        return null;
    }

    // ---- mycampus.imp.fu-berlin.de (course sites) ----

    private static final String CAMPUS = "mycampus.imp.fu-berlin.de";
    private static final String CAMPUS_URL = "https://" + CAMPUS;

    private static Reply campus(String path, Map<String, String> query, Map<String, String> cookies) {
        if (path.equals("/Shibboleth.sso/Login"))
            return loginStart(CAMPUS);
        if (path.equals("/Shibboleth.sso/SAML2/POST"))
            return assertion(CAMPUS, query);
        if (path.equals("/sakai-login-tool/container")) {
            String user = shibUser(CAMPUS, cookies);
            if (user == null)
                return status(403);
            return redirect(CAMPUS_URL + "/portal").header("Set-Cookie", "JSESSIONID=" + open("kvv", user, null) + "; Path=/;");
        }
        String[] s = session("kvv", cookies.get("JSESSIONID"));
        if (s == null)
            return status(403);
        JSONObject user = find("users", "user", s[0]);
        Matcher m;
        if ((m = match("/direct/profile/([^/]+)\\.json", path)) != null)
            return m.group(1).equals(s[0]) ? json(obj("id", s[0], "displayName", user.optString("given") + " " + user.optString("family"),
                    "email", s[0] + "@zedat.fu-berlin.de")) : status(403);
        if (path.equals("/direct/membership.json")) {
            JSONArray memberships = new JSONArray();
            for (String site : strings(user, "sites"))
                memberships.put(obj("locationReference", "/site/" + site));
            return json(obj("membership_collection", memberships));
        }
        if ((m = match("/direct/(?:(\\w+)/)?site/([^/]+)\\.json", path)) != null || (m = match("/access/content/\\w+/([^/]+)/.*", path)) != null) {
            String siteId = m.group(m.groupCount());
            JSONObject site = find("sites", "id", siteId);
            if (site == null || !strings(user, "sites").contains(siteId))
                return status(403);
            return m.groupCount() == 1 ? file(site, path) : siteData(m.group(1) == null ? "site" : m.group(1), site, s[0]);
        }
        return status(404);
    }

    private static Reply siteData(String tool, JSONObject site, String user) {
        String id = site.optString("id");
        JSONArray items = new JSONArray();
        switch (tool) {
            case "site": {
                int[] term = term(site.optInt("term"));
                return json(obj("id", id, "entityTitle", site.optString("title"), "description", site.optString("description"),
                        "props", obj("term_eid", String.format("%s %02d", term[0] == 1 ? "WS" : "SS", term[1]),
                                "kvv_lvnumbers", site.optString("numbers"), "kvv_lecturers", site.optString("lecturers"),
                                "kvv_coursetype", site.optString("type"))));
            }
            case "announcement":
                for (JSONObject a : list(site, "announcements"))
                    items.put(obj("announcementId", a.optString("id"), "title", a.optString("title"), "body", a.optString("body"),
                            "createdByDisplayName", a.optString("by"), "createdOn", millis(at(a.optInt("days"), "09:00")),
                            "attachments", attachments(site, "Announcements", a)));
                return json(obj("announcement_collection", items));
            case "assignment":
                for (JSONObject a : list(site, "assignments"))
                    items.put(obj("id", a.optString("id"), "title", a.optString("title"), "instructions", a.optString("instructions"),
                            "dueTime", obj("time", millis(at(a.optInt("days"), "23:59"))), "gradebookItemName", a.opt("grade"),
                            "gradeScale", a.optString("scale"), "attachments", attachments(site, "Assignments", a)));
                return json(obj("assignment_collection", items));
            case "calendar": {
                int n = 0;
                for (JSONObject e : list(site, "events"))
                    for (LocalDate date : dates(e))
                        items.put(calendarEvent(id, n++, e.optString("type"), e.optString("title"), date.atTime(LocalTime.parse(e.optString("time"))),
                                e.optInt("minutes"), e.optString("location")));
                // Sakai lists each assignment's due date as a deadline
                for (JSONObject a : list(site, "assignments"))
                    items.put(calendarEvent(id, n++, "Deadline", a.optString("title"), at(a.optInt("days"), "23:59"), 0, ""));
                return json(obj("calendar_collection", items));
            }
            case "gradebook":
                if (!site.has("gradebook"))
                    return status(400);
                for (JSONObject g : list(site, "gradebook"))
                    items.put(obj("itemName", g.optString("item"), "points", g.optDouble("points"), "grade", g.optJSONObject("grades").opt(user)));
                return json(obj("assignments", items));
            case "content":
                // The site's root collection always gets this fixed modification date, while each
                // file's date is derived from its 'days'. Sakai reports the collection's real last
                // change.
                items.put(obj("author", owner(site), "title", site.optString("title"), "modifiedDate", "20000101000000000",
                        "url", CAMPUS_URL + "/access/content/group/" + id + "/", "visible", true, "type", "collection", "container", "/content/group/"));
                for (JSONObject f : list(site, "files")) {
                    String path = f.optString("path");
                    boolean folder = path.endsWith("/");
                    String name = path.replaceFirst("/$", "");
                    items.put(obj("author", owner(site), "title", name.substring(name.lastIndexOf('/') + 1),
                            "modifiedDate", at(f.optInt("days"), "09:00").format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")),
                            "url", CAMPUS_URL + "/access/content/group/" + id + "/" + path, "visible", true,
                            "type", folder ? "collection" : f.optString("type"), "container", "/content/group/" + id + "/" + name.substring(0, name.lastIndexOf('/') + 1)));
                }
                return json(obj("content_collection", items));
            default:
                return status(404);
        }
    }

    private static JSONObject calendarEvent(String siteId, int n, String type, String title, LocalDateTime start, int minutes, String location) {
        return obj("eventId", siteId + "-e" + n, "type", type, "title", title, "siteId", siteId, "duration", minutes * 60000L,
                "firstTime", obj("time", millis(start)), "location", location);
    }

    private static String owner(JSONObject site) {
        return site.optString("lecturers").split("#")[0];
    }

    private static JSONArray attachments(JSONObject site, String tool, JSONObject item) {
        JSONArray a = new JSONArray();
        for (String name : strings(item, "files"))
            a.put(obj("name", name, "url", CAMPUS_URL + "/access/content/attachment/" + site.optString("id") + "/" + tool + "/" + item.optString("id") + "/" + name));
        return a;
    }

    /** /access/content/...: the bytes of a file the site lists (its resources and attachments). */
    private static Reply file(JSONObject site, String path) {
        String id = site.optString("id");
        String type = null;
        for (JSONObject f : list(site, "files"))
            if (!path.endsWith("/") && path.equals("/access/content/group/" + id + "/" + f.optString("path")))
                type = f.optString("type");
        for (String[] tool : new String[][]{{"announcements", "Announcements"}, {"assignments", "Assignments"}})
            for (JSONObject item : list(site, tool[0]))
                for (String name : strings(item, "files"))
                    if (path.equals("/access/content/attachment/" + id + "/" + tool[1] + "/" + item.optString("id") + "/" + name))
                        type = "application/octet-stream";
        // A matched file gets a one-line text body naming the file and site, sent with the listed
        // content type, rather than the file's real bytes.
        return type == null ? status(404)
                : new Reply(200, type, "Stand-in file " + path.substring(path.lastIndexOf('/') + 1) + " of " + site.optString("title") + "\n");
    }

    // ---- lms.fu-berlin.de (Blackboard) ----

    private static final String LMS = "lms.fu-berlin.de";
    private static final String LMS_URL = "https://" + LMS;

    /** The Blackboard course id, e.g. X_Vorlesung_19300301_25W for the winter semester 2025/26. */
    private static String courseId(JSONObject course) {
        int[] term = term(course.optInt("term"));
        return course.optString("courseId") + String.format("_%02d%s", term[1], term[0] == 1 ? "W" : "S");
    }

    private static JSONObject course(String courseId) {
        for (JSONObject c : list(sData, "courses"))
            if (courseId(c).equals(courseId))
                return c;
        return null;
    }

    /** The Blackboard course with the id if the user is a member of it, else null. */
    private static JSONObject memberCourse(JSONObject user, String courseId) {
        JSONObject course = course(courseId);
        return course != null && strings(user, "courses").contains(course.optString("key")) ? course : null;
    }

    private static JSONObject bbUser(JSONObject p) {
        return obj("id", p.optString("bbId"), "userName", p.optString("user"), "studentId", p.opt("studentId"),
                "name", obj("given", p.optString("given"), "family", p.optString("family")));
    }

    private static JSONObject content(JSONObject c) {
        return obj("id", c.optString("id"), "title", c.optString("title"), "created", iso(at(c.optInt("days"), "09:00")),
                "contentHandler", obj("id", c.has("children") ? "resource/x-bb-folder" : "resource/x-bb-document"), "body", c.opt("body"));
    }

    private static JSONObject findContent(List<JSONObject> contents, String id) {
        for (JSONObject c : contents) {
            JSONObject found = c.optString("id").equals(id) ? c : findContent(list(c, "children"), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * This never adds a paging object, so each list arrives whole in one response. The Blackboard
     * Learn REST API instead splits long lists into pages linked through paging.nextPage.
     */
    private static Reply results(JSONArray results) {
        return json(obj("results", results));
    }

    private static Reply blackboard(String path, Map<String, String> query, Map<String, String> cookies) {
        if (path.equals("/lms-apps/login/sso/index.php"))
            return loginStart(LMS);
        if (path.equals("/Shibboleth.sso/SAML2/POST"))
            return assertion(LMS, query);
        if (path.equals("/webapps/bb-auth-provider-shibboleth-bb_bb60/execute/shibbolethLogin")) {
            String user = shibUser(LMS, cookies);
            if (user == null)
                return status(403);
            String secure = newId();
            return redirect(query.getOrDefault("returnUrl", LMS_URL + "/")).header("Set-Cookie",
                    "session_id=" + open("bb", user, secure) + "; s_session_id=" + secure + "; Path=/;");
        }
        String[] s = session("bb", cookies.get("session_id"));
        if (s == null || !s[1].equals(cookies.get("s_session_id")))
            return status(403);
        JSONObject user = find("users", "user", s[0]);
        JSONArray items = new JSONArray();
        Matcher m;
        if (path.equals("/learn/api/public/v1/users/")) {
            JSONObject p = person("user", String.valueOf(query.get("userName")));
            if (p != null)
                items.put(bbUser(p));
            return results(items);
        }
        if ((m = match("/learn/api/public/v1/users/([^/]+)/courses", path)) != null) {
            if (!m.group(1).equals(user.optString("bbId")))
                return status(403);
            for (String key : strings(user, "courses"))
                items.put(obj("courseId", courseId(find("courses", "key", key)), "dataSourceId", "_2_1"));
            return results(items);
        }
        if ((m = match("/learn/api/public/v1/users/([^/]+)", path)) != null) {
            JSONObject p = person("bbId", m.group(1));
            return p == null ? status(404) : json(bbUser(p));
        }
        if ((m = match("/bbcswebdav/(xid|pid)/([^/]+)/([^/]+)/([^/]+)(/.*)?", path)) != null)
            return download(m, user);
        if ((m = match("/learn/api/(?:public/)?v\\d/courses/([^/]+)(/.*)?", path)) == null)
            return status(404);
        JSONObject course = memberCourse(user, m.group(1));
        if (course == null)
            return status(403);
        String cid = m.group(1);
        String rest = path.substring(path.indexOf(cid) + cid.length());
        if (rest.isEmpty())
            return json(obj("id", cid, "courseId", cid, "name", course.optString("name"), "description", course.optString("description")));
        if (rest.equals("/users")) {
            for (String staff : strings(course, "staff"))
                items.put(obj("userId", staff, "courseRoleId", "Instructor"));
            for (JSONObject u : list(sData, "users"))
                if (strings(u, "courses").contains(course.optString("key")))
                    items.put(obj("userId", u.optString("bbId"), "courseRoleId", "Student"));
            return results(items);
        }
        if (rest.equals("/announcements")) {
            for (JSONObject a : list(course, "announcements"))
                items.put(obj("id", a.optString("id"), "title", a.optString("title"), "body", obj("rawText", a.optString("body")),
                        "startDateRestriction", iso(at(a.optInt("days"), "09:00")), "creatorUserId", strings(course, "staff").get(0)));
            return items.length() == 0 ? status(400) : results(items);
        }
        if (rest.equals("/gradebook/columns")) {
            for (JSONObject c : list(course, "columns"))
                items.put(obj("id", c.optString("id"), "name", c.optString("name"), "score", obj("possible", c.optDouble("possible"))));
            return items.length() == 0 ? status(403) : results(items);
        }
        if ((m = match("/gradebook/users/([^/]+)", rest)) != null) {
            if (!m.group(1).equals(user.optString("bbId")))
                return status(403);
            for (JSONObject c : list(course, "columns"))
                if (c.optJSONObject("grades").has(s[0]))
                    items.put(obj("columnId", c.optString("id"), "displayGrade", obj("score", c.optJSONObject("grades").optDouble(s[0]))));
            return results(items);
        }
        if (rest.equals("/contents/") || rest.equals("/contents")) {
            for (JSONObject c : list(course, "contents"))
                items.put(content(c));
            return results(items);
        }
        if ((m = match("/contents/([^/]+)/(children|attachments)(?:/([^/]+)/download)?", rest)) != null) {
            JSONObject c = findContent(list(course, "contents"), m.group(1));
            if (c == null || (m.group(2).equals("children") != c.has("children")))
                return status(404);
            if (m.group(3) != null)
                return redirect(LMS_URL + "/bbcswebdav/xid/" + cid + "/" + m.group(1) + "/" + m.group(3));
            for (JSONObject child : list(c, m.group(2).equals("children") ? "children" : "files"))
                items.put(m.group(2).equals("children") ? content(child) : obj("id", child.optString("id"), "fileName", child.optString("name")));
            return results(items);
        }
        return status(404);
    }

    /** The two redirects and the bytes of an attachment download: xid -> pid -> the file. */
    private static Reply download(Matcher m, JSONObject user) {
        JSONObject course = memberCourse(user, m.group(2));
        if (course == null)
            return status(403);
        JSONObject c = findContent(list(course, "contents"), m.group(3));
        for (JSONObject f : c == null ? new ArrayList<JSONObject>() : list(c, "files")) {
            if (!f.optString("id").equals(m.group(4)))
                continue;
            if (m.group(1).equals("xid"))
                return redirect("/bbcswebdav/pid/" + m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/" + f.optString("name"));
            // The final download answers with a one-line text naming the file and course, not the
            // real bytes of the attachment.
            return new Reply(200, "application/octet-stream", "Stand-in file " + f.optString("name") + " of " + course.optString("name") + "\n");
        }
        return status(404);
    }

    // ---- www.fu-berlin.de/vv (course catalogue) ----

    private static Reply catalogue(String path, Map<String, String> query) {
        Matcher m;
        if (path.equals("/vv/de/search")) {
            for (JSONObject c : list(sData, "courses")) {
                String number = c.optString("courseId").replaceFirst(".*_", "");
                if (number.equals(query.get("query")) && c.has("vv"))
                    return redirect("https://www.fu-berlin.de/vv/de/lv/" + c.optJSONObject("vv").optString("id") + "?query="
                            + URLEncoder.encode(number, StandardCharsets.UTF_8));
            }
            return html("<p>Keine Treffer.</p>");
        }
        if ((m = match("/vv/de/lv/(\\d+)", path)) == null)
            return status(404);
        for (JSONObject c : list(sData, "courses")) {
            JSONObject vv = c.optJSONObject("vv");
            if (vv == null || !vv.optString("id").equals(m.group(1)))
                continue;
            StringBuilder page = new StringBuilder("<h1>" + c.optString("name") + "</h1>");
            StringBuilder lecturers = new StringBuilder();
            for (String staff : strings(c, "staff")) {
                JSONObject p = person("bbId", staff);
                lecturers.append("<p>").append(p.optString("given")).append(' ').append(p.optString("family"))
                        .append("<small class=\"phone_portal\">").append(p.optString("user")).append("@zedat.fu-berlin.de</small></p>");
            }
            int n = 0;
            for (JSONObject a : list(vv, "appointments")) {
                for (LocalDate date : dates(a)) {
                    page.append("<span id=\"link_to_details_").append(m.group(1)).append('_').append(n++).append("\">")
                            .append("<div class=\"course_title\">").append(c.optString("name")).append("</div>")
                            .append("<p>").append(WEEKDAYS[date.getDayOfWeek().getValue() - 1]).append(", ")
                            .append(date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append(' ')
                            .append(a.optString("time")).append(" - ").append(a.optString("end")).append("</p>")
                            .append("<div class=\"appointment_details_column\"><p><b>Dozenten:</b></p>").append(lecturers).append("</div>")
                            .append("<div class=\"appointment_details_column\"><p><b>R\u00e4ume:</b> ").append(a.optString("room")).append("</p></div>")
                            .append("</span>\n");
                }
            }
            return html(page.toString());
        }
        return status(404);
    }

    // ---- openmensa.org API v2 ----

    private static Reply canteens(String path, Map<String, String> query) throws JSONException {
        Matcher m;
        if (path.equals("/api/v2/canteens")) {
            JSONArray items = new JSONArray();
            for (JSONObject c : list(sData, "canteens")) {
                // kilometres from the point asked for, near enough on a city's scale
                JSONArray at = c.getJSONArray("coordinates");
                double dLat = (at.getDouble(0) - Double.parseDouble(query.get("near[lat]"))) * 111.2;
                double dLng = (at.getDouble(1) - Double.parseDouble(query.get("near[lng]"))) * 111.2 * Math.cos(Math.toRadians(at.getDouble(0)));
                if (Math.hypot(dLat, dLng) <= Double.parseDouble(query.get("near[dist]")))
                    items.put(c);
            }
            return json(items);
        }
        if ((m = match("/api/v2/canteens/(\\d+)/days(?:/([0-9-]+)/meals/?)?", path)) == null)
            return status(404);
        JSONObject canteen = find("canteens", "id", m.group(1));
        if (canteen == null)
            return status(404);
        JSONArray items = new JSONArray();
        LocalDate today = LocalDate.now();
        for (int day = 0; day < 7; day++) {
            LocalDate date = today.plusDays(day);
            boolean closed = date.getDayOfWeek().getValue() >= 6;
            if (m.group(2) == null) {
                items.put(obj("date", date.toString(), "closed", closed));
            } else if (m.group(2).equals(date.toString())) {
                // each canteen and day takes other meals of each category
                int shift = list(sData, "canteens").indexOf(canteen) + date.getDayOfYear();
                JSONObject meals = sData.getJSONObject("meals");
                int id = Integer.parseInt(m.group(1)) * 10000 + date.getDayOfYear() * 10;
                for (String category : new String[]{"Essen", "Beilagen", "Salate", "Desserts"}) {
                    List<JSONObject> pool = list(meals, category);
                    for (int i = 0; !closed && i < Math.min(2, pool.size()); i++) {
                        JSONObject meal = pool.get((shift + i) % pool.size());
                        items.put(obj("id", id++, "name", meal.getString("name"), "category", category,
                                "prices", meal.getJSONObject("prices"), "notes", meal.getJSONArray("notes")));
                    }
                }
                return json(items);
            }
        }
        return m.group(2) == null ? json(items) : status(404);
    }
}
