package com.example.cent.bean

import android.os.Build
import com.example.cent.AppConfig
import com.example.cent.util.DeviceUtil
import com.example.cent.util.NetWorkUtil

/**
 * Request body for the device activation call, nested under the _POST key beside the endpoint
 * path. Defaults are evaluated at construction, so AppConfig values must be set before an instance
 * is made.
 */
data class ActiveReqFormatBean(val _POST: POST, val uri: String = "/sdk/device_active") {
    /**
     * Holds a default literal for platform, AppConfig's json type, game id and sdk version, and a
     * Build-based model such as "BRAND_DEVICE".
     */
    data class POST(
        val json: Int = AppConfig.JSON_TYPE,
        val platform: Int = 3,
        val game_id: String = AppConfig.GAME_ID,
        val channel: String = AppConfig.channel,
        val sub_channel: String = AppConfig.sub_channel,
        val device_imei: String = AppConfig.OAID,
        val device_model: String = Build.BRAND + "_" + Build.DEVICE,
        val device_network: String = NetWorkUtil.getNetType().label,
        val device_isp: String = DeviceUtil.getNetworkOperatorName(),
        val device_os: String = "Android" + Build.VERSION.RELEASE,
        val sdk_ver: String = AppConfig.SDK_VERSION,
    )
}
