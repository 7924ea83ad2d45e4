/*
 * Parses a paged JSON event response into a static list of Event objects. getEventList always
 * builds a new list, so it never returns earlier results. setEventList refills the existing list
 * in place and does nothing once clearEvent has set it to null. Only getEventList is synchronized.
 */
package com.velrevan.qhweishi.entity.lab;

import android.app.Activity;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.entity.Event;

import java.util.ArrayList;
import java.util.List;

public class EventLab {

    private static List<Event> sEventList;

    public static synchronized List<Event> getEventList(final Activity activity, String eventMessage) {
        sEventList = new ArrayList<>();
        parseEvent(eventMessage);
        return sEventList;
    }

    public static void clearEvent() {
        if (sEventList != null) {
            sEventList = null;
        }
    }

    public static void setEventList(final Activity activity, String eventMessage) {
        if (sEventList != null) {
            // Clearing and refilling the same list object lets anyone holding the list from
            // getEventList see the new records.
            sEventList.clear();
            parseEvent(eventMessage);
        }
    }

    /**
     * Reads data.records. A missing "data" or "records" leaves the list empty. An exception while
     * reading a record stops the loop and propagates, leaving the earlier records in the list.
     */
    private static void parseEvent(String eventMessage) {
        JSONObject jsonObject = JSONUtil.parseObj(eventMessage);
        jsonObject = jsonObject.getJSONObject("data");
        if (jsonObject != null) {
            JSONArray records = jsonObject.getJSONArray("records");
            if (records != null) {
                for (int i = 0; i < records.size(); i++) {
                    Event event = new Event();

                    jsonObject = records.getJSONObject(i);

                    event.setId(jsonObject.getLong("id"));
                    event.setCode(jsonObject.getStr("code"));
                    event.setAlarmTime(jsonObject.getStr("alarmTime"));
                    event.setAlarmType(jsonObject.getStr("alarmType"));
                    event.setBridgeId(jsonObject.getLong("bridgeId"));
                    event.setBridgeCode(jsonObject.getStr("bridgeCode"));
                    event.setDeviceId(jsonObject.getLong("deviceId"));
                    event.setDeviceModel(jsonObject.getStr("deviceModel"));
                    event.setIgnored(jsonObject.getBool("ignored"));
                    event.setHandled(jsonObject.getBool("handled"));
                    event.setHandledBy(jsonObject.getStr("handledBy"));
                    event.setHandledTime(jsonObject.getStr("handledTime"));
                    event.setStatus(jsonObject.getInt("status"));
                    event.setAlarmLocation(jsonObject.getStr("alarmLocation"));
                    event.setVehicleInfo(jsonObject.getStr("vehicleInfo"));
                    event.setAddress(jsonObject.getStr("address"));
                    event.setDescription(jsonObject.getStr("description"));

                    sEventList.add(event);
                }
            }
        }
    }
}
