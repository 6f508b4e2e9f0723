/*
 * Reads device identifiers through the App.instance context. getDeviceId returns the Android ID on
 * API 29+; below that it returns a telephony id when READ_PHONE_STATE is granted, falling back to
 * the Android ID when that id is null. getNetworkOperatorName reads the operator name from the
 * telephony service.
 */
package com.example.cent.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.example.cent.App

object DeviceUtil {
    /**
     * 获取设备id
     * @return TELEPHONY_SERVICE ? Android Id
     *
     */
    fun getDeviceId(): String {
        val context = App.instance
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } else {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Without READ_PHONE_STATE on API 23+, the result is an empty string rather than a
            // fallback to the Android ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ""
            } else if (tm.deviceId != null) {
                // The IMEI is returned on API 26 to 28; older releases return the deviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    tm.imei
                } else {
                    tm.deviceId
                }
            } else {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        }
    }

    /**
     * Looked up on each access; the safe cast gives null instead of throwing, so the operator name
     * becomes empty.
     */
    private val telephonyManager: TelephonyManager?
        get() = App.instance.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    fun getNetworkOperatorName(): String {
        return telephonyManager?.networkOperatorName ?: ""
    }
}
