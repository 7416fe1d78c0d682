package com.zalvitia.fgv.db;

import androidx.room.RoomDatabase;

/**
 * The app's Room database: visited pages and bookmarks.
 */
@androidx.room.Database(entities = {History.class, Bookmark.class}, version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {
    public abstract HistoryDao historyDao();

    public abstract BookmarkDao bookmarkDao();
}
