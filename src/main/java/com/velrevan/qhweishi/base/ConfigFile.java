/*
 * Holds app-wide settings as mutable public static strings that are read directly. The fixed app
 * name, the notice host (read from the notice.host system property with a default) and two
 * push-notice prefixes built from that host are set at class load. initConfig assigns the server
 * endpoints, so those read null until it runs. Several endpoint fields hold the same string under
 * different names.
 */
package com.velrevan.qhweishi.base;

/**
 * Global endpoint and device settings. Every field is null until initConfig runs, except APP_NAME,
 * NOTICE_HOST and the two push-notice addresses, so initConfig must run before any field is read.
 */
public class ConfigFile {

    /**
     * Set by initConfig, but no other field is built from it. Each endpoint spells out its full
     * address, so changing the server means editing every literal.
     */
    public static String HOST_URL;

    /**
     * Holds the same endpoint as SENSOR_LOG_URL.
     */
    public static String BATTERY_URL;

    public static String APP_NAME = "sentinel";

    public static String BRANCH;

    /**
     * initConfig never assigns VERSION, MANUFACTURER, MODEL or ANDROID_ID.
     */
    public static String VERSION;

    public static String MANUFACTURER;

    public static String MODEL;

    public static String ANDROID_ID;

    /**
     * Same value as BRIDGES_DEVICE_URL.
     */
    public static String DEVICES_URL;

    public static String SENSOR_LOG_URL;

    public static String EVENT_URL;

    /**
     * Same value as IMAGE_EVENT_URL. Like every field whose value ends in "=", it is a prefix that
     * needs the id appended.
     */
    public static String IMAGE_URL;

    public static String IMAGE_DELETE;

    public static String IMAGE_UPLOAD;

    public static String EVENT_UPLOAD;

    /**
     * Same value as EVENT_UPLOAD and EVENT_UPDATE_URL.
     */
    public static String UPDATE_EVENT_URL;

    public static String EVENT_ID_URL;

    public static String IMAGE_EVENT_URL;

    public static String VIDEO_EVENT_URL;

    public static String EVENT_UPDATE_URL;

    public static String REFRESH_URL;

    public static String RECOVER_URL;

    public static String BRIDGE_URL;

    /**
     * Same value as CAMERA_URL; both expect a bridge id appended.
     */
    public static String DEVICE_URL;

    public static String CAMERA_URL;

    public static String CODE_URL;

    public static String LOGIN_URL;

    public static String BRIDGES_DEVICE_URL;

    public static String VERIFY_URL;

    public static String LOGIN_VERIFY_URL;

    public static String SENSOR_SUM_URL;

    public static String CAMERA_SUM_URL;

    public static String USER_INFO;

    public static String BRIDGE_STAT;

    // 通知服务器地址，可由系统属性 notice.host 指定
    public static String NOTICE_HOST = System.getProperty("notice.host", "203.0.113.23:18082");

    // 后台推送信息检查接口
    public static String BACKSTAGE_PUSH_CHECK = NOTICE_HOST + "/notice/pushCheck?androidId=";

    // 后台推送检查接口
    public static String BACKSTAGE_PUSH_SWITCH = NOTICE_HOST + "/notice/pushSwitch?androidId=";

    /**
     * Unlike the two push prefixes, which are fixed at class load, this reads NOTICE_HOST when
     * initConfig runs and adds an http scheme. A NOTICE_HOST change made before initConfig
     * therefore reaches only this field.
     */
    public static String VERSION_CHECK_URL;

    public static String BRIDGE_PROFILE;

    public static String HOMEPAGE_COUNT_URL;

    public static String LIVE_URL;

    /**
     * Assigns fixed literals only, so repeated calls give the same values and overwrite any change
     * made to these fields in between. LIVE_URL ends in a slash, so a path segment is appended to
     * it rather than a query value.
     */
    public static void initConfig() {
        // 当前版本的环境配置
        BRANCH = "pro";
        // 传感器电量
        BATTERY_URL = "https://www.monitor-host.example/api/sensor/log/realtime/v2";
        // 设备集合URL
        DEVICES_URL = "https://www.monitor-host.example/api/bridge/devices";
        // 传感器列表
        SENSOR_LOG_URL = "https://www.monitor-host.example/api/sensor/log/realtime/v2";
        // 事件列表
        EVENT_URL = "https://www.monitor-host.example/api/event/page";
        // 对应的upload与其一致
        UPDATE_EVENT_URL = "https://www.monitor-host.example/api/event/update";
        // 获取事件图片
        IMAGE_URL = "https://www.monitor-host.example/api/event/images?eventId=";
        //删除事件图片
        IMAGE_DELETE = "https://www.monitor-host.example/api/event/image/delete?imgId=";
        // 上传事件图片
        IMAGE_UPLOAD = "https://www.monitor-host.example/api/event/image/upload";
        // 上传事件
        EVENT_UPLOAD = "https://www.monitor-host.example/api/event/update";
        // 查询单个事件的详细信息
        EVENT_ID_URL = "https://www.monitor-host.example/api/event/getEvent?eventId=";
        // 查询事件图片
        IMAGE_EVENT_URL = "https://www.monitor-host.example/api/event/images?eventId=";
        // 查询事件视频
        VIDEO_EVENT_URL = "https://www.monitor-host.example/api/video/history?eventId=";
        // 更新事件
        EVENT_UPDATE_URL = "https://www.monitor-host.example/api/event/update";
        // 视频刷新
        REFRESH_URL = "https://www.monitor-host.example/api/video/refresh?id=";
        // 视频恢复
        RECOVER_URL = "https://www.monitor-host.example/api/video/recover?id=";
        // 查询设备情况
        BRIDGE_URL = "https://www.monitor-host.example/api/bridge/one?id=";
        // 查询设备
        DEVICE_URL = "https://www.monitor-host.example/api/camera/camera?bridgeId=";
        // 查询摄像头
        CAMERA_URL = "https://www.monitor-host.example/api/camera/camera?bridgeId=";
        // 登陆获取验证码
        CODE_URL = "https://www.monitor-host.example/api/auth/mobile/getcode";
        // 登陆
        LOGIN_URL = "https://www.monitor-host.example/api/auth/mobile/login";
        // 桥集合地址
        BRIDGES_DEVICE_URL = "https://www.monitor-host.example/api/bridge/devices";
        // 验证接口
        VERIFY_URL = "https://www.monitor-host.example/api/auth/code";
        // 登录验证接口
        LOGIN_VERIFY_URL = "https://www.monitor-host.example/api/auth/login";
        // 获取传感器数量
        SENSOR_SUM_URL = "https://www.monitor-host.example/api/device/state/count";
        // 获取摄像头数量
        CAMERA_SUM_URL = "https://www.monitor-host.example/api/camera/count";
        // 获取用户信息
        USER_INFO = "https://www.monitor-host.example/api/auth/info";
        // 各类事件数量查询
        BRIDGE_STAT = "https://www.monitor-host.example/api/event/stat/dept/bridge";
        // 版本检查接口
        VERSION_CHECK_URL = "http://" + NOTICE_HOST + "/version/check";
        // 桥段首页信息获取
        BRIDGE_PROFILE = "https://www.monitor-host.example/api/bridge/profile?id=";
        // 服务器根地址
        HOST_URL = "https://www.monitor-host.example";
        // 首页统计数据获取
        HOMEPAGE_COUNT_URL = "https://www.monitor-host.example/api/device/state/homepage/count";
        // 视频直播接口
        LIVE_URL = "https://www.monitor-host.example/api/live/v2/start/";
    }
}
