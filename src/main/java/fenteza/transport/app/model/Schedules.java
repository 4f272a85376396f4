/*
 * Holds one timetable departure: line and category codes and names, a start time as "HH:MM" text,
 * and two flags. MyDatabase.getSchedules fills one of these per upcoming departure. sde_start1
 * takes the text of whichever start column the route type selects, and getSchedules sets cd to 1.
 */
package fenteza.transport.app.model;

public class Schedules {

    private String line_id_gr;
    private int line_code;
    private int sdc_code;
    private String sdc_des;
    private int cd;
    private String sde_start1;
    /**
     * False by default; getSchedules never sets it, so it stays false until a caller marks an
     * entry.
     */
    private boolean next;

    public String getLine_id_gr() {
        return line_id_gr;
    }

    public void setLine_id_gr(String line_id_gr) {
        this.line_id_gr = line_id_gr;
    }

    public void setLine_code(int line_code) {
        this.line_code = line_code;
    }

    public int getSdc_code() {
        return sdc_code;
    }

    public void setSdc_code(int sdc_code) {
        this.sdc_code = sdc_code;
    }

    public String getSdc_des() {
        return sdc_des;
    }

    public void setSdc_des(String sdc_des) {
        this.sdc_des = sdc_des;
    }

    public int getCd() {
        return cd;
    }

    public void setCd(int cd) {
        this.cd = cd;
    }

    public String getSde_start1() {
        return sde_start1;
    }

    public void setSde_start1(String sde_start1) {
        this.sde_start1 = sde_start1;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }
}
