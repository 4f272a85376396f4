/*
 * Keeps the app's local transit tables in step with a web API: it downloads a list of table
 * versions, compares each with the locally stored version of the same table, and re-downloads only
 * the tables whose version value differs. Each changed table goes through one gzip request, and
 * its raw response string is handed to an AsyncDBUpdateData task that writes it into the local
 * database on a background thread. A shared counter, numberOfItemsToUpdate, tracks the outstanding
 * work. It rises once per table request sent and falls once per request failure, task completion
 * or task cancellation. Every fall calls ckeckUpdateProcess, which posts a completion event on the
 * default EventBus and stops the service once the counter reaches zero.
 */
package fenteza.transport.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.events.EsavlUpdateEvents;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.model.data.MyDatabase;
import fenteza.transport.app.network.volleyRequestSingletton;

import utils.GZipRequest;

/**
 * A started service only, since onBind returns null. All of its work hangs off start(), which
 * onStartCommand runs for every start request.
 */
public class EsavlUpdater extends Service {

    private MyDatabase db;
    private ApplicationController myApp;
    /**
     * A snapshot of the version rows in the local database, taken at the start of start() before
     * the version request is sent. The comparison later runs against this list, not against a
     * fresh read.
     */
    List<UVersions> localVersions;
    /**
     * The number of table updates still in flight. It is incremented once for each table request
     * sent and decremented once when that table's request fails or its database task ends, so it
     * reaches zero only after every one of them has finished.
     */
    int numberOfItemsToUpdate;
    /**
     * Incremented from the background thread when a MyDatabase insertOrUpdate call returns false.
     */
    private int numberOfItemsFailedToUpdate;
    private String  TAG = getClass().getSimpleName();

    Context context ;

    /**
     * One field per downloadable table. Each holds the most recent task created for that table and
     * is reassigned on every successful response.
     */
    AsyncDBUpdateData stopsAsyncDB,linesAsyncDB, routesAsyncDB,
            routeStopsAsyncDB, routeDetailsAsyncDB, schedseriesAsyncDB,
            SchedLineCatsAsyncDB, SchedCatsAsyncDB, SchedMasterlinesAsyncDB, SchedMasterlinesDetailsAsyncDB, SchedEntriesAsyncDB;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The application context, not the service itself, is what every request, MyDatabase
        // instance and background task in this class receives.
        context = getApplicationContext();
        db = new MyDatabase(context);
        myApp = ApplicationController.getInstance(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Each start request repeats the whole check, including re-reading local versions and
        // re-requesting the web version list.
        start();
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started. In that case start() runs again from onStartCommand.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
    }

    public void start() {
        Log.i(TAG, "start");

        // This read happens before the request is queued, so the comparison in the listener uses
        // the database state from this moment.
        localVersions = db.getUVersions();

        // The response is expected to be a JSON array of objects, each carrying a UV_DESCR table
        // name and a UV_LASTUPDATELONG version value.
        String url = "http://transit-api.example" + "/el/api/getUVersions/?a=1";
        StringRequest req = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            JSONArray array = new JSONArray(res);
                            List<UVersions> dataVersions = new ArrayList<UVersions>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                UVersions temp = new UVersions();
                                // getLong and getString throw when a key is missing or has the
                                // wrong type. The catch below then stops the service before any
                                // table request is sent.
                                temp.setLASTUPDATE(obj.getLong("UV_LASTUPDATELONG"));
                                temp.setDescr(obj.getString("UV_DESCR"));
                                dataVersions.add(temp);
                            }
                            Date now = new Date(System.currentTimeMillis());

                            // The check time and the check flag are saved before any table is
                            // downloaded. They are therefore recorded even when the table
                            // downloads or database writes that follow fail.
                            LocalPrefs.setLast_updated_at(now.getTime(), context);
                            LocalPrefs.setLongCheckForUpdate(getApplicationContext());

