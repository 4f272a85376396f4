/*
 * Stand-in for the bus operator's web service. JDK only, loopback only.
 * Run: java stubs/server/StubServer.java [port=8089] [dataDir=stubs/data]
 * The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT),
 * so requests may name any host: the answer depends on the path /{el|en}/api/NAME/args.../ alone.
 * Everything is computed from the JSON tables in dataDir (re-read when a file changes) and the clock.
 * In-process: StubServer s = StubServer.start(0, dataDir); s.port(); s.stop();
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

/**
 * Serves each request through handle, which splits the path and passes the call name and the
 * remaining segments to answer. answer picks a method by name and argument count and returns a
 * map, a list, gzip bytes or null, and handle turns that into the status and body. The answer
 * methods read tables through rows and join them by id with find and sorted. Times come from
 * geometry: stopMinutes turns distance along a route into minutes from its start, and timetable
 * departures plus those offsets give arrivals, bus positions and ride times. handle is
 * synchronized, so one request at a time uses the table cache and the in-memory reminders.
 */
public class StubServer {

    /** UV_DESCR -> data files whose newest modification time is the table's version. */
    static final String[][] VERSIONS = {
            {"LINES", "lines.json"}, {"STOPS", "stops.json"}, {"ROUTES", "routes.json"},
            {"ROUTE STOPS", "route_stops.json"}, {"ROUTE DETAIL", "route_detail.json"},
            {"MASTERLINES", "masterlines.json"}, {"MASTERLINES_DETAIL", "masterlines_detail.json"},
            {"SCHED_CATS", "sched_cats.json"}, {"SCHED_SERIES", "sched_series.json", "sched_line_cats.json"},
            {"SCHED_ENTRIES", "sched_entries.json"}};
    /** table downloads: path name -> data file (sent gzipped, no Content-Encoding). */
    static final Map<String, String> DOWNLOADS = new HashMap<>();
    static {
        // Flat name/file pairs that the loop below reads two at a time, so the array must keep an
        // even length; each name and its D variant serve the same file.
        String[] d = {"getLines", "lines.json", "getLinesD", "lines.json", "getStops", "stops.json", "getStopsD", "stops.json",
                "getRoutes", "routes.json", "getRoutesD", "routes.json", "getRouteStops", "route_stops.json",
                "getRouteStopsD", "route_stops.json", "getRoute_Detail", "route_detail.json", "getRoute_DetailD", "route_detail.json",
                "getMasterlines", "masterlines.json", "getMasterlinesDetails", "masterlines_detail.json",
                "getSched_Cats", "sched_cats.json", "getSched_series", "sched_series.json",
                "getSched_line_cats", "sched_line_cats.json", "getSched_entries", "sched_entries.json"};
        for (int i = 0; i < d.length; i += 2) DOWNLOADS.put(d[i], d[i + 1]);
    }
    /**
     * Speeds turn straight-line km into minutes as km / speed * 60, e.g. 5 km by bus is 5 / 20 *
     * 60 = 15 minutes; WINDOW_MIN bounds how far ahead stopArrivals looks.
     */
    static final double BUS_KMH = 20, WALK_KMH = 5, WINDOW_MIN = 30;

    private final HttpServer server;
    private final Path dataDir;
    /**
     * Every clock reading in the class goes through this field, via nowMinutes and
     * todaysCategories.
     */
    private volatile Clock clock = Clock.systemDefaultZone();
    /**
     * Data file path to {modification millis, parsed JSON}; a plain HashMap that relies on handle
     * being synchronized.
     */
    private final Map<Path, Object[]> cache = new HashMap<>();
    /**
     * Kept in memory only; LinkedHashMap keeps reminderSelect results in creation order.
     */
    private final Map<Integer, Map<String, Object>> reminders = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are not reused after reminderDelete.
     */
    private int nextReminderId = 1;

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        // Binds to loopback only; port 0 lets the system pick a free port, which port() then
        // reports, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context at the root, so every path reaches handle, which does its own routing.
        server.createContext("/", this::handle);
        // Serving starts before the constructor returns, so start() hands back a live server.
        server.start();
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    public int port() { return server.getAddress().getPort(); }

