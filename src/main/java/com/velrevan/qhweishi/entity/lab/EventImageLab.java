/*
 * Keeps one app-wide list of EventImage objects. getEventImages creates it lazily, setEventImages
 * appends only while it exists, and clearEventImages drops it, so appends after a clear are lost
 * until getEventImages is called again.
 */
package com.velrevan.qhweishi.entity.lab;

import com.velrevan.qhweishi.entity.EventImage;

import java.util.ArrayList;
import java.util.List;

public class EventImageLab {
    private static List<EventImage> sEventImages;

    public static List<EventImage> getEventImages() {
        if (sEventImages == null) {
            sEventImages = new ArrayList<>();
        }
        return sEventImages;
    }

    public static void setEventImages(EventImage eventImages) {
        if (sEventImages != null) {
            sEventImages.add(eventImages);
        }
    }

    public static void clearEventImages() {
        sEventImages = null;
    }
}
