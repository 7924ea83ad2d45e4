/*
 * Carries one ranked chart item: a name and a count, plus a bridge id, department id and order
 * that are only ever set here.
 */
package com.velrevan.qhweishi.entity;

/**
 * One bridge's alarm count for a period, as the dashboard's ranking chart shows it.
 */
public class BridgeStat {
    private String mItemName;
    /**
     * Boxed, so a missing count stays null, and unboxing it for a chart value then throws.
     */
    private Integer mValue;
    private Long mBridgeId;
    private String mDeptId;
    private Integer mOrder;

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public Integer getValue() {
        return mValue;
    }

    public void setValue(Integer value) {
        mValue = value;
    }

    public void setBridgeId(Long bridgeId) {
        mBridgeId = bridgeId;
    }

    public void setDeptId(String deptId) {
        mDeptId = deptId;
    }

    public void setOrder(Integer order) {
        mOrder = order;
    }
}
