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
    val oaidFlow = MutableSharedFlow<String>(1)

    private fun dealJumpUrl(resultBean: ConfigResBean): String {
        val activeReqFormatBean = ActiveReqFormatBean.POST()
        resultBean.config
        val url = "https://games.example/game/center/hplay/game_id/31?client=h5"
        val builder = StringBuilder()
            .append(url)
        builder.append(if (url.contains("?")) "&" else "?")
        builder.append("device_imei=")
            .append(Uri.encode(activeReqFormatBean.device_imei))
            .append("&platform=")
            .append(activeReqFormatBean.platform)
            .append("&device_os=")
            .append(Uri.encode(activeReqFormatBean.device_os))
            .append("&device_model=")
            .append(Uri.encode(activeReqFormatBean.device_model))
            .append("&device_network=")
            .append(Uri.encode(activeReqFormatBean.device_network))
            .append("&device_isp=")
            .append(Uri.encode(activeReqFormatBean.device_isp))
            .append("&sdk_ver=")
            .append(Uri.encode(activeReqFormatBean.sdk_ver))
            .append("&app_pack=")
            .append(App.instance.packageName)
        return builder.toString()
    }

    fun loadConfig(): Flow<String> {
        return flow {
            val configBean = dealCommonRequest(ConfigReqFormatBean(), ConfigResBean::class.java)
            configBean?.let {
                emit(dealJumpUrl(it));
            }
        }

    }

    private suspend fun <T> dealCommonRequest(req: Any?, clazz: Class<T>?): T? {
        var result: Any? = null
        val aes: AES
        try {
            aes = AES()
            val iv = "" + System.currentTimeMillis() * 1000L
            val encryptedData = aes.encrypt(
                req.toJson().toByteArray(Charsets.UTF_8),
                SECRET_KEY.toByteArray(Charsets.UTF_8), iv.toByteArray(
                    Charsets.UTF_8
                )
            )
            result = appApiServices.load(mutableMapOf<String, String>().apply {
                this["iv"] = SECRET_KEY_START + iv
                this["data"] = Base64.encodeToString(encryptedData, Base64.DEFAULT)
            })
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        try {
            var res = result.toString()
            //[123455555, asdasdasdasdasda]
            res = res.substring(1, res.length - 1)
            val temp: List<String> = res.split(", ")
            val sign = temp[0]
            val data = temp[1]
            val baseDecodeContent: ByteArray = Base64.decode(sign, Base64.DEFAULT)
            val decryptContent: ByteArray = aes.decrypt(
                baseDecodeContent,
                SECRET_KEY.toByteArray(Charsets.UTF_8), data.toByteArray(Charsets.UTF_8)
            )
            val gson = Gson()
            val str = String(decryptContent, Charsets.UTF_8)
            return gson.fromJson(str, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun reportActivate() {
        viewModelScope.launch {
            val post = ActiveReqFormatBean.POST()
            val activeReqFormatBean = ActiveReqFormatBean(post)
            dealCommonRequest(activeReqFormatBean, Any::class.java)
        }
    }

    fun loadOAID(context: Context): MutableSharedFlow<String> {
        MdidSdkHelper.InitSdk(
            context,
            true
        ) { _, idSupplier ->
            val id: String = idSupplier.oaid
            AppConfig.OAID = id
            viewModelScope.launch {
                val needUpLoadDeviceId = if (AppConfig.OAID.isNotEmpty()) {
                    AppConfig.OAID
                } else {
                    DeviceUtil.getDeviceId()
                }
                oaidFlow.emit(needUpLoadDeviceId)

            }

        }
        return oaidFlow;
    }


    /**
     * 验证渠道信息
     */
    fun checkChannelInfo() {
        //获取渠道 channel
        val channelJson: String = ChannelInfoReaderV1().getChannelInfo(App.instance)
            ?: "{\"channel\":\"parent\",\"sub_channel\":\"child\"}"
        try {
            val bean: ChannelInfoBean = Gson().fromJson(channelJson, ChannelInfoBean::class.java)
            AppConfig.channel = bean.channel
            AppConfig.sub_channel = bean.sub_channel
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
