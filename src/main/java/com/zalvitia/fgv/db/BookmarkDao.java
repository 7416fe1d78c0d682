/*
 * Room data access for the bookmark table: read every row, insert or replace by URL, delete one
 * URL or every row.
 */
package com.zalvitia.fgv.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BookmarkDao {
    /**
     * In the order the rows were stored.
     */
    @Query("SELECT * FROM bookmark")
    List<Bookmark> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Bookmark... bookmarks);

    /**
     * Deleting a URL that has no row changes nothing.
     */
    @Query("DELETE FROM bookmark WHERE url = :url")
    void deleteByUrl(String url);

    @Query("DELETE FROM bookmark")
    void purge();
}
