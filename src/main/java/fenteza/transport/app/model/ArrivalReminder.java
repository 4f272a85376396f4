/*
 * Holds one arrival reminder: the route and stop it watches, a time of day as hour and minute, how
 * many minutes ahead it fires, the days it repeats on, and the reminder_unique, pntoken and
 * platform strings as given. Every field is set through its own setter, so a partly filled
 * reminder is possible. Unset ints read 0 and unset references read null, except for the day list.
 */
package fenteza.transport.app.model;

import java.util.ArrayList;

public class ArrivalReminder {

    private int mobileapp_arrival_reminder_id;
    private Routes route;
    private Stops stop;
    private int hour;
    private int minute;
    private int minutes_before;
    /**
     * Starts empty, and setDay replaces a null with a new empty list, so getDay never returns null
     * and callers can iterate it directly.
     */
    private ArrayList<Integer> day = new ArrayList<>();
    private String reminder_unique;
    private String pntoken;
    private String platform;

    public int getMobileapp_arrival_reminder_id() {
        return mobileapp_arrival_reminder_id;
    }

    public void setMobileapp_arrival_reminder_id(int mobileapp_arrival_reminder_id) {
        this.mobileapp_arrival_reminder_id = mobileapp_arrival_reminder_id;
    }

    public Routes getRoute() {
        return route;
    }

    public void setRoute(Routes route) {
        this.route = route;
    }

    public Stops getStop() {
        return stop;
    }

    public void setStop(Stops stop) {
        this.stop = stop;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getMinutes_before() {
        return minutes_before;
    }

    public void setMinutes_before(int minutes_before) {
        this.minutes_before = minutes_before;
    }

    public ArrayList<Integer> getDay() {
        return day;
    }

    public void setDay(ArrayList<Integer> day) {
        this.day = day != null ? day : new ArrayList<Integer>();
    }

    public String getReminder_unique() {
        return reminder_unique;
    }

    public void setReminder_unique(String reminder_unique) {
        this.reminder_unique = reminder_unique;
    }

    public String getPntoken() {
        return pntoken;
    }

    public void setPntoken(String pntoken) {
        this.pntoken = pntoken;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
