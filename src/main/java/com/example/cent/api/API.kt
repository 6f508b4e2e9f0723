/*
 * Creates Retrofit services for a base URL taken from a system property, over an OkHttp client
 * with a 30-second read timeout and full body logging.
 */
package com.example.cent.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object API {
  /**
   * Read once when the object initializes; the default is used when "api.base_url" is unset.
   */
  val BASE_URL: String = System.getProperty("api.base_url", "https://api.example")

  private fun getHttpBuilder(): OkHttpClient.Builder {
    val builder = OkHttpClient.Builder()
      // Rebuilds each request with its own method and body
      .addInterceptor { chain ->
        val request = chain.request()
        val requestBuilder = request.newBuilder()
        val method = request.method
        val body = request.body
        val newRequest = requestBuilder.method(method, body).build()
        chain.proceed(newRequest)
      }
      .readTimeout(30, TimeUnit.SECONDS)

    val logging = HttpLoggingInterceptor()
    // Logs headers and full bodies, and is added after the rebuilding interceptor, so it sees that
    // interceptor's output.
    logging.level = HttpLoggingInterceptor.Level.BODY
    builder.addInterceptor(logging)

    return builder
  }


  /**
   * Builds a fresh client and Retrofit instance on every call.
   */
  fun <S> create(serviceClass: Class<S>): S {
    val retrofit = Retrofit.Builder()
      .addConverterFactory(GsonConverterFactory.create())
      .baseUrl(BASE_URL)
      .client(getHttpBuilder().build())
      .build()

    return retrofit.create(serviceClass)
  }

}
