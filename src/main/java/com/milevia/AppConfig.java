/*
 * Holds static constants: Umeng and Baidu speech-synthesis keys, an xbb key, and two
 * supported-version integers.
 */
package com.milevia;

public class AppConfig {
    //友盟
    public static final String umeng = "YOUR_UMENG_APP_KEY";
    //版本
    public static final int SKUVersionSupported = 1;
    public static final int xADCXVersionSupported = 10;

    public static final String xbb = "YOUR_XBB_KEY";

    /*
     * 百度语音合成Api Key
     */
    public static final String bdTTSAppId = "YOUR_BD_TTS_APP_ID";
    public static final String bdTTSAppKey = "YOUR_BD_TTS_APP_KEY";
    public static final String bdTTSSecretKey = "YOUR_BD_TTS_SECRET_KEY";
}
