/*
 * Declares one form-encoded POST to the host root, and a top-level service built from it by
 * API.create.
 */
package com.example.cent.api

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface AppApiServices {
  @FormUrlEncoded
  @Headers("Content-Type: application/x-www-form-urlencoded")
  @POST("/")
  suspend fun load(@FieldMap fields: Map<String, String>): Any
}

var appApiServices = API.create(AppApiServices::class.java)
