package com.zalvitia.fgv.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per URL; adding a URL again replaces its title.
 */
@Entity(tableName = "bookmark")
public class Bookmark {
    @PrimaryKey
    @NonNull
    public String url;
    public String title;

    public Bookmark(String title, @NonNull String url) {
        this.title = title;
        this.url = url;
    }
}
