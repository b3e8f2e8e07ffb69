/*
 * Runs one Alicom Captcha 4 verification from React Native and reports the outcome through a
 * single JS callback. On the main looper it gets a client for the current Activity, initialises
 * it, and registers success, failure and WebView-shown listeners before calling verifyWithCaptcha.
 * Success yields status "1" with the five token fields. No Activity, a rejected answer or an SDK
 * error yields only status "0".
 */
package com.garlanex.common

import android.util.Log
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alicom.gtcaptcha4.AlicomCaptcha4Config
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject

class AlicomCaptchaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AlicomCaptchaModule"

    @ReactMethod
    fun startCaptchaVerify(callback: Callback) {
        // 确保在主线程中执行
        val handler = android.os.Handler(reactApplicationContext.mainLooper)
        handler.post {
            // 获取当前 Activity
            val currentActivity = reactApplicationContext.currentActivity
            if (currentActivity == null) {
                Log.e("AlicomCaptchaModule", "当前Activity为空")
                callback.invoke(Arguments.createMap().apply {
                    putString("status", "0")
                })
                return@post
            }
            
            // Client setup and listener registration happen again on every call to
            // startCaptchaVerify.
            var mCurrentAlicomCaptcha4Client: AlicomCaptcha4Client = AlicomCaptcha4Client.getClient(currentActivity)

            mCurrentAlicomCaptcha4Client.apply {
                setLogEnable(true)
                init("YOUR_CAPTCHA_ID", AlicomCaptcha4Config.Builder().apply {
                    //是否在测试环境下，false代表正式环境，true代表测试环境
                    setDebug(false)
                }.build())
                // 监听成功结果
                addOnSuccessListener { isSuccess, jsonData ->
                    Log.e("AlicomCaptchaModule", "用户答案验证结果 $jsonData")
                    // isSuccess false means the answer was checked and not accepted; it reports
                    // status 0, the same as an SDK error.
                    if (isSuccess) {
                        Log.e("AlicomCaptchaModule", "用户答案验证成功 $jsonData")
                        // Each getString requires its key; a missing key throws JSONException
                        // inside the listener and the callback is not invoked. Local names do not
                        // match their keys: for example, the lot_number value is held in
                        // access_token and goes back under lot_number.
                        var jsonObject = JSONObject(jsonData)
                        var userId = jsonObject.getString("gen_time")
                        var access_token = jsonObject.getString("lot_number")
                        var code = jsonObject.getString("captcha_output")
                        var type = jsonObject.getString("captcha_id")
                        var appid = jsonObject.getString("pass_token")
                        Log.e("xxx-captcha", "用户答案验证成功 jsonObject ${jsonObject}")
                        
                        // Every value is returned under the same key it was read from, plus status
                        // 1.
                        val result = Arguments.createMap().apply {
                            putString("status", "1")
                            putString("captcha_id", type)
                            putString("lot_number", access_token)
                            putString("pass_token", appid)
                            putString("gen_time", userId)
                            putString("captcha_output", code)
                        }
                        callback.invoke(result)
                    } else {
                        Log.e("xxx-captcha", "用户答案验证错误 $jsonData")
                        callback.invoke(Arguments.createMap().apply {
                            putString("status", "0")
                        })
                    }
                }.addOnFailureListener { error ->
                    //验证过程中出现错误
                    Log.e("xxx-captcha", "验证失败 $error")
                    // Failure passes only status 0; the error itself is logged, not sent to JS.
                    callback.invoke(Arguments.createMap().apply {
                        putString("status", "0")
                    })
                }.addOnWebViewShowListener {
                    Log.e("xxx-captcha", "窗口显示")
                }
                // 开始验证(需要在主线程中执行)
                verifyWithCaptcha()
            }
        }
    }
}
