/*
 * Describes the config request: the "/sdk/config" uri plus GET parameters whose defaults come from
 * AppConfig.
 */
package com.example.cent.bean

import com.example.cent.AppConfig

data class ConfigReqFormatBean(val uri: String = "/sdk/config", val _GET: ContentBean = ContentBean()) {
    data class ContentBean(
        val json: Int = AppConfig.JSON_TYPE,
        val game_id: String = AppConfig.GAME_ID,
        val ver: String = AppConfig.SDK_VERSION
    )
}
