/*
 * Pairs a data set name with its last update time as a long. MyDatabase reads and writes one of
 * these per UVERSIONS row, and each name starts at 0.
 */
package fenteza.transport.app.model;

public class UVersions {

    private String descr;
    private long LASTUPDATE;

    public UVersions() {
    }

    public UVersions(String descr, long LASTUPDATE) {
        this.descr = descr;
        this.LASTUPDATE = LASTUPDATE;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public long getLASTUPDATE() {
        return LASTUPDATE;
    }

    public void setLASTUPDATE(long LASTUPDATE) {
        this.LASTUPDATE = LASTUPDATE;
    }
}
