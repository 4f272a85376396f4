/*
 * Builds REST-style URLs on WebServer by joining a language segment, "/api/", an action name, path
 * parameters and a trailing "/?a=1"; the URL getters only return strings. The three reminder
 * methods send GET requests through Volley's shared queue singleton and report the result later by
 * posting an ArrivalReminderSentEvents on the default EventBus. Subscribers tell the outcome apart
 * by which fields of the event are set. trustEveryone installs a new process-wide default socket
 * factory for HttpsURLConnection.
 */
package fenteza.transport.app.network;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.greenrobot.event.EventBus;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.events.ArrivalReminderSentEvents;
import fenteza.transport.app.model.ArrivalReminder;
import fenteza.transport.app.model.EsavlDirectionsRequest;
import fenteza.transport.app.model.News;
import fenteza.transport.app.model.data.MyDatabase;

import utils.MyUtils;

public class Api {

    /**
     * Not final and read at each call, so changing it redirects every URL built afterwards.
     */
    public static String WebServer ="http://transit-service.example";
    public static String EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
    public static String EncryptionSalt = "ENCRYPTION_SALT_PLACEHOLDER";

    public static String getNewsListURL(String lang){
        return WebServer+"/"+lang+"/api/"+"getNewsList/?a=1";
    }

    public static String getNews(String lang,News news){
        // Only the news code is taken from the News object.
        return WebServer+"/"+lang+"/api/"+"getNews/"+news.getN_code()+"/?a=1";
    }

    public static String getSchedules(String lang, int RouteCode, int RouteType, String sdc_code){
        return WebServer+"/"+lang+"/api/"+"getSchedules/"+RouteCode+"/"+RouteType+"/"+sdc_code+"/?a=1";
    }

    /**
     * Overwrites the locale on the caller's request object before building the URL, so the caller
     * sees the change: "en" when isNotGreek holds, otherwise "el".
     */
    public static String getEsavlDirections(EsavlDirectionsRequest edr){
        if(MyUtils.isNotGreek()){
            edr.setLocale("en");
        }else {
            edr.setLocale("el");
        }
        // Both points are written longitude first, then latitude.
        return WebServer + "/" + edr.getLocale() + "/api/" + "getEsavlDirections/" + edr.getPtype() + "/" + edr.getMethod() + "/" + edr.getMaxwalk() + "/" + edr.getStart().getLongitude() + "/" + edr.getStart().getLatitude() + "/" + edr.getEnd().getLongitude() + "/" + edr.getEnd().getLatitude() + "/?a=1";
    }

    public static String getReminderUrl(int rem_id){
        // Always uses the "el" segment, as do the three reminder calls, unlike the getters that
        // take a lang argument.
        return WebServer+"/el"+"/api/"+"arrivalReminderById/"+rem_id+"/?a=1";
    }

