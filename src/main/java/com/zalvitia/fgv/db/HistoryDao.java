/*
 * Room data access for the history table, keyed by URL: list rows newest first, store visits,
 * delete one URL or all rows.
 */
package com.zalvitia.fgv.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    /**
     * Newest first.
     */
    @Query("SELECT * FROM history ORDER BY date DESC")
    List<History> getAll();

    /**
     * A revisit replaces the row, and its new date moves it to the top of getAll.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(History... histories);

    @Query("DELETE FROM history WHERE url = :url")
    void deleteByUrl(String url);

    @Query("DELETE FROM history")
    void purge();
}
