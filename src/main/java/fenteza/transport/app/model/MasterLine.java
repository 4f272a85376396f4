/*
 * Holds a master line, a group that lines belong to through MASTERLINES_DETAIL, with its id, code
 * and description. It is immutable and parcelable. MyDatabase builds these from MASTERLINES rows
 * and uses getId to select the group's lines.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MasterLine implements Parcelable {

    private int ML_ID;
    private String ML_CODE;
    private String ML_DESCR;

    public MasterLine(int ML_ID, String ML_CODE, String ML_DESCR) {
        this.ML_ID = ML_ID;
        this.ML_CODE = ML_CODE;
        this.ML_DESCR = ML_DESCR;
    }

    /**
     * Field order must match writeToParcel: id, then code, then description.
     */
    protected MasterLine(Parcel in) {
        ML_ID = in.readInt();
        ML_CODE = in.readString();
        ML_DESCR = in.readString();
    }

    public int getId() {
        return ML_ID;
    }

    public String getCode() {
        return ML_CODE;
    }

    public String getDescr() {
        return ML_DESCR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ML_ID);
        dest.writeString(ML_CODE);
        dest.writeString(ML_DESCR);
    }

    public static final Creator<MasterLine> CREATOR = new Creator<MasterLine>() {
        @Override
        public MasterLine createFromParcel(Parcel in) {
            return new MasterLine(in);
        }

        @Override
        public MasterLine[] newArray(int size) {
            return new MasterLine[size];
        }
    };
}
