/*
 * Subclasses the HMS push message service and overrides nothing, so every inherited behavior
 * applies unchanged.
 */
package com.velrevan.qhweishi.message;

import com.huawei.hms.push.HmsMessageService;

public class HmsMesService extends HmsMessageService {
}
