/*
 * Plain bean for a news item: a numeric code, a title, a date and body text. The date is kept as
 * an unparsed String, so any formatting or ordering by date is left to the code that reads it.
 */
package fenteza.transport.app.model;

public class News {

    private int n_code;
    private String n_title;
    private String n_date;
    private String n_text;

    public int getN_code() {
        return n_code;
    }

    public void setN_code(int n_code) {
        this.n_code = n_code;
    }

    public String getN_title() {
        return n_title;
    }

    public void setN_title(String n_title) {
        this.n_title = n_title;
    }

    public String getN_date() {
        return n_date;
    }

    public void setN_date(String n_date) {
        this.n_date = n_date;
    }

    public String getN_text() {
        return n_text;
    }

    public void setN_text(String n_text) {
        this.n_text = n_text;
    }
}