    public static void deleteReminders(ArrivalReminder arrivalReminder, final Context ctx) {
        String url = WebServer + "/el" + "/api/" + "reminderDelete/" + arrivalReminder.getMobileapp_arrival_reminder_id() + "/?a=1";
        final EventBus bus = EventBus.getDefault();
        // One event object is created before the request, so the success and error listeners fill
        // in and post the same instance, each carrying the reminder.
        final ArrivalReminderSentEvents reminder = new ArrivalReminderSentEvents();
        reminder.setReminder(arrivalReminder);
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not inspected; any successful reply is reported as
                        // deleted.
                        reminder.setIsDeletedEvent(true);
                        bus.post(reminder);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reminder.setIsDeletedEvent(null);     //null mean error
                        bus.post(reminder);
                    }
                });
        // The tag is the method name taken from frame 1 of the current thread's stack trace; a
        // Volley queue can cancel all requests that carry a given tag.
        stringRequest.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());
        volleyRequestSingletton.getInstance(ctx).addToRequestQueue(stringRequest);
    }

    /**
     * Success sets the parsed list on the event; a parse failure posts the event with no list set;
     * a network error sets a null reminder.
     */
    public static void getReminders(String pntoken, final Context ctx){
        final ArrivalReminderSentEvents reminder = new ArrivalReminderSentEvents();
        final EventBus bus = EventBus.getDefault();
        final List<ArrivalReminder> reminders = new ArrayList<>();
        String url = WebServer+"/el"+"/api/"+"reminderSelect/"+pntoken+"/?a=1";
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The database is opened for each response and closed in the finally
                        // block, which also runs on the early return from the catch.
                        MyDatabase db = new MyDatabase(ctx);
                        try {
                            JSONArray listOfReminders = new JSONArray(response);
                            for(int i=0; i<listOfReminders.length();i++) {
                                JSONObject rem = listOfReminders.getJSONObject(i);
                                ArrivalReminder arrivalReminder = new ArrivalReminder();
                                arrivalReminder.setMobileapp_arrival_reminder_id(rem.getInt("mobileapp_arrival_reminder_id"));
                                arrivalReminder.setRoute(db.getRoute(-1,rem.getInt("mobileapp_arrival_reminder_route")).get(0));
                                arrivalReminder.setStop(db.getStop(rem.getInt("mobileapp_arrival_reminder_stop")));
                                arrivalReminder.setHour(rem.getInt("mobileapp_arrival_reminder_hour"));
                                // The days field is a comma-separated list of integers: "1,3,5"
                                // becomes [1, 3, 5]. A non-numeric part throws
                                // NumberFormatException into the catch, which discards the whole
                                // list.
                                String[] ar_tmp = rem.getString("mobileapp_arrival_reminder_day").split(",");
                                ArrayList<Integer> days = new ArrayList<Integer>();
                                for(int j=0;j<ar_tmp.length;j++)
                                    days.add(Integer.parseInt(ar_tmp[j]));
                                arrivalReminder.setDay(days);
                                arrivalReminder.setMinute(rem.getInt("mobileapp_arrival_reminder_minute"));
                                arrivalReminder.setMinutes_before(rem.getInt("mobileapp_arrival_reminder_minutes_before"));
                                reminders.add(arrivalReminder);
                            }
                        } catch (Exception e) {
                            // an unreadable record or a route no longer stored: no list, as on an error
                            e.printStackTrace();
                            // Reminders parsed before the failure are dropped, because the list is
                            // never attached to the event.
                            bus.post(reminder);
                            return;
                        }finally {
                            db.close();
                        }
                        // The list is attached only after every record has parsed.
                        reminder.setReminders(reminders);
                        bus.post(reminder);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reminder.setReminder(null);
                        bus.post(reminder);
                    }
                });
        stringRequest.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());
        volleyRequestSingletton.getInstance(ctx).addToRequestQueue(stringRequest);
    }

    public static void addReminder(final ArrivalReminder remIn, Activity context){
        String url = WebServer+"/el"+"/api/"+"arrivalReminder/";
        String days ="";
        int i = 0;
        // Joins the days with a comma after every element except the last, using the counter: [1,
        // 3, 5] gives "1,3,5". An empty list gives an empty segment between two slashes.
        for (Integer day : remIn.getDay()) {
            days += day;
            i++;
            if(i!= remIn.getDay().size())
                days += ",";
        }
        // This is the caller's own object, not a copy, so the success event hands back that same
        // instance.
        final ArrivalReminder arrivalReminder = remIn;
        final ArrivalReminderSentEvents reminder = new ArrivalReminderSentEvents();
        final EventBus bus = EventBus.getDefault();
        // The path order the server receives is: unique id, push token, platform, stop id, route
        // id, days, hour, minute, minutes before.
        url += remIn.getReminder_unique() + "/" + remIn.getPntoken() + "/" + remIn.getPlatform() + "/" + remIn.getStop().getSTOP_ID() + "/" + remIn.getRoute().getROUTE_ID() + "/" + days + "/" + remIn.getHour() + "/" + remIn.getMinute() + "/" + remIn.getMinutes_before()+"/?a=1";
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success posts the submitted reminder and an error posts null, so
                        // subscribers detect failure by the null reminder.
                        reminder.setReminder(arrivalReminder);
                        bus.post(reminder);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reminder.setReminder(null);
                        bus.post(reminder);
                    }
                });
        stringRequest.setTag(Thread.currentThread().getStackTrace()[1].getMethodName());
        volleyRequestSingletton.getInstance(context).addToRequestQueue(stringRequest);
    }

    public static void trustEveryone() {
        try {
            // Uses the platform's default trust managers and hostname verification
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            // Only HttpsURLConnection instances created after this call pick up the new factory;
            // existing connections keep theirs.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            // On failure the previous default factory stays in place.
            e.printStackTrace();
        }
    }
}
