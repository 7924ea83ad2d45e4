/*
 * Shares one writable SQLite database, opened through VideoBaseHelper on the first getVideoDb
 * call, and queries its videos table.
 */
package com.velrevan.qhweishi.entity.lab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrevan.qhweishi.base.VideoBaseHelper;
import com.velrevan.qhweishi.base.VideoCursorWrapper;

public class VideoDbLab {
    private static SQLiteDatabase sSQLiteDatabase;

    public static SQLiteDatabase getVideoDb(Context context) {
        if (sSQLiteDatabase == null) {
            sSQLiteDatabase = new VideoBaseHelper(context).getWritableDatabase();
        }
        return sSQLiteDatabase;
    }

    public static VideoCursorWrapper queryVideos(String whereClause, String[] whereArgs) {
        // Uses the cached database directly, so getVideoDb must run first. A null whereClause
        // returns all rows, ? placeholders are filled from whereArgs, and the caller owns the
        // wrapped cursor and should close it.
        Cursor cursor = sSQLiteDatabase.query(
                "videos",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );
        return new VideoCursorWrapper(cursor);
    }
}
