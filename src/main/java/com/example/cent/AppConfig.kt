/*
 * Holds fixed game and SDK identifiers, the game URL prefix, and mutable channel and OAID strings.
 */
package com.example.cent

object AppConfig {

    const val JSON_TYPE = 1
    const val GAME_ID = "31"


    const val SDK_VERSION = "1"


    var channel = ""


    var sub_channel = ""

    var OAID = ""

    const val GAME_URL =
        "https://game.example/game/center/hplay/game_id/"
}
