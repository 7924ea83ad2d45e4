/*
 * Wraps a Cursor over the videos table and turns the row it currently points to into a Video. The
 * caller moves the cursor to a row before each getVideo call and closes it afterwards.
 */
package com.velrevan.qhweishi.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.velrevan.qhweishi.entity.Video;

public class VideoCursorWrapper extends CursorWrapper {

    public VideoCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads fourteen named columns and ignores _id. getColumnIndex returns -1 for a column the
     * query did not select, and the following get call then fails, so queries must select all of
     * them.
     */
    public Video getVideo() {
        String bridge = getString(getColumnIndex("bridge"));
        String eventCode = getString(getColumnIndex("eventCode"));
        String uid = getString(getColumnIndex("uid"));
        String startTime = getString(getColumnIndex("startTime"));
        String endTime = getString(getColumnIndex("endTime"));
        String time = getString(getColumnIndex("time"));
        String name = getString(getColumnIndex("name"));
        String url = getString(getColumnIndex("url"));
        String path = getString(getColumnIndex("path"));
        String type = getString(getColumnIndex("type"));
        String extension = getString(getColumnIndex("extension"));
        long length = getLong(getColumnIndex("length"));
        int completed = getInt(getColumnIndex("completed"));
        int downloaded = getInt(getColumnIndex("downloaded"));

        Video video = new Video();
        video.setBridge(bridge);
        video.setEventCode(eventCode);
        video.setUid(uid);
        video.setStartTime(startTime);
        video.setEndTime(endTime);
        video.setTime(time);
        video.setName(name);
        video.setUrl(url);
        video.setPath(path);
        video.setType(type);
        video.setExtension(extension);
        video.setLength(length);
        // Any non-zero stored integer counts as true: 0 gives false, while 1 or 2 give true.
        video.setCompleted(completed != 0);
        video.setDownloaded(downloaded != 0);

        return video;
    }
}
