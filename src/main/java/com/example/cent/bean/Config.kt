/*
 * Holds a flat set of configuration values as an immutable data class, with every field required
 * and none given a default.
 */
package com.example.cent.bean

/**
 * privacy_protocol and user_protocol_url are typed Any, so callers must check or cast them before
 * use.
 */
data class Config(
    val backup_app_url: String,
    val bind_cellphone_frequency: String,
    val bind_cellphone_money: String,
    val caict_cn: String,
    val channel_callback: Boolean,
    val gm_phone: String,
    val gm_qq: String,
    val gm_url: String,
    val login_swift: Int,
    val mobile_site: String,
    val oauth_login_switch: Int,
    val privacy_protocol: Any,
    val site: String,
    val update_switch: Int,
    val update_url: String,
    val user_protocol_url: Any,
    val wechat_mp: String,
    val wechat_mp_img: String
)
