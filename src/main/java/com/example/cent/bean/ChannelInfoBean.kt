/*
 * Immutable channel and sub-channel pair, Serializable so Java object serialization can write it.
 */
package com.example.cent.bean

import java.io.Serializable

data class ChannelInfoBean(val channel: String, val sub_channel: String): Serializable
