/*
 * Parses a JSON response into a static cache of device groups, with one inner list per element of
 * the "data" array, each ordered by a rank derived from its model id. getDeviceList parses only
 * when nothing is cached and otherwise ignores its argument. setDeviceList always replaces the
 * cache with a fresh parse. Both return the shared outer list, so a later setDeviceList does not
 * change a list a caller already holds.
 */
package com.velrevan.qhweishi.entity.lab;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.entity.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceLab {
    private static List<List<Device>> sDeviceList;

    public static List<List<Device>> getDeviceList(String deviceMessage) {
        if (sDeviceList == null) {
            sDeviceList = new ArrayList<>();
            parseDevice(deviceMessage);
        }
        return sDeviceList;
    }

    public static List<List<Device>> setDeviceList(String deviceMessage) {
        sDeviceList = new ArrayList<>();
        parseDevice(deviceMessage);
        return sDeviceList;
    }

    private static void parseDevice(String result) {
        JSONObject jsonObject = JSONUtil.parseObj(result);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // A group is added for every data element, even one without usable devices, so
                // group positions line up with the data array.
                List<Device> group = new ArrayList<>();
                // Devices are read only when the value exists, prints as a JSON array and is not
                // the text null. Otherwise the group stays empty.
                if (jsonObject.get("devices") != null && jsonObject.get("devices").toString().startsWith("[") && !"null".equals(jsonObject.get("devices").toString())) {
                    JSONArray jsonDevices = jsonObject.getJSONArray("devices");
                    for (int j = 0; j < jsonDevices.size(); j++) {
                        jsonObject = jsonDevices.getJSONObject(j);
                        Device device = new Device();

                        device.setId(jsonObject.getLong("id"));
                        device.setName(jsonObject.getStr("name"));
                        device.setCode(jsonObject.getStr("code"));
                        device.setDeviceSeq(jsonObject.getStr("deviceSeq"));

                        // Bridge and model details come from nested objects. When one is absent,
                        // its device fields are left unset.
                        JSONObject jsonBridge = jsonObject.getJSONObject("bridge");
                        if (jsonBridge != null) {
                            device.setBridgeId(jsonBridge.getInt("id"));
                            device.setBridgeName(jsonBridge.getStr("name"));
                            device.setBridgeCode(jsonBridge.getStr("code"));
                        }
                        device.setXgj(jsonObject.getStr("xgj"));

                        JSONObject jsonModel = jsonObject.getJSONObject("model");
                        if (jsonModel != null) {
                            device.setModelId(jsonModel.getInt("id"));
                            device.setModelName(jsonModel.getStr("name"));
                            device.setModelCode(jsonModel.getStr("code"));
                            device.setModelTypeName(jsonModel.getStr("typeName"));
                        }

                        // The model id maps to a rank: 73 gives 0, 74 gives 1, 66 gives 2, and any
                        // other model gives 3.
                        if (device.getModelId() == 73) {
                            device.setSort(0);
                        } else if (device.getModelId() == 66) {
                            device.setSort(2);
                        } else if (device.getModelId() == 74) {
                            device.setSort(1);
                        } else {
                            device.setSort(3);
                        }

                        device.setStatus(jsonObject.getInt("status"));
                        device.setEnable(jsonObject.getBool("enable"));
                        device.setDriverId(jsonObject.getInt("driverId"));
                        device.setPosition(jsonObject.getStr("position"));
                        device.setLocation(jsonObject.getStr("location"));
                        device.setExtra(jsonObject.getStr("extra"));

                        group.add(device);
                    }
                }
                // 排序
                Collections.sort(group, new Comparator<Device>() {
                    @Override
                    public int compare(Device o1, Device o2) {
                        // Subtracting o1's rank from o2's sorts by descending rank. For example, a
                        // model-73 device (0) against a model-66 device (2) gives 2 - 0 = 2, so
                        // the 73 device goes after it. The group therefore runs other models, then
                        // 66, 74, and 73 last. Ranks only span 0 to 3, so the subtraction cannot
                        // overflow. Collections.sort is stable, so equal ranks keep their response
                        // order.
                        return o2.getSort() - o1.getSort();
                    }
                });

                sDeviceList.add(group);
            }
        }
    }
}
