/*
 * Represents one line with its id, code and description, and is parcelable so it can be passed
 * between components. Spinners and lists take their text from toString. The database builds a
 * placeholder entry with LINE_ID -1 and an empty code to head a line chooser.
 */
package fenteza.transport.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Lines implements Parcelable {

    private int LINE_ID;
    private String LINE_CODE;
    private String LINE_DESCR;

    public Lines(int LINE_ID, String LINE_CODE, String LINE_DESCR) {
        this.LINE_ID = LINE_ID;
        this.LINE_CODE = LINE_CODE;
        this.LINE_DESCR = LINE_DESCR;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the two must change together.
     */
    protected Lines(Parcel in) {
        LINE_ID = in.readInt();
        LINE_CODE = in.readString();
        LINE_DESCR = in.readString();
    }

    public int getLINE_ID() {
        return LINE_ID;
    }

    public String getLINE_CODE() {
        return LINE_CODE;
    }

    public String getLINE_DESCR() {
        return LINE_DESCR;
    }

    @Override
    public String toString() {
        // Example: a line with code 12 and description Centre gives "12 Centre", while the
        // placeholder shows only its description, with no leading blank from its empty code.
        return LINE_ID == -1 ? LINE_DESCR : LINE_CODE + " " + LINE_DESCR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(LINE_ID);
        dest.writeString(LINE_CODE);
        dest.writeString(LINE_DESCR);
    }

    public static final Creator<Lines> CREATOR = new Creator<Lines>() {
        @Override
        public Lines createFromParcel(Parcel in) {
            return new Lines(in);
        }

        @Override
        public Lines[] newArray(int size) {
            return new Lines[size];
        }
    };
}
