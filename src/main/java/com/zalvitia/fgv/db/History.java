package com.zalvitia.fgv.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per URL; a new visit replaces the title and the date (milliseconds since the epoch).
 */
@Entity(tableName = "history")
public class History {
    @PrimaryKey
    @NonNull
    public String url;
    public String title;
    public long date;

    public History(String title, @NonNull String url) {
        this.title = title;
        this.url = url;
        date = System.currentTimeMillis();
    }
}
