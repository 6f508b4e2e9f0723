/*
 * Holds the decoded config reply: the Config payload, game id, message and status code.
 */
package com.example.cent.bean

data class ConfigResBean(
    val config: Config,
    val game_id: Int,
    val msg: String,
    val status: Int
)
