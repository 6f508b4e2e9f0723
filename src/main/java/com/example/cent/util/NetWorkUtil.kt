/*
 * Classifies the current connection into a NET_WORK_TYPE label. getNetType first checks
 * ACCESS_NETWORK_STATE, then tests for a connected or connecting ethernet link. Otherwise it
 * inspects the active NetworkInfo, returning Wi-Fi or mapping mobile subtypes to 2G, 3G, 4G or 5G,
 * with a subtype-name fallback. All system services are fetched from App.instance, and no state is
 * kept between calls.
 */
package com.example.cent.util

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import com.example.cent.App

object NetWorkUtil {

    /**
     * TYPE_NONE has an empty label and means there is no available active network. TYPE_UNKNOWN
     * covers a denied permission, a missing connectivity service and unmapped types.
     */
    enum class NET_WORK_TYPE(val label: String) {
        TYPE_2G("2G"), TYPE_3G("3G"), TYPE_4G("4G"), TYPE_5G("5G"), TYPE_WIFI("WIFI"), TYPE_NONE(
            ""
        ),
        TYPE_UNKNOWN("UNKNOWN"), TYPE_ETHERNET("TYPE_ETHERNET")
    }


    fun getNetType(): NET_WORK_TYPE {
        var result = NET_WORK_TYPE.TYPE_UNKNOWN
        // Returns UNKNOWN when ACCESS_NETWORK_STATE is not granted.
        if (isPermissionDenied(permission.ACCESS_NETWORK_STATE)) return result
        // Ethernet is checked before the active network, so a connected or connecting ethernet
        // link wins even when Wi-Fi is the active network.
        if (isEthernet()) {
            result = NET_WORK_TYPE.TYPE_ETHERNET
        } else {
            val connManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return result
            @Suppress("DEPRECATION")
            val networkInfo = connManager.activeNetworkInfo
            // A missing or unavailable active network gives TYPE_NONE, which stays distinct from
            // UNKNOWN.
            if (null == networkInfo || !networkInfo.isAvailable) {
                result = NET_WORK_TYPE.TYPE_NONE
            } else {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> result = NET_WORK_TYPE.TYPE_WIFI

                    ConnectivityManager.TYPE_MOBILE -> {
                        when (networkInfo.subtype) {
                            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> {
                                result = NET_WORK_TYPE.TYPE_2G
                            }

                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> {
                                result = NET_WORK_TYPE.TYPE_3G
                            }

                            // IWLAN is grouped with LTE and reported as 4G.
                            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> {
                                result = NET_WORK_TYPE.TYPE_4G
                            }

                            TelephonyManager.NETWORK_TYPE_NR -> result = NET_WORK_TYPE.TYPE_5G
                            else -> {
                                // Subtypes not listed above fall back to the subtype name. For
                                // example, a subtype named wcdma in any letter case becomes 3G;
                                // any other name becomes UNKNOWN.
                                val subtypeName = networkInfo.subtypeName
                                if (subtypeName.equals("TD-SCDMA", ignoreCase = true)
                                    || subtypeName.equals("WCDMA", ignoreCase = true)
                                    || subtypeName.equals("CDMA2000", ignoreCase = true)
                                ) {
                                    result = NET_WORK_TYPE.TYPE_3G
                                } else {
                                    result = NET_WORK_TYPE.TYPE_UNKNOWN
                                }
                            }
                        }

                    }

                    else -> {
                        // Active network types other than Wi-Fi and mobile are reported as
                        // UNKNOWN.
                        result = NET_WORK_TYPE.TYPE_UNKNOWN
                    }
                }
            }
        }
        return result
    }

    /**
     * 判断权限是否未开启
     */
    private fun isPermissionDenied(permission: String): Boolean {
        // Checked against the application context from App.instance, not an activity.
        return ActivityCompat.checkSelfPermission(
            App.instance, permission
        ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * 是否是以太网
     * @return true 是以太网
     */
    private fun isEthernet(): Boolean {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing ethernet NetworkInfo or a null state yields false.
        val info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) ?: return false
        val state = info.state ?: return false
        // CONNECTING counts as well, so a link that is still coming up already reports
        // TYPE_ETHERNET.
        return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING
    }
}
