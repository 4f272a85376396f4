/*
 * Immutable timetable category with a code, a description and a cd value; toString returns the
 * description, which is what the category spinner shows.
 */
package fenteza.transport.app.model;

public class SchedulesCats {

    private int sdc_code;
    private String sdc_des;
    private int cd;

    public SchedulesCats(int sdc_code, String sdc_des, int cd) {
        this.sdc_code = sdc_code;
        this.sdc_des = sdc_des;
        this.cd = cd;
    }

    public int getSdc_code() {
        return sdc_code;
    }

    public String getSdc_des() {
        return sdc_des;
    }

    @Override
    public String toString() {
        return sdc_des;
    }
}
