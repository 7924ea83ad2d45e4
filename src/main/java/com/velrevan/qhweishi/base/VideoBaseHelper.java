/*
 * Opens the local videoBase.db SQLite file with one videos table whose columns match the names
 * VideoCursorWrapper reads. SQLiteOpenHelper runs onCreate only when the database does not exist
 * yet.
 */
package com.velrevan.qhweishi.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoBaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this triggers onUpgrade, which does nothing, so an existing table keeps its old
     * columns.
     */
    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "videoBase.db";

    public VideoBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Apart from _id, the columns have no declared type, so SQLite stores each value as given;
        // completed and downloaded hold integers that are read back as flags.
        db.execSQL("create table videos(" +
                "_id integer primary key autoincrement," +
                "bridge," +
                "eventCode," +
                "uid," +
                "startTime," +
                "endTime," +
                "time," +
                "name," +
                "url," +
                "path," +
                "type," +
                "extension," +
                "length," +
                "completed," +
                "downloaded)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