                            // This only queues the table requests and raises the counter. The
                            // downloads and database writes finish later in their own callbacks.
                            compareLocalVersionsWithWeb(dataVersions, localVersions);
                            // with every table up to date nothing else would stop the service
                            ckeckUpdateProcess();
                        } catch (Throwable t) {
                            // Any failure while parsing or comparing ends the service. The local
                            // version rows stay untouched, so the same tables still differ on the
                            // next check.
                            stopSelf();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the next start checks again
                stopSelf();
            }
        });
        req.setTag("updateData");
        // The shared request queue sends the request, and one of the two listeners above runs when
        // it ends.
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //get all local versions and compare them with web versions
    private void compareLocalVersionsWithWeb(List<UVersions> webVersions, List<UVersions> localVersions) {
        // Iteration is driven by the local list. A table present only in the web list is never
        // downloaded, and a local table missing from the web list is left as it is.
        for (UVersions localVersion : localVersions) {
            for (UVersions webVersion : webVersions) {
                // Names must match exactly, with case counted, and any difference in version value
                // triggers an update, whether the web value is higher or lower. For example, local
                // LINES at 100 and web LINES at 200 match on name and differ on version, so LINES
                // is fetched. Duplicate names in either list produce one request per matching
                // pair.
                if (localVersion.getDescr().compareTo(webVersion.getDescr()) == 0 && localVersion.getLASTUPDATE() != webVersion.getLASTUPDATE()) {
                    // A needs-update event is posted for every mismatched pair, before the name is
                    // checked. An unknown table name therefore still produces the event but no
                    // request and no counter change.
                    EsavlUpdateEvents evt = new EsavlUpdateEvents();
                    evt.setNeedsUpdate(true);
                    EventBus bus = EventBus.getDefault();
                    bus.post(evt);

                    String tableName = localVersion.getDescr();
                    //match the description of the local and the web table
                    if (tableName.compareTo("LINES") == 0) {
                        //need to update LINES table
                        Log.d(TAG, "need to update Lines");
                        // The counter is raised right after the request is queued. Every branch
                        // below pairs exactly one update call with exactly one increment, and the
                        // decrement happens later in that request's error listener or in the
                        // database task's completion.
                        updateLines(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("STOPS") == 0) {
                        //need to update STOPS table
                        Log.d(TAG, "need to update Stops");
                        updateStops(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("ROUTES") == 0) {
                        //need to update ROUTES table
                        Log.d(TAG, "need to update Routes");
                        updateRoutes(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                        //need to update ROUTE STOPS table
                        Log.d(TAG, "need to update ROUTE STOPS");
                        updateRouteStops(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("ROUTE DETAIL") == 0) {
                        //need to update ROUTE DETAIL table
                        Log.d(TAG, "need to update ROUTE DETAIL");
                        updateRouteDetails(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("MASTERLINES") == 0) {
                        //need to update MASTERLINES table
                        Log.d(TAG, "need to update " + tableName);
                        updateMasterlines(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                        //need to update MASTERLINES_DETAIL table
                        Log.d(TAG, "need to update " + tableName);
                        updateMasterlinesDetails(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("SCHED_CATS") == 0) {
                        //need to update SCHED CATS table
                        Log.d(TAG, "need to update " + tableName);
                        updateSchedCats(webVersion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                        //need to update SCHED SERIES table
                        Log.d(TAG, "need to update " + tableName);
                        updateSchedSeries(webVersion);
                        numberOfItemsToUpdate++;

                        //SCHED LINE CATS are always refreshed together with SCHED SERIES
                        UVersions tempUversion = new UVersions();
                        tempUversion.setDescr("SCHED_LINE_CATS");
                        tempUversion.setLASTUPDATE(1111111111L);
                        Log.d(TAG, "need to update SchedLineCats ");
                        updateSchedLineCats(tempUversion);
                        numberOfItemsToUpdate++;
                    } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                        //need to update sched_entries table
                        Log.d(TAG, "need to update " + tableName);
                        updateSchedEntries(webVersion);
                        numberOfItemsToUpdate++;
                    }
                }
            }
        }
    }

    //make a request for ROUTE DETAIL table
    private void updateRouteDetails(final UVersions webVersion) {
        // Each update method below follows the same pattern: a gzip request to one table endpoint,
        // a success listener that starts a database task with the response, and an error listener
        // that drops the counter and re-checks for completion.
        String url = "http://transit-api.example" + "/el/api/getRoute_Detail/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        // The raw response string is passed along unparsed. Parsing and writing
                        // happen inside the MyDatabase insertOrUpdate method chosen by the task
                        // from the version's description.
                        routeDetailsAsyncDB = new AsyncDBUpdateData(context, webVersion, res );
                        routeDetailsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed download counts as finished work, so the service can still stop.
                // Because updateUVersions is not called, the local version keeps its old value and
                // this table is fetched again on the next check.
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateRouteDetails");
        Log.d(TAG, "RouteDetail request data");
        // A 30000 ms first timeout with one retry and backoff multiplier 1.0. Volley grows the
        // timeout by timeout times multiplier, so the retry waits 30000 + 30000 × 1.0 = 60000 ms
        // before the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for ROUTES table
    private void updateRoutes(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getRoutes/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        // Handled by the ROUTES branch of doInBackground, which calls
                        // insertOrUpdateRoutes.
                        routesAsyncDB = new AsyncDBUpdateData(context, webVersion, res );
                        routesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateRoutes");
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for ROUTES STOPS TABLE
    private void updateRouteStops(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getRouteStops/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        // Handled by the ROUTE STOPS branch, which matches the description with a
                        // space, not an underscore.
                        routeStopsAsyncDB = new AsyncDBUpdateData(context, webVersion, res );
                        routeStopsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateRouteStops");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for STOPS TABLE
    private void updateStops(final UVersions webVersion) {

        String url = "http://transit-api.example" + "/el/api/getStops/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {

                        // The task lives in stopsAsyncDB until a later STOPS response replaces it.
                        stopsAsyncDB = new AsyncDBUpdateData(context, webVersion, res );
                        stopsAsyncDB.execute();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateStops");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for LINES TABLE
    private void updateLines(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getLines/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String res) {
                        // Handled by the LINES branch of doInBackground.
                        linesAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        linesAsyncDB.execute();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateLines");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for SCHED SERIES TABLE
    private void updateSchedSeries(final UVersions webVersion){
        String url = "http://transit-api.example" + "/el/api/getSched_series/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // This task writes SCHED_SERIES only. SCHED_LINE_CATS arrives through its
                        // own request, started at the same time from compareLocalVersionsWithWeb.
                        schedseriesAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        schedseriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedSeries");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for SCHED LINE CATS TABLE
    private void updateSchedLineCats(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getSched_line_cats/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // The version object here is the hand-built SCHED_LINE_CATS one, so on
                        // success that object is what goes to db.updateUVersions.
                        SchedLineCatsAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        SchedLineCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedLineCats");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for SCHED ENTRIES
    private void updateSchedEntries(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getSched_entries/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // Handled by the SCHED_ENTRIES branch, which calls
                        // insertOrUpdateSchedEntries.
                        SchedEntriesAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        SchedEntriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedEntries");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for SCHED CATS
    private void updateSchedCats(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getSched_Cats/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // Handled by the SCHED_CATS branch of doInBackground.
                        SchedCatsAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        SchedCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedCats");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);

    }

    //make a request for MASTERLINES
    private void updateMasterlines(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getMasterlines/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // Handled by the MASTERLINES branch, which calls
                        // insertOrUpdateMASTERLINES.
                        SchedMasterlinesAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        SchedMasterlinesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateMasterlines");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //make a request for MASTERLINES DETAILS
    private void updateMasterlinesDetails(final UVersions webVersion) {
        String url = "http://transit-api.example" + "/el/api/getMasterlinesDetails/?a=1";

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res) {
                        // Handled by the MASTERLINES_DETAIL branch, which calls
                        // insertOrUpdateMASTERLINESDetails.
                        SchedMasterlinesDetailsAsyncDB = new AsyncDBUpdateData(context, webVersion, res);
                        SchedMasterlinesDetailsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateMasterlinesDetails");
        req.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    //update data in DB
    private class AsyncDBUpdateData extends AsyncTask<Object, String, String> {

        private WeakReference<Context> activityWeakRef;
        /**
         * Each task opens its own MyDatabase, separate from the service's db field, and closes it
         * when it finishes or is cancelled.
         */
        private MyDatabase db;
        UVersions version;
        String res;
        ApplicationController appControl;
        Context context;

        /**
         * The version decides both which table the response is written to and which version row is
         * stored after a successful write.
         */
        private AsyncDBUpdateData(Context context, UVersions version, String res) {
            this.activityWeakRef = new WeakReference<Context>(context);
            this.appControl = ApplicationController.getInstance(context);
            this.version = version;
            this.res = res;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opened on the calling thread before doInBackground starts, so the background work
            // can rely on db being set.
            db = new MyDatabase(context);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The close is guarded because db is only assigned in onPreExecute.
            if (db != null) {
                db.close();
            }

            // A cancelled task also counts as finished. Either way the counter drops once per
            // task, so the service can still reach zero and stop.
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (db != null) {
                db.close();
            }
            // Runs on the main thread after doInBackground returns, whether the write succeeded,
            // failed or threw. The counter drops exactly once per completed task.
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();
        }

        @Override
        protected String doInBackground(Object... params) {

            // Starts as true, so a description that matches no branch below still counts as
            // success and its version row is stored.
            boolean succeed = true;

            try {

                String tableName = version.getDescr();

                // The same name strings as in compareLocalVersionsWithWeb, plus SCHED_LINE_CATS,
                // which only arrives through the hand-built version.
                if (tableName.compareTo("LINES") == 0) {
                    //need to update LINES table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateLines(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("STOPS") == 0) {
                    //need to update STOPS table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTES") == 0) {
                    //need to update ROUTES table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRoutes(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                    //need to update ROUTE STOPS table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRouteStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE DETAIL") == 0) {
                    //need to update ROUTE DETAIL table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateRouteDetail(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("MASTERLINES") == 0) {
                    //need to update MASTERLINES table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateMASTERLINES(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                    //need to update MASTERLINES DETAILS table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateMASTERLINESDetails(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_CATS") == 0) {
                    //need to update SCHED_CATS table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                    //need to update SCHED_SERIES table
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedSeries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                    //need to update SCHED_ENTRIES
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedEntries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_LINE_CATS") == 0) {
                    //need to update SCHED_LINE_CATS
                    Log.d(TAG, "Start insert data for: " + tableName);
                    succeed = db.insertOrUpdateSchedLineCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                }

                // Only a successful write stores the new version. On failure the old local version
                // stays, so the mismatch, and therefore the download, repeats on the next check.
                if (!succeed) {
                    numberOfItemsFailedToUpdate++;
                } else {
                    db.updateUVersions(version);
                }

            } catch (Exception e) {
                // An exception skips both the failure count and the version update. The task still
                // returns normally, and onPostExecute still drops the counter.
                Log.d(TAG, e.toString());
            }

            // The result string is not used by onPostExecute.
            return "Executed";
        }

    }

    /**
     * Called after every decrement and once directly after the comparison. It acts only when
     * nothing is outstanding, so with three tables pending it stops the service on the third
     * decrement and not before.
     */
    private void ckeckUpdateProcess() {
        if (numberOfItemsToUpdate == 0) {
            // This completion event is posted without calling setNeedsUpdate, unlike the event
            // sent when a mismatch is found.
            EsavlUpdateEvents evt = new EsavlUpdateEvents();
            EventBus bus = EventBus.getDefault();
            bus.post(evt);
            // Stops the service even if it was started more than once, since stopSelf is called
            // without a start id.
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
