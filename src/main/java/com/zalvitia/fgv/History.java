/*
 * A history entry: the HisBkBase title and URL plus a long date value stored as given.
 */
package com.zalvitia.fgv;

public class History extends HisBkBase {
    private long _date;

    public History(String title, String url, long date) {
        setTitle(title);
        setUrl(url);
        _date = date;
    }

    public long getDate() {
        return _date;
    }

    @Override
    public String toString() {
        // Gives the same text as the base toString; the date is left out.
        return getTitle() + " " + getUrl();
    }
}
