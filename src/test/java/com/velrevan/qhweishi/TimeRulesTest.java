package com.velrevan.qhweishi;

import static org.junit.Assert.assertEquals;

import com.velrevan.qhweishi.utils.TimeUtils;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

/** The time rules the lists, pickers and video rows rest on (plain Java, no Android needed). */
public class TimeRulesTest {

    @Test
    public void defaultRangeIsTodayAndPickedDaysTakeZeroBasedMonths() {
        String today = LocalDate.now().toString();
        assertEquals(today + " 00:00:00", TimeUtils.getStartTime());
        assertEquals(today + " 23:59:59", TimeUtils.getEndTime());
        assertEquals("2024-01-31 00:00:00", TimeUtils.getStartTime(2024, 0, 31));
        assertEquals("2024-12-01 00:00:00", TimeUtils.getStartTime(2024, 11, 1));
    }

    @Test
    public void downloadTimesStepByMinuteWithinTheirBounds() {
        assertEquals(Collections.singletonList("2024-05-01 08:30:15"),
                TimeUtils.getDownloadTime(2024, 4, 1, 8, 30, 15, 8, 30, 15));
        // nine minutes on from a leap day's 23:55:30 runs into the next day
        List<String> range = TimeUtils.getDownloadTime(2024, 1, 29, 23, 55, 30, 0, 4, 30);
        assertEquals(10, range.size());
        assertEquals("2024-02-29 23:55:30", range.get(0));
        assertEquals("2024-03-01 00:04:30", range.get(9));
        // an end short of a whole step leaves that step out
        assertEquals(2, TimeUtils.getDownloadTime(2024, 4, 1, 8, 0, 30, 8, 2, 0).size());
    }

    @Test
    public void serverTimesBecomeStoredAndStoredTimesBecomeShown() {
        assertEquals("2024-05-01 08:30:00", TimeUtils.timeReverse("2024-05-01T08:30:00"));
        assertEquals("2024年05月01日 08:30:00", TimeUtils.downloadTimeTrans("2024-05-01 08:30:00"));
    }
}
