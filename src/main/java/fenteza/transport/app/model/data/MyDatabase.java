/*
 * Keeps an on-device SQLite copy of the transit data and serves it to the screens as model
 * objects. Eleven downloaded tables are described once in DATA_TABLES, which drives table
 * creation, dropping and the JSON import in replaceTable. UVERSIONS records a last-update time per
 * data set, and FAVORITES and SEARCH_RECENT hold the user's own data. Read methods share small row
 * mappers and the args helper for bound parameters. getInstance hands out a shared instance, and
 * each call opens the readable or writable database it needs.
 */
package fenteza.transport.app.model.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.RouteStop;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.SearchResults;
import fenteza.transport.app.model.Stops;
import fenteza.transport.app.model.UVersions;
import ioannina.mobile.transport.R;

public class MyDatabase extends SQLiteOpenHelper {

    private static final String TAG = "MyDatabase";
    /**
     * Number of recent searches kept; insertSearchRecent trims older rows after each insert.
     */
    private static final int RECENT_KEPT = 5;

    // downloaded tables: name -> columns (the JSON keys of the rows)
    private static final Map<String, String> DATA_TABLES = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps this insertion order for creating and dropping tables. The first
        // column of each entry is the key that replaceTable requires in every row. Column names
        // must match the JSON keys exactly, including case.
        DATA_TABLES.put("LINES", "LINE_ID INTEGER, LINE_CODE TEXT, LINE_DESCR TEXT");
        DATA_TABLES.put("MASTERLINES", "ML_ID INTEGER, ML_CODE TEXT, ML_DESCR TEXT");
        DATA_TABLES.put("MASTERLINES_DETAIL", "ML_ID INTEGER, LINE_ID INTEGER");
        DATA_TABLES.put("STOPS", "STOP_ID INTEGER, STOP_CODE TEXT, STOP_DESCR TEXT, STOP_LAT REAL, STOP_LNG REAL, STOP_HEADING REAL");
        DATA_TABLES.put("ROUTES", "ROUTE_ID INTEGER, LINE_ID INTEGER, ROUTE_DESCR TEXT, ROUTE_TYPE INTEGER");
        DATA_TABLES.put("ROUTE_STOPS", "ROUTE_ID INTEGER, STOP_ID INTEGER, RS_ORDER INTEGER");
        DATA_TABLES.put("ROUTE_DETAIL", "ROUTE_ID INTEGER, RD_ORDER INTEGER, RD_LAT REAL, RD_LNG REAL");
        DATA_TABLES.put("SCHED_CATS", "SDC_CODE INTEGER, SDC_DESCR TEXT, SDC_DAYS TEXT");
        DATA_TABLES.put("SCHED_LINE_CATS", "LINE_ID INTEGER, SDC_CODE INTEGER");
        DATA_TABLES.put("SCHED_SERIES", "SDS_CODE INTEGER, ML_ID INTEGER, SDC_CODE INTEGER");
        DATA_TABLES.put("SCHED_ENTRIES", "SDE_CODE INTEGER, SDS_CODE INTEGER, LINE_ID INTEGER, SDE_START1 TEXT, SDE_START2 TEXT");
    }

    /**
     * Initial UVERSIONS rows, each inserted by onCreate with a last update of 0.
     */
    private static final String[] UVERSIONS_SEED = {"LINES", "STOPS", "ROUTES", "ROUTE STOPS", "ROUTE DETAIL", "MASTERLINES",
            "MASTERLINES_DETAIL", "SCHED_CATS", "SCHED_SERIES", "SCHED_ENTRIES", "SCHED_LINE_CATS"};

    /**
     * Must be followed by a FROM clause that aliases the stops table as s. The FAVORITE column it
     * adds is 1 when the stop is a type 1 favourite and 0 otherwise, and stop() reads it by name.
     */
    private static final String STOP_SELECT = "SELECT s.*, EXISTS(SELECT 1 FROM FAVORITES f WHERE f.FAV_TYPE = 1 AND f.FAV_ID = s.STOP_ID) AS FAVORITE";
    /**
     * The LEFT JOIN keeps routes whose line row is missing, giving them a null code and
     * description, and the subquery takes one master line of the route's line. routes() reads
     * these seven columns by position, so their order here is fixed.
     */
    private static final String ROUTE_SELECT = "SELECT r.ROUTE_ID, r.LINE_ID, r.ROUTE_DESCR, r.ROUTE_TYPE, l.LINE_CODE, l.LINE_DESCR,"
            + " (SELECT d.ML_ID FROM MASTERLINES_DETAIL d WHERE d.LINE_ID = r.LINE_ID LIMIT 1) AS MASTERLINE_ID"
            + " FROM ROUTES r LEFT JOIN LINES l ON l.LINE_ID = r.LINE_ID";
    /**
     * Numeric codes sort by value, and ties fall back to the text; SQLite casts a leading number
     * and gives 0 for text without one, e.g. codes 10, 2 and N1 come out as N1, 2, 10.
     */
    private static final String LINE_ORDER = " ORDER BY CAST(LINE_CODE AS INTEGER), LINE_CODE";

    private static MyDatabase sInstance;
    private Context context;

    public MyDatabase(Context context) {
        super(context, ApplicationController.DATABASE_NAME, null, ApplicationController.DATABASE_VERSION);
        // Holding the application context keeps the helper from pinning an activity; it falls back
        // to the given context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized, so concurrent first calls build only one shared instance.
     */
    public static synchronized MyDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<String, String> table : DATA_TABLES.entrySet()) {
            // Column definitions come straight from DATA_TABLES, so changing a table there changes
            // both its schema and its import.
            db.execSQL("CREATE TABLE " + table.getKey() + " (" + table.getValue() + ")");
        }
        // These indexes serve the per-stop and per-route lookups in getRoutes, getRouteStop and
        // getRouteDetail.
        db.execSQL("CREATE INDEX IDX_ROUTE_STOPS_STOP ON ROUTE_STOPS (STOP_ID)");
        db.execSQL("CREATE INDEX IDX_ROUTE_STOPS_ROUTE ON ROUTE_STOPS (ROUTE_ID)");
        db.execSQL("CREATE INDEX IDX_ROUTE_DETAIL_ROUTE ON ROUTE_DETAIL (ROUTE_ID)");
        db.execSQL("CREATE TABLE UVERSIONS (UV_DESCR TEXT PRIMARY KEY, UV_LASTUPDATE INTEGER)");
        // The composite key lets one id be a favourite under several types while keeping each pair
        // unique.
        db.execSQL("CREATE TABLE FAVORITES (FAV_TYPE INTEGER, FAV_ID INTEGER, PRIMARY KEY (FAV_TYPE, FAV_ID))");
        // AUTOINCREMENT keeps ids rising and never reuses them, which the newest-first order and
        // the trim in insertSearchRecent rely on.
        db.execSQL("CREATE TABLE SEARCH_RECENT (SR_ID INTEGER PRIMARY KEY AUTOINCREMENT, SR_TYPE INTEGER, SR_KEYWORD TEXT,"
                + " SR_SUBTITLE TEXT, SR_ITEM_ID INTEGER, SR_LINE_CODE INTEGER, SR_LAT REAL, SR_LNG REAL)");
        for (String descr : UVERSIONS_SEED) {
            ContentValues cv = new ContentValues();
            cv.put("UV_DESCR", descr);
            cv.put("UV_LASTUPDATE", 0L);
            db.insert("UVERSIONS", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table, favourites and recent searches included, and
        // onCreate then rebuilds them empty with all versions reset to 0.
        for (String table : DATA_TABLES.keySet()) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("DROP TABLE IF EXISTS UVERSIONS");
        db.execSQL("DROP TABLE IF EXISTS FAVORITES");
        db.execSQL("DROP TABLE IF EXISTS SEARCH_RECENT");
        onCreate(db);
    }

    // ---------------------------------------------------------------- versions

    public List<UVersions> getUVersions() {
        List<UVersions> res = new ArrayList<>();
        // Rows come back in no set order.
        Cursor c = getReadableDatabase().rawQuery("SELECT UV_DESCR, UV_LASTUPDATE FROM UVERSIONS", null);
        try {
            while (c.moveToNext()) {
                res.add(new UVersions(c.getString(0), c.getLong(1)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    public void updateUVersions(UVersions version) {
        ContentValues cv = new ContentValues();
        cv.put("UV_DESCR", version.getDescr());
        cv.put("UV_LASTUPDATE", version.getLASTUPDATE());
        // UV_DESCR is the primary key, so this either adds a row for a new data set or overwrites
        // the stored time of an existing one.
        getWritableDatabase().insertWithOnConflict("UVERSIONS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------- downloads

    public boolean insertOrUpdateLines(String json) {
        // Each insertOrUpdate method replaces the whole table; false means the table kept its
        // previous rows.
        return replaceTable("LINES", json);
    }

    public boolean insertOrUpdateStops(String json) {
        return replaceTable("STOPS", json);
    }

    public boolean insertOrUpdateRoutes(String json) {
        return replaceTable("ROUTES", json);
    }

    public boolean insertOrUpdateRouteStops(String json) {
        return replaceTable("ROUTE_STOPS", json);
    }

    public boolean insertOrUpdateRouteDetail(String json) {
        return replaceTable("ROUTE_DETAIL", json);
    }

    public boolean insertOrUpdateMASTERLINES(String json) {
        return replaceTable("MASTERLINES", json);
    }

    public boolean insertOrUpdateMASTERLINESDetails(String json) {
        return replaceTable("MASTERLINES_DETAIL", json);
    }

    public boolean insertOrUpdateSchedCats(String json) {
        return replaceTable("SCHED_CATS", json);
    }

    public boolean insertOrUpdateSchedSeries(String json) {
        return replaceTable("SCHED_SERIES", json);
    }

    public boolean insertOrUpdateSchedEntries(String json) {
        return replaceTable("SCHED_ENTRIES", json);
    }

    public boolean insertOrUpdateSchedLineCats(String json) {
        return replaceTable("SCHED_LINE_CATS", json);
    }

    // Parses the whole array first, then swaps the table's rows in one transaction;
    // on any bad input the table stays as it was.
    private boolean replaceTable(String table, String json) {
        // The table must be a DATA_TABLES key, or get returns null and split throws before the
        // try. A definition such as "LINE_ID INTEGER" yields its column name from the text before
        // the first space.
        String[] defs = DATA_TABLES.get(table).split(", ");
        List<ContentValues> rows = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            // An empty array passes this loop and leaves the table with no rows after the swap.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ContentValues cv = new ContentValues();
                for (String def : defs) {
                    String col = def.substring(0, def.indexOf(' '));
                    Object val = obj.opt(col);
                    // A missing key and an explicit JSON null both store NULL.
                    if (val == null || val == JSONObject.NULL) {
                        cv.putNull(col);
                    } else if (val instanceof Integer || val instanceof Long) {
                        cv.put(col, ((Number) val).longValue());
                    } else if (val instanceof Number) {
                        cv.put(col, ((Number) val).doubleValue());
                    } else if (val instanceof Boolean) {
                        cv.put(col, (Boolean) val ? 1 : 0);
                    } else if (val instanceof String) {
                        cv.put(col, (String) val);
                    } else {
                        return false;
                    }
                }
                // Example: a STOPS row without STOP_ID, or with STOP_ID null, rejects the whole
                // download before anything is deleted.
                if (cv.get(defs[0].substring(0, defs[0].indexOf(' '))) == null) {
                    return false;   // a row without its key column
                }
                rows.add(cv);
            }
        } catch (JSONException | RuntimeException e) {
            // A malformed array, an element that is not an object, or an error while reading
            // values ends here with nothing written.
            Log.d(TAG, "bad data for " + table + ": " + e);
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting and inserting inside one transaction means readers never see a half-filled
            // table.
            db.delete(table, null, null);
            for (ContentValues cv : rows) {
                db.insertOrThrow(table, null, cv);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            // Without setTransactionSuccessful, endTransaction rolls back, so the earlier delete
            // is undone as well.
            Log.d(TAG, "insert failed for " + table + ": " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- search

    public ArrayList<SearchResults> getSearchResults() {
        ArrayList<SearchResults> res = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Stops come first, ordered by name, as type 0 with their code as the subtitle and
        // coordinates for distances; lines follow as type 2 with an empty subtitle and no
        // coordinates.
        Cursor c = db.rawQuery("SELECT STOP_ID, STOP_CODE, STOP_DESCR, STOP_LAT, STOP_LNG FROM STOPS ORDER BY STOP_DESCR", null);
        try {
            while (c.moveToNext()) {
                SearchResults sr = new SearchResults();
                sr.setType(0);
                sr.setItemId(c.getInt(0));
                sr.setKeywordSubTitle(c.getString(1));
                sr.setKeyword(c.getString(2));
                sr.setLat(c.getDouble(3));
                sr.setLng(c.getDouble(4));
                res.add(sr);
            }
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT LINE_ID, LINE_CODE, LINE_DESCR FROM LINES" + LINE_ORDER, null);
        try {
            while (c.moveToNext()) {
                SearchResults sr = new SearchResults();
                sr.setType(2);
                sr.setLine_Code(c.getInt(0));
                // Both fields hold the LINE_ID.
                sr.setItemId(c.getInt(0));
                // The keyword joins code and description, e.g. "12 Centre"; a null code or
                // description becomes the text "null".
                sr.setKeyword(c.getString(1) + " " + c.getString(2));
                sr.setKeywordSubTitle("");
                res.add(sr);
            }
        } finally {
            c.close();
        }
        return res;
    }

    public ArrayList<SearchResults> getSearchRecent() {
        ArrayList<SearchResults> res = new ArrayList<>();
        // Newest first, since SR_ID grows with each insert.
        Cursor c = getReadableDatabase().rawQuery("SELECT SR_TYPE, SR_KEYWORD, SR_SUBTITLE, SR_ITEM_ID, SR_LINE_CODE, SR_LAT, SR_LNG"
                + " FROM SEARCH_RECENT ORDER BY SR_ID DESC", null);
        try {
            while (c.moveToNext()) {
                SearchResults sr = new SearchResults();
                sr.setType(c.getInt(0));
                sr.setKeyword(c.getString(1));
                sr.setKeywordSubTitle(c.getString(2));
                sr.setItemId(c.getInt(3));
                sr.setLine_Code(c.getInt(4));
                sr.setLat(c.getDouble(5));
                sr.setLng(c.getDouble(6));
                res.add(sr);
            }
        } finally {
            c.close();
        }
        return res;
    }

    public void insertSearchRecent(SearchResults item) {
        // Nothing is stored when the item or its keyword is null.
        if (item == null || item.getKeyword() == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        // The delete, insert and trim commit together; an exception in any of them rolls all three
        // back.
        db.beginTransaction();
        try {
            // Removing the same keyword first moves a repeated search to the top instead of
            // listing it twice.
            db.delete("SEARCH_RECENT", "SR_KEYWORD = ?", new String[]{item.getKeyword()});
            ContentValues cv = new ContentValues();
            cv.put("SR_TYPE", item.getType());
            cv.put("SR_KEYWORD", item.getKeyword());
            cv.put("SR_SUBTITLE", item.getKeywordSubTitle());
            cv.put("SR_ITEM_ID", item.getItemId());
            cv.put("SR_LINE_CODE", item.getLine_Code());
            cv.put("SR_LAT", item.getLat());
            cv.put("SR_LNG", item.getLng());
            db.insert("SEARCH_RECENT", null, cv);
            // Keeps the RECENT_KEPT highest ids, e.g. a sixth distinct search drops the oldest of
            // the five.
            db.delete("SEARCH_RECENT", "SR_ID NOT IN (SELECT SR_ID FROM SEARCH_RECENT ORDER BY SR_ID DESC LIMIT ?)",
                    new String[]{String.valueOf(RECENT_KEPT)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- lines

    public List<MasterLine> getMasterLines() {
        // Ordered like LINE_ORDER, numeric code value first.
        return masterLines("SELECT ML_ID, ML_CODE, ML_DESCR FROM MASTERLINES ORDER BY CAST(ML_CODE AS INTEGER), ML_CODE", null);
    }

    public MasterLine getMasterLine(int lineId) {
        // A line may belong to several master lines, and LIMIT 1 without ORDER BY returns
        // whichever row SQLite finds first; null comes back when the line has no master line.
        List<MasterLine> res = masterLines("SELECT m.ML_ID, m.ML_CODE, m.ML_DESCR FROM MASTERLINES m"
                + " JOIN MASTERLINES_DETAIL d ON d.ML_ID = m.ML_ID WHERE d.LINE_ID = ? LIMIT 1", args(lineId));
        return res.isEmpty() ? null : res.get(0);
    }

    private List<MasterLine> masterLines(String sql, String[] args) {
        List<MasterLine> res = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                res.add(new MasterLine(c.getInt(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    public Lines getLine(int lineId) {
        // null when no line has this id.
        List<Lines> res = lines("SELECT LINE_ID, LINE_CODE, LINE_DESCR FROM LINES WHERE LINE_ID = ?", args(lineId));
        return res.isEmpty() ? null : res.get(0);
    }

    public List<Lines> getLines() {
        return lines("SELECT LINE_ID, LINE_CODE, LINE_DESCR FROM LINES" + LINE_ORDER, null);
    }

    public List<Lines> getLines(MasterLine masterLine) {
        List<Lines> res = new ArrayList<>();
        // The placeholder with LINE_ID -1 comes first, so position 0 of a spinner is always the
        // prompt; masterLine must not be null.
        res.add(new Lines(-1, "", context.getString(R.string.data_choose_line)));
        res.addAll(lines("SELECT LINE_ID, LINE_CODE, LINE_DESCR FROM LINES"
                + " WHERE LINE_ID IN (SELECT LINE_ID FROM MASTERLINES_DETAIL WHERE ML_ID = ?)" + LINE_ORDER, args(masterLine.getId())));
        return res;
    }

    private List<Lines> lines(String sql, String[] args) {
        List<Lines> res = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                res.add(new Lines(c.getInt(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    // ---------------------------------------------------------------- routes

    public List<Routes> getRoute(int lineId, int routeId) {
        // A lineId of -1 means one route is looked up by id, with no placeholder, giving a list of
        // zero or one route.
        if (lineId == -1) {
            return routes(ROUTE_SELECT + " WHERE r.ROUTE_ID = ?", args(routeId));
        }
        List<Routes> res = new ArrayList<>();
        // Placeholder with ROUTE_ID -1 heads the list; only its id, line id and description are
        // set.
        Routes choose = new Routes();
        choose.setROUTE_ID(-1);
        choose.setLINE_ID(lineId);
        choose.setROUTE_DESCR(context.getString(R.string.data_choose_route));
        res.add(choose);
        // The line's routes follow in ROUTE_TYPE order, then by id.
        res.addAll(routes(ROUTE_SELECT + " WHERE r.LINE_ID = ? ORDER BY r.ROUTE_TYPE, r.ROUTE_ID", args(lineId)));
        return res;
    }

    public List<Routes> getRoutes(int stopId) {
        // Each route also gets its full stop list below, at the cost of one more query per route.
        List<Routes> res = routes(ROUTE_SELECT + " WHERE r.ROUTE_ID IN (SELECT ROUTE_ID FROM ROUTE_STOPS WHERE STOP_ID = ?)"
                + " ORDER BY CAST(l.LINE_CODE AS INTEGER), l.LINE_CODE, r.ROUTE_TYPE", args(stopId));
        for (Routes r : res) {
            // A stopId of -1 asks getRouteStop for every stop of the route.
            r.setRoute_Stops(getRouteStop(r.getROUTE_ID(), -1));
        }
        return res;
    }

    private List<Routes> routes(String sql, String[] args) {
        List<Routes> res = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Routes r = new Routes();
                r.setROUTE_ID(c.getInt(0));
                r.setLINE_ID(c.getInt(1));
                r.setROUTE_DESCR(c.getString(2));
                r.setROUTE_TYPE(c.getInt(3));
                r.setLINE_CODE(c.getString(4));
                r.setLINE_DESCR(c.getString(5));
                // Column 6 is the MASTERLINE_ID subquery, which is null for a line that belongs to
                // no master line.
                r.setMASTERLINE_ID(c.getInt(6));
                res.add(r);
            }
        } finally {
            c.close();
        }
        return res;
    }

    public List<RouteStop> getRouteStop(int routeId, int stopId) {
        // The stop columns come from STOP_SELECT; ROUTE_ID and RS_ORDER are added and read by
        // name, and the stops table has no columns with those names.
        String sql = STOP_SELECT + ", rs.ROUTE_ID, rs.RS_ORDER FROM ROUTE_STOPS rs JOIN STOPS s ON s.STOP_ID = rs.STOP_ID WHERE rs.ROUTE_ID = ?";
        String[] args = args(routeId);
        // With a real stopId the result holds only that stop's entries on the route, which may be
        // none.
        if (stopId != -1) {
            sql += " AND rs.STOP_ID = ?";
            args = args(routeId, stopId);
        }
        List<RouteStop> res = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY rs.RS_ORDER", args);
        try {
            while (c.moveToNext()) {
                RouteStop rs = new RouteStop();
                rs.setStop(stop(c));
                rs.setSTOP_ID(rs.getStop().getSTOP_ID());
                rs.setROUTE_ID(c.getInt(c.getColumnIndexOrThrow("ROUTE_ID")));
                rs.setRS_ORDER(c.getInt(c.getColumnIndexOrThrow("RS_ORDER")));
                res.add(rs);
            }
        } finally {
            c.close();
        }
        return res;
    }

    public List<LatLng> getRouteDetail(int routeId) {
        List<LatLng> res = new ArrayList<>();
        // Points come in RD_ORDER so they can be drawn as one path.
        Cursor c = getReadableDatabase().rawQuery("SELECT RD_LAT, RD_LNG FROM ROUTE_DETAIL WHERE ROUTE_ID = ? ORDER BY RD_ORDER", args(routeId));
        try {
            while (c.moveToNext()) {
                res.add(new LatLng(c.getDouble(0), c.getDouble(1)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    // ---------------------------------------------------------------- stops

    public Stops getStop(int stopId) {
        // null when the id is unknown.
        List<Stops> res = stops(STOP_SELECT + " FROM STOPS s WHERE s.STOP_ID = ?", args(stopId));
        return res.isEmpty() ? null : res.get(0);
    }

    public List<Stops> getStops() {
        return stops(STOP_SELECT + " FROM STOPS s ORDER BY s.STOP_DESCR", null);
    }

    public List<Stops> getStopsNear(double lat, double lng, int limit) {
        // Reads every stop, writes each one's distance in metres from the given point, and sorts
        // the stops nearest first.
        List<Stops> res = getStops();
        float[] dist = new float[1];
        for (Stops s : res) {
            Location.distanceBetween(lat, lng, s.getSTOP_LAT(), s.getSTOP_LNG(), dist);
            s.setDistance(dist[0]);
        }
        Collections.sort(res, new Comparator<Stops>() {
            @Override
            public int compare(Stops a, Stops b) {
                return Double.compare(a.getDistance(), b.getDistance());
            }
        });
        // A limit of 0 or less keeps all stops; e.g. a limit of 10 over 300 stops returns the 10
        // nearest as a new list, separate from the full one.
        return limit > 0 && res.size() > limit ? new ArrayList<>(res.subList(0, limit)) : res;
    }

    public List<Stops> getFavoritesStops() {
        List<Stops> res = stops(STOP_SELECT + " FROM STOPS s JOIN FAVORITES fv ON fv.FAV_ID = s.STOP_ID AND fv.FAV_TYPE = 1"
                + " ORDER BY fv.rowid", null);
        for (Stops s : res) {
            // Each favourite also gets its routes and their stops, so the cost grows with the
            // number of favourites times their routes.
            s.setArrivingRoutes(getRoutes(s.getSTOP_ID()));
        }
        return res;
    }

    private List<Stops> stops(String sql, String[] args) {
        List<Stops> res = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                res.add(stop(c));
            }
        } finally {
            c.close();
        }
        return res;
    }

    // maps a row of STOP_SELECT
    private Stops stop(Cursor c) {
        Stops s = new Stops();
        // Columns are looked up by name, so extra columns after STOP_SELECT do not shift anything;
        // distance and arriving routes are left unset.
        s.setSTOP_ID(c.getInt(c.getColumnIndexOrThrow("STOP_ID")));
        s.setSTOP_CODE(c.getString(c.getColumnIndexOrThrow("STOP_CODE")));
        s.setSTOP_DESCR(c.getString(c.getColumnIndexOrThrow("STOP_DESCR")));
        s.setSTOP_LAT(c.getDouble(c.getColumnIndexOrThrow("STOP_LAT")));
        s.setSTOP_LNG(c.getDouble(c.getColumnIndexOrThrow("STOP_LNG")));
        s.setHeading(c.getDouble(c.getColumnIndexOrThrow("STOP_HEADING")));
        s.setFavorite(c.getInt(c.getColumnIndexOrThrow("FAVORITE")) != 0);
        return s;
    }

    public boolean insertFavorite(int type, int id) {
        ContentValues cv = new ContentValues();
        cv.put("FAV_TYPE", type);
        cv.put("FAV_ID", id);
        try {
            // CONFLICT_IGNORE makes adding an existing favourite a no-op that still returns true
            // and keeps the favourite's place in the order.
            getWritableDatabase().insertWithOnConflict("FAVORITES", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteFavorite(int type, int id) {
        // true only when a row was actually removed.
        return getWritableDatabase().delete("FAVORITES", "FAV_TYPE = ? AND FAV_ID = ?", args(type, id)) > 0;
    }

    // ---------------------------------------------------------------- schedules

    public List<Schedules> getSchedules(int masterlineId, int routeType, int lineId) {
        List<Schedules> res = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // today's categories of the line
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // Maps category code to description in row order; the break below adds each category at
        // most once.
        Map<Integer, String> cats = new LinkedHashMap<>();
        // Calendar.DAY_OF_WEEK numbers Sunday as 1 through Saturday as 7, and SDC_DAYS is matched
        // against it as a comma list, e.g. "2,3,4,5,6" matches Monday to Friday.
        Cursor c = db.rawQuery("SELECT c.SDC_CODE, c.SDC_DESCR, c.SDC_DAYS FROM SCHED_CATS c"
                + " JOIN SCHED_LINE_CATS lc ON lc.SDC_CODE = c.SDC_CODE WHERE lc.LINE_ID = ?", args(lineId));
        try {
            while (c.moveToNext()) {
                String days = c.getString(2);
                // A category with no days never applies.
                if (days == null)
                    continue;
                for (String day : days.split(",")) {
                    if (day.trim().equals(today)) {
                        cats.put(c.getInt(0), c.getString(1));
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
        // With no category for today there are no departures, so the entry query is skipped.
        if (cats.isEmpty())
            return res;

        StringBuilder in = new StringBuilder();
        List<String> params = new ArrayList<>();
        // The master line id fills the first placeholder, and the category codes follow in the
        // same order as the IN list built here, e.g. two categories give "?, ?" and three
        // parameters in total.
        params.add(String.valueOf(masterlineId));
        for (Integer code : cats.keySet()) {
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(String.valueOf(code));
        }
        // Route type 1 reads SDE_START1, and any other type reads SDE_START2.
        String start = routeType == 1 ? "e.SDE_START1" : "e.SDE_START2";
        // Example: at 14:05:30 nowMinutes is 846, so a 14:05 departure (845) is dropped and a
        // 14:06 departure (846) is kept; at exactly 14:05:00 the 14:05 departure stays.
        Calendar now = Calendar.getInstance();
        // a departure has left once its minute has begun (the stop screen drops a route whose first one is past)
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + (now.get(Calendar.SECOND) > 0 ? 1 : 0);

        c = db.rawQuery("SELECT " + start + ", e.LINE_ID, l.LINE_CODE, s.SDC_CODE FROM SCHED_ENTRIES e"
                + " JOIN SCHED_SERIES s ON s.SDS_CODE = e.SDS_CODE LEFT JOIN LINES l ON l.LINE_ID = e.LINE_ID"
                + " WHERE s.ML_ID = ? AND s.SDC_CODE IN (" + in + ")", params.toArray(new String[params.size()]));
        final Map<Schedules, Integer> minutes = new HashMap<>();
        try {
            while (c.moveToNext()) {
                int m = toMinutes(c.getString(0));
                // toMinutes gives -1 for an empty or unreadable start, which is always below
                // nowMinutes.
                if (m < nowMinutes)
                    continue;   // already gone, or no departure from this terminus
                Schedules s = new Schedules();
                // Whichever start column was read is stored, trimmed, in sde_start1.
                s.setSde_start1(c.getString(0).trim());
                s.setLine_code(c.getInt(1));
                s.setLine_id_gr(c.getString(2));
                s.setSdc_code(c.getInt(3));
                s.setSdc_des(cats.get(c.getInt(3)));
                s.setCd(1);
                // Each entry's minutes are kept beside it for the sort; Schedules has no equals or
                // hashCode, so the map keys on each instance itself.
                minutes.put(s, m);
                res.add(s);
            }
        } finally {
            c.close();
        }
        Collections.sort(res, new Comparator<Schedules>() {
            @Override
            public int compare(Schedules a, Schedules b) {
                // Earliest first; both values are small minute counts, so the subtraction cannot
                // overflow.
                return minutes.get(a) - minutes.get(b);
            }
        });
        return res;
    }

    // "HH:MM" -> minutes of the day, -1 when not a time
    private static int toMinutes(String hhmm) {
        if (hhmm == null)
            return -1;
        // Example: "7:30" gives 450, while "abc" throws NumberFormatException and "12" has no
        // second part, so both end as -1; hours are not range-checked, so "24:10" gives 1450.
        String[] parts = hhmm.trim().split(":");
        try {
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Turns int arguments into the String array that rawQuery binds, in the same order.
     */
    private static String[] args(int... values) {
        String[] res = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            res[i] = String.valueOf(values[i]);
        }
        return res;
    }
}
