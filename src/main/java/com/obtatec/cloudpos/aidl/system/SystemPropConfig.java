/*
 * Reads device system properties and turns a few of them into feature checks. Every check goes
 * through getProp, which calls android.os.SystemProperties.get(key, default) by reflection through
 * the caller's class loader. Each check then compares the returned text with an exact literal.
 * Because getProp returns an empty string on any failure instead of the default, a failed lookup
 * makes each check report the feature as absent.
 */
package com.obtatec.cloudpos.aidl.system;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * @Description: 用于获取设备系统属性
 */
public class SystemPropConfig {

    public static final String SUPPORT_SUB_TP = "ro.boot.subtp";

    public static boolean supportSubTp(Context mContext) {
        // True only when the property is exactly "1"; an unset property yields the default "0".
        return "1".equals(getProp(mContext, SUPPORT_SUB_TP, "0"));
    }

    /**
     * 设备是否支持硬加密方式
     */
    public static boolean supportHardWare(Context mContext) {
        // Either property set to exactly "true" enables it; both default to "false" when unset.
        return "true".equals(getProp(mContext, "ro.device.support.hardware_pin", String.valueOf(false)))
                || "true".equals(getProp(mContext, "persist.sys.hardware.pin", String.valueOf(false)));
    }

    public static boolean supportPrinter(Context mContext) {
        boolean support = "true".equals(getProp(mContext, "ro.device.support.printer", String.valueOf(true)));
        // Defaults to supported when the property is unset, but this one ro.boot.product value
        // turns the answer to false even then.
        if(support && "MP35".equals(getProp(mContext, "ro.boot.product", ""))) {
            return false;
        }
        return support;
    }


    /**
     * 是否支持指纹
     */
    public static boolean supportFingerprint(Context mContext){
        boolean fingerprintFlag =false;
        // Only the exact text "true" counts; any other value, an unset property or a failed lookup
        // gives false.
        if("true".equals(getProp(mContext, "persist.sys.support.fingerprint", "false")))
            fingerprintFlag = true;
        else
            fingerprintFlag = false;
        return fingerprintFlag;
    }

    private static String getProp(Context mContext, String property, String defaultVal) {
        try {
            ClassLoader cl = mContext.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;

            Method get = SystemProperties.getMethod("get", paramTypes);
            //参数
            Object[] params = new Object[2];
            params[0] = property;
            params[1] = defaultVal;
            // get is static, so the class object passed as receiver is ignored; an unset key
            // returns defaultVal.
            return (String) get.invoke(SystemProperties, params);
        } catch (Exception e) {
        }
        // Reached only when the reflective lookup throws; callers then get an empty string, not
        // defaultVal.
        return "";
    }

    public static final String BLIND_PINPAD_USE_CUSTOM_LANG_KEY = "persist.sys.bli_use_cus_lan";
    public static final String BLIND_PINPAD_CUSTOM_LANG_KEY = "persist.sys.blind_tts_lang";

}
