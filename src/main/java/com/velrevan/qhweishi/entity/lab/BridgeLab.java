/*
 * Turns a JSON response into a static cached list of Bridge objects. getBridgeList parses only
 * when no list is cached and otherwise ignores its argument. setBridgeList always replaces the
 * cache with a fresh parse. Both return the shared list itself, so callers hold the same object
 * until setBridgeList swaps it.
 */
package com.velrevan.qhweishi.entity.lab;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.entity.Bridge;

import java.util.ArrayList;
import java.util.List;

public class BridgeLab {
    private static List<Bridge> sBridgeList;

    public static List<Bridge> getBridgeList(String bridgeMessage) {
        if (sBridgeList == null) {
            sBridgeList = new ArrayList<>();
            parseBridge(bridgeMessage);
        }
        return sBridgeList;
    }

    public static List<Bridge> setBridgeList(String deviceMessage) {
        sBridgeList = new ArrayList<>();
        parseBridge(deviceMessage);
        return sBridgeList;
    }

    /**
     * Expects an object with a "data" array whose elements each wrap their fields in a nested
     * "bridge" object. A missing "data" leaves the list empty. The list is assigned before
     * parsing, so if an element without "bridge" makes the reads throw, the bridges read so far
     * stay cached.
     */
    private static void parseBridge(String result) {
        JSONObject jsonObject = JSONUtil.parseObj(result);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                // jsonObject is reassigned from the array on every pass, so narrowing it to
                // "bridge" on the next line never carries over to the next element.
                jsonObject = jsonArray.getJSONObject(i);
                jsonObject = jsonObject.getJSONObject("bridge");

                Bridge bridge = new Bridge();

                bridge.setId(jsonObject.getLong("id"));
                bridge.setCreateTime(jsonObject.getStr("createTime"));
                bridge.setUpdateTime(jsonObject.getStr("updateTime"));
                bridge.setCreateBy(jsonObject.getStr("createBy"));
                bridge.setUpdateBy(jsonObject.getStr("updateBy"));
                bridge.setName(jsonObject.getStr("name"));
                bridge.setCode(jsonObject.getStr("code"));
                // Status and defence use hutool's typed getters, which convert the stored value.
                // Size, coordinate and location values are copied as strings.
                bridge.setStatus(jsonObject.getInt("status"));
                bridge.setHeight(jsonObject.getStr("height"));
                bridge.setWidth(jsonObject.getStr("width"));
                bridge.setLength(jsonObject.getStr("length"));
                bridge.setLongitude(jsonObject.getStr("longitude"));
                bridge.setLatitude(jsonObject.getStr("latitude"));
                bridge.setAltitude(jsonObject.getStr("altitude"));
                bridge.setRailway(jsonObject.getStr("railway"));
                bridge.setHighway(jsonObject.getStr("highway"));
                bridge.setMileage(jsonObject.getStr("mileage"));
                bridge.setExistXgj(jsonObject.getStr("xgjCount"));
                bridge.setXgjCount(jsonObject.getStr("xgjCount"));
                bridge.setDefence(jsonObject.getBool("defence"));
                bridge.setStructure(jsonObject.getStr("structure"));
                bridge.setProvince(jsonObject.getStr("province"));
                bridge.setCity(jsonObject.getStr("city"));
                bridge.setDistrict(jsonObject.getStr("district"));
                bridge.setAddress(jsonObject.getStr("address"));
                bridge.setDescription(jsonObject.getStr("description"));

                sBridgeList.add(bridge);
            }
        }
    }
}
