// Stand-in for the game server (API.BASE_URL), which can't be had here: a small HTTP server on
// this machine's loopback. It decrypts each iv/data form post with the app's key, answers
// /sdk/config with stubs/server/config.json, records each /sdk/device_active report, and
// encrypts its answer the way the app decrypts it: ["<base64 cipher text>", "<16-character iv>"].
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class GameServer(private val key: String = "YOUR_SECRET_KEY_") {
    /** The _POST fields of each activation report, in the order they came. */
    val activations = CopyOnWriteArrayList<JsonObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            // The app sends "1" before its 16-character iv.
            val sent = cipher(Cipher.DECRYPT_MODE, form.getValue("iv").substring(1))
                .doFinal(Base64.getMimeDecoder().decode(form.getValue("data")))
            val request = Gson().fromJson(String(sent, Charsets.UTF_8), JsonObject::class.java)
            val answer = when (request["uri"].asString) {
                "/sdk/config" -> File("stubs/server/config.json").readText()
                "/sdk/device_active" -> {
                    activations += request["_POST"].asJsonObject
                    """{"status":1,"msg":"ok"}"""
                }
                else -> """{"status":0,"msg":"unknown uri"}"""
            }
            val iv = "%016d".format(System.currentTimeMillis() * 1000)
            val sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(answer.toByteArray(Charsets.UTF_8))
            val body = Gson().toJson(listOf(Base64.getEncoder().encodeToString(sealed), iv)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    private fun cipher(mode: Int, iv: String): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
    }
}
