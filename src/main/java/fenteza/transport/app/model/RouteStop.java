/*
 * Links one stop to a route together with the stop's position on that route. It carries the full
 * Stops object, so a route's stop list can be shown without another lookup. MyDatabase fills all
 * four fields from one joined row, and results come ordered by RS_ORDER.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteStop implements Parcelable {

    private int ROUTE_ID;
    private int STOP_ID;
    /**
     * Position of the stop along the route; getRouteStop returns route stops sorted ascending on
     * this value.
     */
    private int RS_ORDER;
    private Stops stop;

    public RouteStop() {
    }

    protected RouteStop(Parcel in) {
        ROUTE_ID = in.readInt();
        STOP_ID = in.readInt();
        RS_ORDER = in.readInt();
        // The nested stop is read with the Stops class loader so the parcel can rebuild it;
        // reading it after the three ints matches writeToParcel.
        stop = in.readParcelable(Stops.class.getClassLoader());
    }

    public void setROUTE_ID(int ROUTE_ID) {
        this.ROUTE_ID = ROUTE_ID;
    }

    public int getSTOP_ID() {
        return STOP_ID;
    }

    public void setSTOP_ID(int STOP_ID) {
        this.STOP_ID = STOP_ID;
    }

    public int getRS_ORDER() {
        return RS_ORDER;
    }

    public void setRS_ORDER(int RS_ORDER) {
        this.RS_ORDER = RS_ORDER;
    }

    public Stops getStop() {
        return stop;
    }

    public void setStop(Stops stop) {
        this.stop = stop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ROUTE_ID);
        dest.writeInt(STOP_ID);
        dest.writeInt(RS_ORDER);
        dest.writeParcelable(stop, flags);
    }

    public static final Creator<RouteStop> CREATOR = new Creator<RouteStop>() {
        @Override
        public RouteStop createFromParcel(Parcel in) {
            return new RouteStop(in);
        }

        @Override
        public RouteStop[] newArray(int size) {
            return new RouteStop[size];
        }
    };
}
