/*
 * Plain holder for the parameters of a directions request: locale, ptype and method strings, a
 * maxwalk integer, and start and end locations. Nothing is validated, so unset strings and
 * locations stay null and maxwalk stays 0. The Location objects are kept by reference, so later
 * changes to them show through.
 */
package fenteza.transport.app.model;

import android.location.Location;

public class EsavlDirectionsRequest {

    private String locale;
    private String ptype;
    private String method;
    private int maxwalk;
    private Location start;
    private Location end;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getMaxwalk() {
        return maxwalk;
    }

    public void setMaxwalk(int maxwalk) {
        this.maxwalk = maxwalk;
    }

    public Location getStart() {
        return start;
    }

    public void setStart(Location start) {
        this.start = start;
    }

    public Location getEnd() {
        return end;
    }

    public void setEnd(Location end) {
        this.end = end;
    }
}
