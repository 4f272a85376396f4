/*
 * Describes one route of a line. It carries a copy of the line's code and description, the route's
 * stops in order, its live arrivals, its upcoming timetable departures and an optional next
 * departure time. It is parcelable and comparable, and compareTo orders routes by their first live
 * arrival. The stop and arrival lists start empty and their setters turn null into an empty list,
 * so those two getters never return null.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Routes implements Parcelable, Comparable<Routes> {

    private int ROUTE_ID;
    private int LINE_ID;
    /**
     * Chooses the timetable start column in MyDatabase.getSchedules: 1 means SDE_START1, and any
     * other value means SDE_START2.
     */
    private int ROUTE_TYPE;
    /**
     * MyDatabase fills this from one MASTERLINES_DETAIL row of the route's line.
     */
    private int MASTERLINE_ID;
    private String ROUTE_DESCR;
    private String LINE_CODE;
    private String LINE_DESCR;
    private List<RouteStop> Route_Stops = new ArrayList<>();
    private List<Arrivals> Route_Arrivals = new ArrayList<>();
    private List<Schedules> NEXT_DEPARTURES = new ArrayList<>();
    /**
     * Public and set directly by callers; null means no departure time is known.
     */
    public Date next_departure;

    public Routes() {
    }

    protected Routes(Parcel in) {
        ROUTE_ID = in.readInt();
        LINE_ID = in.readInt();
        ROUTE_TYPE = in.readInt();
        MASTERLINE_ID = in.readInt();
        ROUTE_DESCR = in.readString();
        LINE_CODE = in.readString();
        LINE_DESCR = in.readString();
        // readTypedList fills the lists that were already created, so they end up holding exactly
        // the parcelled items.
        in.readTypedList(Route_Stops, RouteStop.CREATOR);
        in.readTypedList(Route_Arrivals, Arrivals.CREATOR);
        // -1 stands for a null date, matching writeToParcel.
        long nd = in.readLong();
        next_departure = nd == -1 ? null : new Date(nd);
    }

    public int getROUTE_ID() {
        return ROUTE_ID;
    }

    public void setROUTE_ID(int ROUTE_ID) {
        this.ROUTE_ID = ROUTE_ID;
    }

    public int getLINE_ID() {
        return LINE_ID;
    }

    public void setLINE_ID(int LINE_ID) {
        this.LINE_ID = LINE_ID;
    }

    public int getROUTE_TYPE() {
        return ROUTE_TYPE;
    }

    public void setROUTE_TYPE(int ROUTE_TYPE) {
        this.ROUTE_TYPE = ROUTE_TYPE;
    }

    public int getMASTERLINE_ID() {
        return MASTERLINE_ID;
    }

    public void setMASTERLINE_ID(int MASTERLINE_ID) {
        this.MASTERLINE_ID = MASTERLINE_ID;
    }

    public String getROUTE_DESCR() {
        return ROUTE_DESCR;
    }

    public void setROUTE_DESCR(String ROUTE_DESCR) {
        this.ROUTE_DESCR = ROUTE_DESCR;
    }

    public String getLINE_CODE() {
        return LINE_CODE;
    }

    public void setLINE_CODE(String LINE_CODE) {
        this.LINE_CODE = LINE_CODE;
    }

    public String getLINE_DESCR() {
        return LINE_DESCR;
    }

    public void setLINE_DESCR(String LINE_DESCR) {
        this.LINE_DESCR = LINE_DESCR;
    }

    public List<RouteStop> getRoute_Stops() {
        return Route_Stops;
    }

    public void setRoute_Stops(List<RouteStop> route_Stops) {
        Route_Stops = route_Stops != null ? route_Stops : new ArrayList<RouteStop>();
    }

    public List<Arrivals> getRoute_Arrivals() {
        return Route_Arrivals;
    }

    public void setRoute_Arrivals(List<Arrivals> route_Arrivals) {
        Route_Arrivals = route_Arrivals != null ? route_Arrivals : new ArrayList<Arrivals>();
    }

    // may be set to null by callers (no departure in the next hours)
    public List<Schedules> getNEXT_DEPARTURES() {
        return NEXT_DEPARTURES;
    }

    public void setNEXT_DEPARTURES(List<Schedules> NEXT_DEPARTURES) {
        this.NEXT_DEPARTURES = NEXT_DEPARTURES;
    }

    @Override
    public String toString() {
        return ROUTE_DESCR;
    }

    // Latest first arrival first, routes without arrivals last; callers reverse the arriving
    // part so the soonest arrival ends up on top.
    @Override
    public int compareTo(Routes other) {
        boolean a = Route_Arrivals != null && !Route_Arrivals.isEmpty();
        boolean b = other.Route_Arrivals != null && !other.Route_Arrivals.isEmpty();
        // Two routes that both lack arrivals compare as equal, so a stable sort keeps their input
        // order.
        if (!a || !b)
            return a == b ? 0 : (a ? -1 : 1);
        // Example: with first arrivals of 3 and 7 minutes, the 7-minute route sorts first; after
        // the caller reverses that part, the 3-minute route leads.
        return Integer.compare(other.Route_Arrivals.get(0).getBTime2(), Route_Arrivals.get(0).getBTime2());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ROUTE_ID);
        dest.writeInt(LINE_ID);
        dest.writeInt(ROUTE_TYPE);
        dest.writeInt(MASTERLINE_ID);
        dest.writeString(ROUTE_DESCR);
        dest.writeString(LINE_CODE);
        dest.writeString(LINE_DESCR);
        dest.writeTypedList(Route_Stops);
        dest.writeTypedList(Route_Arrivals);
        // NEXT_DEPARTURES is not written, so a route rebuilt from a parcel starts with an empty
        // list there.
        dest.writeLong(next_departure == null ? -1 : next_departure.getTime());
    }

    public static final Creator<Routes> CREATOR = new Creator<Routes>() {
        @Override
        public Routes createFromParcel(Parcel in) {
            return new Routes(in);
        }

        @Override
        public Routes[] newArray(int size) {
            return new Routes[size];
        }
    };
}