    /**
     * Delay 0: stops at once, without waiting for exchanges in progress.
     */
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        // Missing arguments fall back to port 8089 and stubs/data; a non-numeric port throws at
        // startup.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("StubServer listening on 127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object res;
        try {
            List<String> p = new ArrayList<>();
            // Empty segments are dropped, so //en//api/getStops/ and /en/api/getStops both give
            // [en, api, getStops].
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) p.add(s);
            // The first segment must be el or en, though answer never sees it; then api, then the
            // call name. The rest become answer's arguments.
            res = p.size() >= 3 && (p.get(0).equals("el") || p.get(0).equals("en")) && p.get(1).equals("api")
                    ? answer(p.get(2), p.subList(3, p.size())) : null;
            // Unknown paths, unknown names and wrong argument counts all end as 404 with a JSON
            // error body.
            if (res == null) { code = 404; res = obj("error", "not found"); }
        } catch (NumberFormatException e) {
            // Any NumberFormatException, from a path argument or from a bad number in a data file
            // read by num, gives 400.
            code = 400; res = obj("error", "bad request");
        } catch (Exception e) {
            // Other failures, such as a missing data file or malformed JSON, give 500 with the
            // exception text.
            code = 500; res = obj("error", String.valueOf(e));
        }
        // Table downloads arrive as finished gzip bytes and go out as they are; everything else is
        // serialized here.
        byte[] body = res instanceof byte[] ? (byte[]) res : Json.write(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // body.length is never 0 (JSON text and gzip data always have bytes), which matters
        // because 0 would make HttpExchange use chunked encoding.
        ex.sendResponseHeaders(code, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** The answer for one API call, or null for an unknown name or a wrong number of arguments. */
    Object answer(String name, List<String> a) throws IOException {
        // Downloads take no arguments; with any argument the name reaches the switch, matches no
        // case and gives null, hence 404.
        if (DOWNLOADS.containsKey(name) && a.isEmpty()) return gzip(Json.write(rows(DOWNLOADS.get(name))));
        // The key is name plus argument count, e.g. getSchedules with three segments becomes
        // getSchedules/3; another count falls to default.
        switch (name + "/" + a.size()) {
            case "getUVersions/0": return uVersions();
            case "getStopArrivals/1": return stopArrivals(Integer.parseInt(a.get(0)));
            // Only the first and third arguments are read: the route id and a category code
            // compared with SDC_CODE, or the text null; the second is ignored.
            case "getSchedules/3": return schedules(Integer.parseInt(a.get(0)), a.get(2));
            case "getBusLocation/1": return busLocation(Integer.parseInt(a.get(0)));
            // The list carries only code, title and date of each item; getNews returns the whole
            // row.
            case "getNewsList/0": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> n : rows("news.json"))
                    out.add(obj("n_code", n.get("n_code"), "n_title", n.get("n_title"), "n_date", n.get("n_date")));
                return out;
            }
            case "getNews/1":
                // Matches by numeric value through num, so a stored 7 or "7" both match the
                // argument 07.
                for (Map<String, Object> n : rows("news.json"))
                    if (num(n, "n_code") == Integer.parseInt(a.get(0))) return n;
                // An unknown code gives null, hence 404.
                return null;
            case "getEsavlDirections/7":
                // Arguments 0 to 2 are ignored; 4 and 3 give the start latitude and longitude, 6
                // and 5 the end, so each pair arrives longitude first.
                return directions(Double.parseDouble(a.get(4)), Double.parseDouble(a.get(3)),
                        Double.parseDouble(a.get(6)), Double.parseDouble(a.get(5)));
            case "arrivalReminder/9": {
                // The id is taken before the arguments are parsed, so a request failing with 400
                // below still uses one up.
                int id = nextReminderId++;
                // Argument order: unique, push token, platform, stop, route, day, hour, minute,
                // minutes before; the numeric ones are parsed, the rest stored as text.
                reminders.put(id, obj("mobileapp_arrival_reminder_id", id, "mobileapp_arrival_reminder_unique", a.get(0),
                        "mobileapp_arrival_reminder_pntoken", a.get(1), "mobileapp_arrival_reminder_platform", a.get(2),
                        "mobileapp_arrival_reminder_stop", Integer.parseInt(a.get(3)),
                        "mobileapp_arrival_reminder_route", Integer.parseInt(a.get(4)),
                        "mobileapp_arrival_reminder_day", a.get(5),
                        "mobileapp_arrival_reminder_hour", Integer.parseInt(a.get(6)),
                        "mobileapp_arrival_reminder_minute", Integer.parseInt(a.get(7)),
                        "mobileapp_arrival_reminder_minutes_before", Integer.parseInt(a.get(8))));
                return obj("result", "ok", "id", id);
            }
            case "reminderSelect/1": {
                List<Object> out = new ArrayList<>();
                // Only reminders whose push token equals the argument exactly, in creation order;
                // none gives [].
                for (Map<String, Object> r : reminders.values())
                    if (r.get("mobileapp_arrival_reminder_pntoken").equals(a.get(0))) out.add(r);
                return out;
            }
            case "reminderDelete/1":
                // An unknown id gives null and so 404, not a result body.
                return reminders.remove(Integer.parseInt(a.get(0))) != null ? obj("result", "ok") : null;
            case "arrivalReminderById/1":
                // A missing id gives null, hence 404.
                return reminders.get(Integer.parseInt(a.get(0)));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- answers

    List<Object> uVersions() throws IOException {
        List<Object> out = new ArrayList<>();
        for (String[] v : VERSIONS) {
            long t = 0;
            // A table's version is the newest modification time in epoch millis among its files;
            // SCHED_SERIES lists two, so editing either bumps it, and a missing file fails the
            // call.
            for (int i = 1; i < v.length; i++) t = Math.max(t, Files.getLastModifiedTime(dataDir.resolve(v[i])).toMillis());
            out.add(obj("UV_DESCR", v[0], "UV_LASTUPDATELONG", t));
        }
        return out;
    }

    /** Buses of the routes through the stop reaching it in the next 30 minutes, soonest first. */
    List<Object> stopArrivals(int stopId) throws IOException {
        double now = nowMinutes();
        List<Map<String, Object>> out = new ArrayList<>();
        // Each route_stops row for this stop adds that route's buses; rows whose route is absent
        // from routes.json are skipped.
        for (Map<String, Object> rs : rows("route_stops.json")) {
            if (num(rs, "STOP_ID") != stopId) continue;
            Map<String, Object> route = route(num(rs, "ROUTE_ID"));
            if (route == null) continue;
            // Travel minutes from the route start to this stop; the default 0 covers a stop
            // missing from stops.json, which stopMinutes skips.
            int at = stopMinutes(num(route, "ROUTE_ID")).getOrDefault(stopId, 0);
            for (Map<String, Object> e : entriesToday(num(route, "LINE_ID"))) {
                // Minutes until the bus reaches the stop: start departure plus offset minus now.
                // Example: departs 08:00 (480), stop 6 minutes in, now 478.5 gives 7.5, sent as 8.
                double d = departure(e, num(route, "ROUTE_TYPE")) + at - now;
                // Buses already past (negative) or more than 30 minutes away are left out; both
                // bounds are inclusive.
                if (d >= 0 && d <= WINDOW_MIN)
                    out.add(obj("route_code", num(route, "ROUTE_ID"), "veh_code", vehicle(e, num(route, "ROUTE_TYPE")), "btime2", (int) Math.round(d)));
            }
        }
        // Sorted by the rounded minutes; List.sort is stable, so ties keep route_stops row order.
        out.sort(Comparator.comparingInt(m -> num(m, "btime2")));
        return new ArrayList<>(out);
    }

    /** Every departure of the route's direction (sdc "null" = all categories), in time order. */
    List<Object> schedules(int routeId, String sdc) throws IOException {
        Map<String, Object> route = route(routeId);
        List<Map<String, Object>> out = new ArrayList<>();
        // An unknown route gives [] rather than null, so the reply is not a 404.
        if (route == null) return new ArrayList<>();
        // ROUTE_TYPE 2 selects SDE_START2 times and any other value SDE_START1, the same rule
        // departure and vehicle use.
        int lineId = num(route, "LINE_ID"), type = num(route, "ROUTE_TYPE");
        Map<String, Object> line = find(rows("lines.json"), "LINE_ID", lineId);
        Map<Integer, Integer> seriesCat = seriesCategories();
        Set<Integer> today = todaysCategories();
        for (Map<String, Object> e : rows("sched_entries.json")) {
            // An entry whose series has no category in sched_series is dropped by the null check
            // below.
            Integer cat = seriesCat.get(num(e, "SDS_CODE"));
            // A non-null sdc that is not an int fails the call with 400; cat is unboxed for the
            // comparison, so values are compared, not references.
            if (num(e, "LINE_ID") != lineId || cat == null || (!sdc.equals("null") && cat != Integer.parseInt(sdc))) continue;
            // rows is called per entry, which costs a timestamp check each time but parses only
            // after a change.
            Map<String, Object> c = find(rows("sched_cats.json"), "SDC_CODE", cat);
            // cd is 1 when the entry's category runs today per todaysCategories; a missing line or
            // category row gives empty text.
            out.add(obj("line_id_gr", line == null ? "" : str(line, "LINE_CODE"), "line_code", lineId, "sdc_code", cat,
                    "sdc_desc", c == null ? "" : str(c, "SDC_DESCR"), "cd", today.contains(cat) ? 1 : 0,
                    "sde_start1", str(e, type == 2 ? "SDE_START2" : "SDE_START1")));
        }
        // Start times sort as text, which orders them correctly only when zero-padded: 08:05
        // before 10:00, but 9:00 after 10:00. Ties go by category code.
        out.sort(Comparator.comparing((Map<String, Object> m) -> str(m, "sde_start1")).thenComparingInt(m -> num(m, "sdc_code")));
        return new ArrayList<>(out);
    }

    /** Buses under way on the route now, placed along ROUTE_DETAIL by the elapsed share of the trip. */
    List<Object> busLocation(int routeId) throws IOException {
        Map<String, Object> route = route(routeId);
        List<Object> out = new ArrayList<>();
        if (route == null) return out;
        int total = 0;
        // Trip length is the largest stop offset, the time to the farthest stop; 0 (one stop, or
        // all at one spot) means no bus is shown.
        for (int m : stopMinutes(routeId).values()) total = Math.max(total, m);
        List<double[]> pts = new ArrayList<>();
        // The shape comes from route_detail points in RD_ORDER; a route with none falls back to
        // its stop positions.
        for (Map<String, Object> d : sorted(rows("route_detail.json"), "ROUTE_ID", routeId, "RD_ORDER"))
            pts.add(new double[]{dbl(d, "RD_LAT"), dbl(d, "RD_LNG")});
        if (pts.isEmpty()) for (Map<String, Object> s : routeStops(routeId)) pts.add(new double[]{dbl(s, "STOP_LAT"), dbl(s, "STOP_LNG")});
        if (pts.isEmpty() || total == 0) return out;
        double now = nowMinutes();
        for (Map<String, Object> e : entriesToday(num(route, "LINE_ID"))) {
            // Minutes since this entry left the route start; only trips under way, 0 to total
            // inclusive, are placed.
            double el = now - departure(e, num(route, "ROUTE_TYPE"));
            if (el < 0 || el > total) continue;
            // Placed by elapsed share of the trip along the shape's length. Example: total 20,
            // left 5 minutes ago gives 0.25.
            double[] p = along(pts, el / total);
            // Six decimals of a degree, about 0.1 m.
            out.add(obj("veh_code", vehicle(e, num(route, "ROUTE_TYPE")), "lat", round6(p[0]), "lng", round6(p[1])));
        }
        return out;
    }

    /** Walk to the stop nearest the start, ride a route serving it and the stop nearest the end, walk on. */
    Map<String, Object> directions(double slat, double slng, double elat, double elng) throws IOException {
        // Nearest by great-circle distance; null only when stops.json has no rows.
        Map<String, Object> s = nearestStop(slat, slng), e = nearestStop(elat, elng);
        List<Object> legs = new ArrayList<>();
        Map<String, Object> best = null;
        int bestMin = Integer.MAX_VALUE;
        // The same nearest stop at both ends gives no ride, only a single walk.
        if (s != null && e != null && num(s, "STOP_ID") != num(e, "STOP_ID")) {
            for (Map<String, Object> r : rows("routes.json")) {
                int os = -1, oe = -1;
                for (Map<String, Object> rs : sorted(rows("route_stops.json"), "ROUTE_ID", num(r, "ROUTE_ID"), "RS_ORDER")) {
                    // os takes the first visit to the start stop and oe the last visit to the end
                    // stop after it, so the route must reach the end after the start.
                    if (num(rs, "STOP_ID") == num(s, "STOP_ID") && os < 0) os = num(rs, "RS_ORDER");
                    if (num(rs, "STOP_ID") == num(e, "STOP_ID") && os >= 0) oe = num(rs, "RS_ORDER");
                }
                // Routes missing either stop, or reaching the end stop only before the start, are
                // skipped.
                if (os < 0 || oe <= os) continue;
                Map<Integer, Integer> t = stopMinutes(num(r, "ROUTE_ID"));
                int m = t.get(num(e, "STOP_ID")) - t.get(num(s, "STOP_ID"));
                // Fewest ride minutes wins; strict < keeps the earlier route in routes.json on a
                // tie.
                if (m < bestMin) { bestMin = m; best = r; }
            }
        }
        if (best == null) {
            // Walking at 5 km/h: 1.2 km gives 1.2 / 5 * 60 = 14.4, sent as 14 by leg.
            legs.add(leg("walk", "start", "destination", "", km(slat, slng, elat, elng) / WALK_KMH * 60));
        } else {
            Map<String, Object> line = find(rows("lines.json"), "LINE_ID", num(best, "LINE_ID"));
            legs.add(leg("walk", "start", str(s, "STOP_DESCR"), "", km(slat, slng, dbl(s, "STOP_LAT"), dbl(s, "STOP_LNG")) / WALK_KMH * 60));
            // The bus minutes are the difference of stopMinutes offsets, not a timetable; line
            // holds LINE_CODE or empty text.
            legs.add(leg("bus", str(s, "STOP_DESCR"), str(e, "STOP_DESCR"), line == null ? "" : str(line, "LINE_CODE"), bestMin));
            legs.add(leg("walk", str(e, "STOP_DESCR"), "destination", "", km(dbl(e, "STOP_LAT"), dbl(e, "STOP_LNG"), elat, elng) / WALK_KMH * 60));
        }
        return obj("legs", legs);
    }

    // ---------------------------------------------------------------- model helpers

    Map<String, Object> route(int routeId) throws IOException { return find(rows("routes.json"), "ROUTE_ID", routeId); }

    /** The route's stops (STOPS rows) in RS_ORDER. */
    List<Map<String, Object>> routeStops(int routeId) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rs : sorted(rows("route_stops.json"), "ROUTE_ID", routeId, "RS_ORDER")) {
            // Stops missing from stops.json are skipped, so the list can be shorter than the
            // route_stops rows.
            Map<String, Object> st = find(rows("stops.json"), "STOP_ID", num(rs, "STOP_ID"));
            if (st != null) out.add(st);
        }
        return out;
    }

    /** STOP_ID -> minutes from the route's start: cumulative straight-line distance at 20 km/h. */
    Map<Integer, Integer> stopMinutes(int routeId) throws IOException {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        double dist = 0;
        Map<String, Object> prev = null;
        for (Map<String, Object> s : routeStops(routeId)) {
            // Distance accumulates from the first stop, which sits at 0.
            if (prev != null) dist += km(dbl(prev, "STOP_LAT"), dbl(prev, "STOP_LNG"), dbl(s, "STOP_LAT"), dbl(s, "STOP_LNG"));
            // putIfAbsent keeps a stop's first visit on a looping route. Example: stops at 0, 1.5
            // and 3.0 km give 0, 5 (4.5 rounded up) and 9 minutes.
            out.putIfAbsent(num(s, "STOP_ID"), (int) Math.round(dist / BUS_KMH * 60));
            prev = s;
        }
        return out;
    }

    Map<Integer, Integer> seriesCategories() throws IOException {
        Map<Integer, Integer> out = new HashMap<>();
        // With duplicate SDS_CODE rows the last one wins.
        for (Map<String, Object> s : rows("sched_series.json")) out.put(num(s, "SDS_CODE"), num(s, "SDC_CODE"));
        return out;
    }

    /** SDC_CODEs whose SDC_DAYS hold today's Calendar.DAY_OF_WEEK (Sunday 1 .. Saturday 7). */
    Set<Integer> todaysCategories() throws IOException {
        // getValue runs Monday 1 to Sunday 7; % 7 + 1 maps Sunday 7 to 1, Monday 1 to 2 and
        // Saturday 6 to 7.
        String dow = String.valueOf(LocalDate.now(clock).getDayOfWeek().getValue() % 7 + 1);
        Set<Integer> out = new HashSet<>();
        // SDC_DAYS is a comma list; spaces are removed first, so "1, 7" matches Sunday and
        // Saturday.
        for (Map<String, Object> c : rows("sched_cats.json"))
            if (Arrays.asList(str(c, "SDC_DAYS").replace(" ", "").split(",")).contains(dow)) out.add(num(c, "SDC_CODE"));
        return out;
    }

    /** SCHED_ENTRIES of the line in categories running today. */
    List<Map<String, Object>> entriesToday(int lineId) throws IOException {
        Map<Integer, Integer> seriesCat = seriesCategories();
        Set<Integer> today = todaysCategories();
        List<Map<String, Object>> out = new ArrayList<>();
        // An entry whose series has no category looks up null, which the today set never contains,
        // so it is dropped.
        for (Map<String, Object> e : rows("sched_entries.json"))
            if (num(e, "LINE_ID") == lineId && today.contains(seriesCat.get(num(e, "SDS_CODE")))) out.add(e);
        return out;
    }

    static int departure(Map<String, Object> entry, int routeType) {
        // Times are H:MM or HH:MM text with spaces trimmed, e.g. 07:45 gives 7 * 60 + 45 = 465; a
        // value without a colon or with non-digits fails the request.
        String[] hm = str(entry, routeType == 2 ? "SDE_START2" : "SDE_START1").trim().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    /** A stable vehicle number per entry and direction: 100 + SDE_CODE going, 1000 + SDE_CODE return. */
    static int vehicle(Map<String, Object> entry, int routeType) { return (routeType == 2 ? 1000 : 100) + num(entry, "SDE_CODE"); }

    /**
     * Minutes since local midnight with a fraction: 08:15:30 gives 495.5.
     */
    double nowMinutes() { return LocalTime.now(clock).toSecondOfDay() / 60.0; }

    Map<String, Object> nearestStop(double lat, double lng) throws IOException {
        Map<String, Object> best = null;
        double bestKm = Double.MAX_VALUE;
        for (Map<String, Object> s : rows("stops.json")) {
            double d = km(lat, lng, dbl(s, "STOP_LAT"), dbl(s, "STOP_LNG"));
            // Strict < keeps the first of equally near stops in file order.
            if (d < bestKm) { bestKm = d; best = s; }
        }
        return best;
    }

    /**
     * Minutes round to the nearest whole, halves up: 14.5 gives 15.
     */
    static Map<String, Object> leg(String mode, String from, String to, String line, double minutes) {
        return obj("mode", mode, "from", from, "to", to, "line", line, "minutes", (int) Math.round(minutes));
    }

    /** The point at fraction f (0..1) of the polyline's length. */
    static double[] along(List<double[]> pts, double f) {
        // Total length in km; 0 when there is one point or all coincide.
        double total = 0;
        for (int i = 1; i < pts.size(); i++) total += km(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        // Distance still to go along the shape before the target point.
        double left = f * total;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            double seg = km(a[0], a[1], b[0], b[1]);
            // The target lies in this segment: interpolate latitude and longitude linearly.
            // Zero-length segments are passed over, avoiding division by zero.
            if (left <= seg && seg > 0) return new double[]{a[0] + (b[0] - a[0]) * left / seg, a[1] + (b[1] - a[1]) * left / seg};
            left -= seg;
        }
        // Reached when the target lies past every segment (f above 1, rounding, or zero total
        // length): the last point is returned.
        return pts.get(pts.size() - 1);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        // Haversine distance on a sphere of radius 6371 km; 0.01 degree of latitude comes to about
        // 1.11 km.
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /**
     * Example: 37.98412345 becomes 37.984123.
     */
    static double round6(double v) { return Math.round(v * 1e6) / 1e6; }

    // ---------------------------------------------------------------- data access

    /** The rows of a data file, re-read when its modification time changes. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rows(String file) throws IOException {
        Path p = dataDir.resolve(file);
        // The timestamp is read on every call, so an edit takes effect at the next request; a
        // missing file throws here.
        long t = Files.getLastModifiedTime(p).toMillis();
        Object[] c = cache.get(p);
        // Only an exact time match reuses the entry; any change, even to an older time, reparses.
        if (c == null || (long) c[0] != t) {
            c = new Object[]{t, Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8))};
            cache.put(p, c);
        }
        // The cached list itself is returned, not a copy, so callers must not change it; a file
        // whose top level is not an array fails later with ClassCastException.
        return (List<Map<String, Object>>) c[1];
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, int value) {
        // First row with that value, or null; num makes string and number values both match.
        for (Map<String, Object> r : rows) if (num(r, key) == value) return r;
        return null;
    }

    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, String key, int value, String orderKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) if (num(r, key) == value) out.add(r);
        // List.sort is stable, so rows with equal order keep their file order.
        out.sort(Comparator.comparingInt(r -> num(r, orderKey)));
        return out;
    }

    static int num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        // Numbers are truncated (2.9 gives 2); text is trimmed and parsed, and a missing key
        // parses "null" and throws NumberFormatException, hence 400.
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    }

    static double dbl(Map<String, Object> m, String k) {
        Object v = m.get(k);
        // As num: a missing key or non-numeric text throws NumberFormatException.
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
    }

    /**
     * A missing key or JSON null gives empty text, never the word null.
     */
    static String str(Map<String, Object> m, String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value, keys must be Strings, and order is kept so JSON
        // fields come out as listed; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try
        // block.
        try (GZIPOutputStream g = new GZIPOutputStream(b)) { g.write(s.getBytes(StandardCharsets.UTF_8)); }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- tiny JSON

    /** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        /**
         * Offset of the next unread character.
         */
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            // Any non-space text after the value is an error.
            if (j.i != text.length()) throw j.error();
            return v;
        }

        /**
         * The message carries the offset reached.
         */
        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /**
         * Skips whitespace, then consumes c only when it comes next.
         */
        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                // Empty object; otherwise read key/value pairs while a comma follows.
                if (eat('}')) return m;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw error();
                    String k = string();
                    if (!eat(':')) throw error();
                    // With duplicate keys the later value replaces the earlier.
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw error();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                // A trailing comma fails, since value() then meets ] and finds no number.
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw error();
                return l;
            }
            if (c == '"') return string();
            // Literals match by prefix, so nullx reads null and the x then fails in the caller.
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            // A number is the longest run of sign, digit, point and exponent characters; validity
            // is left to Long.valueOf or Double.valueOf.
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw error();
            // Whole numbers become Long and others Double: 12 and -3 give Long, 1.5 and 2e3 give
            // Double; an integer beyond Long's range throws NumberFormatException.
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            // Skips the opening quote, which the caller has checked.
            i++;
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                // After a backslash, u takes exactly four hex digits, n r t b f map to control
                // characters, and anything else, such as a quote or slash, stands for itself.
                char e = s.charAt(i++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; continue; }
                int k = "nrtbf".indexOf(e);
                b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            // These print via toString: Long 3 as 3, Double 3.0 as 3.0, null as null.
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    // Keys are written as strings whatever their type.
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
