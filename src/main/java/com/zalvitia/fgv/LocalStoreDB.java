/*
 * Wraps a Room database of bookmarks and history and converts between the db entities and the
 * HisBkBase types the UI uses. Single-row writes and deletes each start a new thread and return at
 * once, so two such calls run in no fixed order. The map insert and both getters run on the
 * caller's thread.
 */
package com.zalvitia.fgv;

import android.content.Context;

import androidx.room.Room;

import com.zalvitia.fgv.db.BookmarkDao;
import com.zalvitia.fgv.db.Database;
import com.zalvitia.fgv.db.HistoryDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalStoreDB {
    Database db;
    HistoryDao historyDao;
    BookmarkDao bookmarkDao;
    
    public LocalStoreDB(Context ctx) {
        // Built without allowMainThreadQueries, so Room rejects the synchronous calls below if
        // they are made on the main thread.
        db = Room.databaseBuilder(ctx, Database.class, "browser-data").build();
        historyDao = db.historyDao();
        bookmarkDao = db.bookmarkDao();
    }

    public void addBookmark(String title, String url) {
        new Thread(() -> bookmarkDao.insertAll(new com.zalvitia.fgv.db.Bookmark(title, url))).start();
    }

    /**
     * Map keys are URLs and values are titles, matching what DataClient.getBookmark fills; every
     * entry goes in through one insertAll call.
     */
    public void addBookmark(HashMap<String, String> hm) {
        int i = 0;

        com.zalvitia.fgv.db.Bookmark[] bms = new com.zalvitia.fgv.db.Bookmark[hm.size()];
        for (Map.Entry<String, String> entry:hm.entrySet()) {
            bms[i] = new com.zalvitia.fgv.db.Bookmark(entry.getValue(), entry.getKey());
            i++;
        }
        bookmarkDao.insertAll(bms);
    }

    public void addHistory(String title, String url) {
        new Thread(() -> historyDao.insertAll(new com.zalvitia.fgv.db.History(title, url))).start();
    }

    public void close() {
        if (db != null) {
            db.close();
            // Cleared so a second close does nothing.
            db = null;
        }
    }

    public void deleteAllBookmark() {
        new Thread(() -> bookmarkDao.purge()).start();
    }

    public void deleteAllHistory() {
        new Thread(() -> historyDao.purge()).start();
    }

    public void deleteBookmark(String url) {
        new Thread(() -> bookmarkDao.deleteByUrl(url)).start();
    }

    public void deleteHistory(String url) {
        new Thread(() -> historyDao.deleteByUrl(url)).start();
    }

    public List<HisBkBase> getBookmark() {
        List<com.zalvitia.fgv.db.Bookmark> tmp = bookmarkDao.getAll();
        List<HisBkBase> bb = new ArrayList<>();
        for (com.zalvitia.fgv.db.Bookmark b:tmp) {
            bb.add(new Bookmark(b.title, b.url));
        }
        return bb;
    }

    public List<HisBkBase> getHistory() {
        List<com.zalvitia.fgv.db.History> tmp = historyDao.getAll();
        List<HisBkBase> hh = new ArrayList<>();
        for (com.zalvitia.fgv.db.History it:tmp) {
            hh.add(new History(it.title, it.url, it.date));
        }
        return hh;
    }

    /**
     * url is the new address and url2 the old one. When they differ, the old row is deleted before
     * the new one is inserted, both on the same thread, so the order is kept.
     */
    public void updateBookmark(String title, final String url, final String url2) {

        new Thread(() -> {
            if (!url.equals(url2)) {
                bookmarkDao.deleteByUrl(url2);
            }
            bookmarkDao.insertAll(new com.zalvitia.fgv.db.Bookmark(title, url));
        }).start();
    }
}
