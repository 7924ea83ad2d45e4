/*
 * Keeps one app-wide list of VideoFile objects. getVideoFiles creates it lazily, and
 * clearVideoFiles drops it so the next call returns a new empty list.
 */
package com.velrevan.qhweishi.entity.lab;

import com.velrevan.qhweishi.entity.VideoFile;

import java.util.ArrayList;
import java.util.List;

public class VideoFileLab {
    private static List<VideoFile> sVideoFiles;

    public static List<VideoFile> getVideoFiles() {
        if (sVideoFiles == null) {
            sVideoFiles = new ArrayList<>();
        }
        return sVideoFiles;
    }

    public static void clearVideoFiles() {
        sVideoFiles = null;
    }
}
