/*
 * A plain title and URL pair kept through HisBkBase.
 */
package com.zalvitia.fgv;

public class Bookmark extends HisBkBase {
    public Bookmark(String title, String url) {
        setTitle(title);
        setUrl(url);
    }
}
