/*
 * Keeps the running Application as a globally reachable Context, set in onCreate.
 */
package com.example.cent

import android.app.Application
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: Context
    }
}
