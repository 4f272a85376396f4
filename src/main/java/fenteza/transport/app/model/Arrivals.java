/*
 * Holds one live arrival: a vehicle code and btime2, which the stop list adapter formats with its
 * minutes string. Instances are immutable and travel between components as Parcelables. The parcel
 * writes veh_code and then btime2, and the Parcel constructor must read them back in that same
 * order.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Arrivals implements Parcelable {

    private int veh_code;
    private int btime2;

    public Arrivals(int veh_code, int btime2) {
        this.veh_code = veh_code;
        this.btime2 = btime2;
    }

    protected Arrivals(Parcel in) {
        veh_code = in.readInt();
        btime2 = in.readInt();
    }

    public int getVeh_code() {
        return veh_code;
    }

    public int getBTime2() {
        return btime2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(veh_code);
        dest.writeInt(btime2);
    }

    public static final Creator<Arrivals> CREATOR = new Creator<Arrivals>() {
        @Override
        public Arrivals createFromParcel(Parcel in) {
            return new Arrivals(in);
        }

        @Override
        public Arrivals[] newArray(int size) {
            return new Arrivals[size];
        }
    };
}
