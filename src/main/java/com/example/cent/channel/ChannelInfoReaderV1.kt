/*
 * Reads a string from the last 128 bytes of the installed APK file and cuts out the part from the
 * first {"channel to the last closing brace. Any exception, including one from that cutting, is
 * caught and yields null, and the file is closed in every case.
 */
package com.example.cent.channel

import android.content.Context
import java.io.RandomAccessFile

class ChannelInfoReaderV1 {
    companion object {
        private const val COMMENT_MAX_LENGTH: Short = 128
    }

    /**
     * 使用RandomAccessFile获取渠道信息
     * @return 渠道信息
     */
    fun getChannelInfo(context: Context): String? {
        val apkPath = Utils.getApkPath(context) ?: return null
        var rf: RandomAccessFile? = null
        try {
            rf = RandomAccessFile(apkPath, "r")
            val channelInfo = Utils.readString(rf, rf.length() - COMMENT_MAX_LENGTH, COMMENT_MAX_LENGTH.toInt())
            return dealFormat(channelInfo)
        } catch (e: Exception) {
            // ignore Exception
            e.printStackTrace()
        } finally {
            Utils.safeClose(rf)
        }
        return null
    }

    /**
     * For example, xx{"channel":"a"}yy gives {"channel":"a"}. If either marker is absent,
     * substring throws, and getChannelInfo catches it and returns null.
     */
    private fun dealFormat(originalStr: String): String {
        return originalStr.substring(
            originalStr.indexOf("{\"channel"),
            originalStr.lastIndexOf("}") + 1
        )
    }
}
