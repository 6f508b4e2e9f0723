@file:JvmName("AppApiServicesKt")

package com.example.cent.api

/**
 * Built once when this file's class first loads, and reassignable because it is a var.
 */
var appApiServices = API.create<AppApiServices>(AppApiServices::class.java)
