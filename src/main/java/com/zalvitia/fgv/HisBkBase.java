/*
 * Holds the title and URL shared by bookmark and history entries; toString joins them with a
 * space.
 */
package com.zalvitia.fgv;

public class HisBkBase {
    private String _url;
    private String _title;

    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }

    public void setTitle(String s) {
        _title = s;
    }

    public void setUrl(String s) {
        _url = s;
    }

    @Override
    public String toString() {
        // A null field prints as "null".
        return _title + " " + _url;
    }
}
