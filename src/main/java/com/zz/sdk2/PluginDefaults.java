/*
 * Holds the tracking-plugin configuration ThirdPlugin starts from, which is null here.
 */
package com.zz.sdk2;

/**
 * The tracking-plugin configuration ThirdPlugin starts from. Every market tracker is switched off
 * (ZZSDKConfig.SUPPORT_MARKET_*), so there is none.
 */
class PluginDefaults {
    public static ThirdPlugin.CONFIG config = null;
}
