/*
 * Represents one entry in the search lists and in the recent-search history: a display keyword
 * with a subtitle, a type, an item id, a line code and coordinates. MyDatabase gives stops type 0
 * along with their coordinates, and gives lines type 2 with the LINE_ID stored in both itemId and
 * Line_Code. toString returns the keyword, which is the text an ArrayAdapter shows and the value
 * recent searches are deduplicated on.
 */
package fenteza.transport.app.model;

public class SearchResults {

    private String keyword;
    private String keywordSubTitle;
    private int type;
    private Object obj;
    private double lat;
    private double lng;
    private int itemId;
    private int Line_Code;
    private int Route_Code;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeywordSubTitle() {
        return keywordSubTitle;
    }

    public void setKeywordSubTitle(String keywordSubTitle) {
        this.keywordSubTitle = keywordSubTitle;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getLine_Code() {
        return Line_Code;
    }

    public void setLine_Code(int line_Code) {
        Line_Code = line_Code;
    }

    public int getRoute_Code() {
        return Route_Code;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
