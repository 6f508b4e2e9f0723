package com.example.cent.channel

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

object Utils {
    /**
     * The path of the app's own installed APK, or null when there is none.
     */
    fun getApkPath(context: Context): String? =
        context.applicationInfo?.sourceDir?.takeIf { File(it).isFile }

    /**
     * Reads [length] bytes from [offset] of the file as UTF-8 text.
     */
    fun readString(rf: RandomAccessFile, offset: Long, length: Int): String {
        val bytes = ByteArray(length)
        rf.seek(offset)
        rf.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * A null closeable is skipped. A failing close is only printed and never thrown.
     */
    fun safeClose(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
