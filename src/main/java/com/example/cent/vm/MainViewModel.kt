/*
 * Builds a game launch URL from device details after a config request succeeds, reports app
 * activation, resolves a device identifier, and stores channel info in AppConfig. loadConfig and
 * reportActivate both go through dealCommonRequest. It turns a request bean into JSON,
 * AES-encrypts it with an IV derived from the current time, and sends it through
 * appApiServices.load. It then splits, Base64-decodes, decrypts and parses the reply with Gson.
 * loadOAID and checkChannelInfo fill AppConfig fields that other code reads.
 */
package com.example.cent.vm

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bun.miitmdid.core.MdidSdkHelper
import com.example.cent.App
import com.example.cent.AppConfig
import com.example.cent.api.AES
import com.example.cent.api.appApiServices
import com.example.cent.api.toJson
import com.example.cent.bean.ActiveReqFormatBean
import com.example.cent.bean.ChannelInfoBean
import com.example.cent.bean.ConfigReqFormatBean
import com.example.cent.bean.ConfigResBean
import com.example.cent.channel.ChannelInfoReaderV1
import com.example.cent.util.DeviceUtil
import com.google.gson.Gson

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val SECRET_KEY = "YOUR_SECRET_KEY_"
    private val SECRET_KEY_START = "1"
    /**
     * A replay of 1 means a collector that subscribes after the SDK callback has fired still
     * receives the last emitted ID.
     */
    val oaidFlow = MutableSharedFlow<String>(1)

    /**
     * The query values come from a freshly built ActiveReqFormatBean.POST, not from the config
     * response.
     */
    private fun dealJumpUrl(resultBean: ConfigResBean): String {
        val post = ActiveReqFormatBean.POST()
        resultBean.config
        val url = "https://games.example/game/center/hplay/game_id/31?client=h5"
        val builder = StringBuilder()
            .append(url)
        // The base URL already contains "?", so this appends "&", giving
        // "...client=h5&device_imei=...".
        builder.append(if (url.contains("?")) "&" else "?")
        // Device fields are passed through Uri.encode, while platform and the package name are
        // appended as they are.
        builder.append("device_imei=")
            .append(Uri.encode(post.device_imei))
            .append("&platform=")
            .append(post.platform)
            .append("&device_os=")
            .append(Uri.encode(post.device_os))
            .append("&device_model=")
            .append(Uri.encode(post.device_model))
            .append("&device_network=")
            .append(Uri.encode(post.device_network))
            .append("&device_isp=")
            .append(Uri.encode(post.device_isp))
            .append("&sdk_ver=")
            .append(Uri.encode(post.sdk_ver))
            .append("&app_pack=")
            .append(App.instance.packageName)
        return builder.toString()
    }

    /**
     * The flow is cold, so each collection sends a new request; it emits nothing when
     * dealCommonRequest returns null.
     */
    fun loadConfig(): Flow<String> {
        return flow {
            val configBean = dealCommonRequest(ConfigReqFormatBean(), ConfigResBean::class.java)
            configBean?.let {
                emit(dealJumpUrl(it))
            }
        }

    }

    /**
     * Returns null when any step of sending, decrypting or parsing throws, so callers cannot tell
     * which step failed.
     */
    private suspend fun <T> dealCommonRequest(req: Any?, clazz: Class<T>?): T? {
        var result: Any? = null
        val aes: AES
        try {
            aes = AES()
            // The IV is the millisecond time times 1000 as decimal text, for example 1000 ms gives
            // "1000000"; its UTF-8 bytes go to encrypt.
            val iv = "" + System.currentTimeMillis() * 1000L
            val encryptedData = aes.encrypt(
                req.toJson().toByteArray(Charsets.UTF_8),
                SECRET_KEY.toByteArray(Charsets.UTF_8), iv.toByteArray(
                    Charsets.UTF_8
                )
            )
            result = appApiServices.load(mutableMapOf<String, String>().apply {
                // The server receives the IV with SECRET_KEY_START in front of it.
                this["iv"] = SECRET_KEY_START + iv
                this["data"] = Base64.encodeToString(encryptedData, Base64.DEFAULT)
            })
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        try {
            // Parsing relies on the result's toString: "[abc, 123]" loses its brackets and splits
            // into "abc" and "123". A reply without ", " throws at parts[1] and ends in null.
            var res = result.toString()
            // The answer reads [cipher text in Base64, iv]
            res = res.substring(1, res.length - 1)
            val parts: List<String> = res.split(", ")
            val cipherText = parts[0]
            val responseIv = parts[1]
            val baseDecodeContent: ByteArray = Base64.decode(cipherText, Base64.DEFAULT)
            // Decrypts with the same key used to encrypt, but with the IV sent back in the reply.
            val decryptContent: ByteArray = aes.decrypt(
                baseDecodeContent,
                SECRET_KEY.toByteArray(Charsets.UTF_8), responseIv.toByteArray(Charsets.UTF_8)
            )
            return Gson().fromJson(String(decryptContent, Charsets.UTF_8), clazz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun reportActivate() {
        viewModelScope.launch {
            // The response is parsed as Any and discarded, and failures are only printed.
            dealCommonRequest(ActiveReqFormatBean(ActiveReqFormatBean.POST()), Any::class.java)
        }
    }

    fun loadOAID(context: Context): MutableSharedFlow<String> {
        // The callback can run after this method returns, so the ID reaches collectors of the
        // returned flow later.
        MdidSdkHelper.InitSdk(
            context,
            true
        ) { _, idSupplier ->
            AppConfig.OAID = idSupplier.oaid
            viewModelScope.launch {
                val deviceIdToUpload = if (AppConfig.OAID.isNotEmpty()) {
                    AppConfig.OAID
                } else {
                    DeviceUtil.getDeviceId()
                }
                oaidFlow.emit(deviceIdToUpload)

            }

        }
        return oaidFlow
    }


    /**
     * 验证渠道信息
     */
    fun checkChannelInfo() {
        //获取渠道 channel
        val channelJson: String = ChannelInfoReaderV1().getChannelInfo(App.instance)
            ?: "{\"channel\":\"parent\",\"sub_channel\":\"child\"}"
        try {
            // Malformed JSON is caught and leaves the AppConfig channel fields unchanged.
            val bean: ChannelInfoBean = Gson().fromJson(channelJson, ChannelInfoBean::class.java)
            AppConfig.channel = bean.channel
            AppConfig.sub_channel = bean.sub_channel
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
