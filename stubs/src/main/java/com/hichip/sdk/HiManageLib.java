// Stand-in for the HiChip camera SDK's HiManageLib: the SDK's global handle; the app only creates it
// (there is no native library to load here).
package com.hichip.sdk;

public class HiManageLib {
}
