/*
 * Adds a Gson JSON helper and a LifecycleOwner helper that collects a flow in its lifecycle scope,
 * on IO by default, and runs each item's callback on the main dispatcher.
 */
package com.example.cent.api

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

fun Any?.toJson(): String = Gson().toJson(this)


fun <T> LifecycleOwner.observe(
  flow: Flow<T>,
  context: CoroutineContext = Dispatchers.IO,
  callbackContext: CoroutineContext = Dispatchers.Main,
  function: (T) -> Unit
) {
  // Collection stops when the lifecycle scope is cancelled.
  lifecycleScope.launch(context) {
    flow.collect {
      withContext(callbackContext) {
        function(it)
      }
    }
  }
}
