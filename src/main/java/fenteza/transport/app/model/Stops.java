/*
 * Holds one stop: id, code, name, coordinates, heading, a distance in metres, a favourite flag,
 * the routes arriving there and the lines serving it. MyDatabase fills the stored columns and the
 * favourite flag from one row. The distance stays 0 until getStopsNear or a caller sets it, and
 * the arriving routes stay empty until getFavoritesStops or a caller fills them. The whole object,
 * nested routes and lines included, can be parcelled.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Stops implements Parcelable {

    private int STOP_ID;
    private String STOP_CODE;
    private String STOP_DESCR;
    private double STOP_LAT;
    private double STOP_LNG;
    private double heading;
    /**
     * 0 means not known; the stop list adapter then hides the distance when it has no reference
     * point of its own.
     */
    private double distance;
    /**
     * Comes from an EXISTS check against FAVORITES rows of type 1, so it reflects the table at
     * query time and does not follow later changes to favourites.
     */
    private boolean favorite;
    private List<Routes> arrivingRoutes = new ArrayList<>();
    private List<Lines> lines = new ArrayList<>();

    public Stops() {
    }

    protected Stops(Parcel in) {
        STOP_ID = in.readInt();
        STOP_CODE = in.readString();
        STOP_DESCR = in.readString();
        STOP_LAT = in.readDouble();
        STOP_LNG = in.readDouble();
        heading = in.readDouble();
        distance = in.readDouble();
        // The boolean travels as one byte, 1 for true and 0 for false, as writeToParcel stores it.
        favorite = in.readByte() != 0;
        // Arriving routes nest their own stops and arrivals, so reading them rebuilds the whole
        // object graph; the reads must mirror writeToParcel field for field.
        in.readTypedList(arrivingRoutes, Routes.CREATOR);
        in.readTypedList(lines, Lines.CREATOR);
    }

    public int getSTOP_ID() {
        return STOP_ID;
    }

    public void setSTOP_ID(int STOP_ID) {
        this.STOP_ID = STOP_ID;
    }

    public String getSTOP_CODE() {
        return STOP_CODE;
    }

    public void setSTOP_CODE(String STOP_CODE) {
        this.STOP_CODE = STOP_CODE;
    }

    public String getSTOP_DESCR() {
        return STOP_DESCR;
    }

    public void setSTOP_DESCR(String STOP_DESCR) {
        this.STOP_DESCR = STOP_DESCR;
    }

    public double getSTOP_LAT() {
        return STOP_LAT;
    }

    public void setSTOP_LAT(double STOP_LAT) {
        this.STOP_LAT = STOP_LAT;
    }

    public double getSTOP_LNG() {
        return STOP_LNG;
    }

    public void setSTOP_LNG(double STOP_LNG) {
        this.STOP_LNG = STOP_LNG;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public List<Routes> getArrivingRoutes() {
        return arrivingRoutes;
    }

    public void setArrivingRoutes(List<Routes> arrivingRoutes) {
        // A null list becomes an empty one, so the adapter's loop over arriving routes never meets
        // null from this setter.
        this.arrivingRoutes = arrivingRoutes != null ? arrivingRoutes : new ArrayList<Routes>();
    }

    public void setLines(List<Lines> lines) {
        this.lines = lines != null ? lines : new ArrayList<Lines>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(STOP_ID);
        dest.writeString(STOP_CODE);
        dest.writeString(STOP_DESCR);
        dest.writeDouble(STOP_LAT);
        dest.writeDouble(STOP_LNG);
        dest.writeDouble(heading);
        dest.writeDouble(distance);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeTypedList(arrivingRoutes);
        dest.writeTypedList(lines);
    }

    public static final Creator<Stops> CREATOR = new Creator<Stops>() {
        @Override
        public Stops createFromParcel(Parcel in) {
            return new Stops(in);
        }

        @Override
        public Stops[] newArray(int size) {
            return new Stops[size];
        }
    };
}
