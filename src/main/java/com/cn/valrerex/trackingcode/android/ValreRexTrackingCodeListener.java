package com.cn.valrerex.trackingcode.android;

/**
 * 催单码回调接口
 */
public interface ValreRexTrackingCodeListener {

    /**
     * 回调催单码状态
     * @param status 状态码
     */
    void onTrackingStatus(int status);
}
