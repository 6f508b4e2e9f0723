package com.example.cent.bean

/**
 * Defaults yield the request path "/sdk/config" with json=1, game_id "31" and ver "1" under the
 * _GET key.
 */
data class ConfigReqFormatBean(val uri: String = "/sdk/config", val _GET: ContentBean = ContentBean()) {
    data class ContentBean(val json: Int = 1, val game_id: String = "31", val ver: String = "1")
}
