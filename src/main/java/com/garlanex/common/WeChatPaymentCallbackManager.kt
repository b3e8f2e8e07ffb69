/*
 * Filters incoming intents that look like WeChat payment callbacks and forwards them to
 * RNWechatSDKModule once a React Native context and that module can be reached.
 * handleWeChatPaymentCallback runs its checks in a fixed order: null intent, callback shape,
 * in-flight flag, then a 1000 ms cooldown, before handing the intent over through getReactContext
 * and getWeChatModule. The singleton holds the in-flight flag and the last timestamp, so all
 * callers share them, and reset clears both. waitForReactNativeEnvironment polls the same lookup
 * on the main looper and runs a callback once the module is found.
 */
package com.garlanex.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext

/**
 * 微信支付回调管理器
 * 统一处理微信支付回调
 */
class WeChatPaymentCallbackManager private constructor(){
    companion object{
        private const val TAG = "WeChatCallbackManager"

        // 单例实现
        @Volatile
        private var instance: WeChatPaymentCallbackManager? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): WeChatPaymentCallbackManager{
            return instance ?: synchronized(this){
                instance ?: WeChatPaymentCallbackManager().also { instance = it }
            }
        }
    }

    // 回调处理状态
    private var isProcessingCallback = false
    /**
     * Zero means nothing has been accepted yet, so the first callback always passes the cooldown
     * check because the current time is far above 1000.
     */
    private var lastProcessedTimestamp = 0L
    private val callbackCooldown = 1000L

    /**
     * 处理微信支付回调
     * @param intent 微信回调带来的intent
     * @return 是否成功处理了回调
     */
    fun handleWeChatPaymentCallback(intent: Intent?): Boolean{
        if (intent == null){
            Log.w(TAG, "Intent为空，无法处理回调")
            return false
        }

        // 检查是否是微信支付回调
        if (!isWeChatPaymentCallback(intent)){
            Log.d(TAG, "不是微信支付回调，跳过处理")
            return false
        }

        // 防止重复处理
        if (isProcessingCallback){
            Log.w(TAG, "正在处理回调，跳过重复处理")
            return false
        }

        // 检查处理间隔
        val currentTime = System.currentTimeMillis()
        // For example, if the last callback was accepted at 5000 ms, one at 5800 is skipped (800 <
        // 1000) and one at 6000 proceeds.
        if(currentTime - lastProcessedTimestamp < callbackCooldown){
            Log.w(TAG, "回调处理过于频繁，跳过处理")
            return false
        }

        Log.d(TAG, "开始处理微信支付回调")
        isProcessingCallback = true
        // The timestamp is stored before the hand-off, so an attempt that returns false still
        // starts the cooldown.
        lastProcessedTimestamp = currentTime

        try {
            //尝试立即处理回调
            val handled = tryProcessCallbackImmediately(intent)
            if (handled){
                Log.d(TAG, "回调处理成功")
                return true
            }

            Log.d(TAG, "立即处理失败，等待React Native环境")
            // Nothing here keeps the intent for later, so a caller that gets false has to retry on
            // its own.
            return false
        } finally {
            // The flag is cleared on every exit, so it blocks only re-entry while this call is
            // running.
            isProcessingCallback = false
        }

    }


    /**
     * 检查是否是微信支付回调
     */
    private fun isWeChatPaymentCallback(intent: Intent): Boolean {
        val action = intent.action
        val data = intent.data
        val extras = intent.extras

        Log.d(TAG, "检查回调类型 - Action: $action, Data: $data")

        // 检查URL Scheme回调
        if (action == Intent.ACTION_VIEW && data != null) {
            val scheme = data.scheme
            // Any scheme that starts with "wx" counts, but only for an ACTION_VIEW intent that
            // carries data.
            if (scheme?.startsWith("wx") == true) {
                return true
            }
        }

        // 检查Bundle中的微信支付结果
        if (extras != null) {
            // Either key alone is enough to treat the intent as a payment result.
            if (extras.containsKey("_wxapi_baseresp_errcode") ||
                extras.containsKey("_wxapi_baseresp_type")) {
                return true
            }
        }

        return false
    }

    /**
     * 立即尝试处理回调
     */
    private fun tryProcessCallbackImmediately(intent: Intent): Boolean {
        return try {
            // 获取React Context
            val reactContext = getReactContext()
            if (reactContext != null) {
                // React环境已就绪，直接处理
                val module = getWeChatModule(reactContext)
                if (module != null) {
                    Log.d(TAG, "React Native环境已就绪，处理回调")
                    // Success means the intent was handed to the module; whether handleIntent
                    // managed to use it is not checked.
                    module.handleIntent(intent)
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "立即处理回调失败", e)
            false
        }
    }

    /**
     * 获取React Context
     */
    internal fun getReactContext(): ReactContext? {
        return try {
            val application = RNWechatSDKModule.getCurrentApplication()
            if (application != null) {
                // This is null when there is no reactHost or when the host has no current context
                // yet.
                application.reactHost?.currentReactContext
            } else {
                Log.d(TAG, "ReactApplication为null")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取React Context失败", e)
            null
        }
    }
    /**
     * 获取微信SDK模块
     */
    private fun getWeChatModule(reactContext: ReactContext): RNWechatSDKModule? {
        return try {
            // Exceptions become null, so callers treat a failed lookup the same as a module that
            // is not available yet.
            reactContext.getNativeModule(RNWechatSDKModule::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "获取微信SDK模块失败", e)
            null
        }
    }

    /**
     * 等待React Native环境初始化
     */
    fun waitForReactNativeEnvironment(callback: () -> Unit) {
        Log.d(TAG, "开始等待React Native环境初始化")
        val mainHandler = Handler(Looper.getMainLooper())
        val startTime = System.currentTimeMillis()
        val checkInterval = 200L
        val maxWaitTime = 10000L

        // Each run repeats the lookup and reposts itself every 200 ms until the module is found or
        // 10000 ms have passed since scheduling, which is about 50 checks.
        val checkRunnable = object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()
                val elapsed = currentTime - startTime

                val reactContext = getReactContext()
                if (reactContext != null) {
                    val module = getWeChatModule(reactContext)
                    if (module != null) {
                        Log.d(TAG, "React Native环境已准备就绪")
                        callback()
                        return
                    }
                }

                if (elapsed < maxWaitTime) {
                    mainHandler.postDelayed(this, checkInterval)
                } else {
                    // On timeout the callback is never run, and this log line is the only signal.
                    Log.w(TAG, "等待React Native环境超时")
                }
            }
        }
        // The first check runs after 200 ms rather than right away.
        mainHandler.postDelayed(checkRunnable, checkInterval)
    }

    /**
     * 重置状态
     */
    fun reset() {
        // After a reset, the next callback skips the cooldown as well as the in-flight check.
        isProcessingCallback = false
        lastProcessedTimestamp = 0L
        Log.d(TAG, "回调管理器状态已重置")
    }

}
