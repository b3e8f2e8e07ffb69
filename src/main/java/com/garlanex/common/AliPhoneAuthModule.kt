/*
 * Wraps Aliyun's one-click phone login SDK for React Native. initPhoneAuth, on the main looper,
 * creates a TokenResultListener and a PhoneNumberAuthHelper bound to it, then sets the secret.
 * startPhoneAuth stores its promise and asks the helper for a login token, and the listener
 * settles that stored promise when the token arrives. Calls must come in order: wait for
 * initPhoneAuth to resolve before calling start or setAuthListener, because the helper field is
 * set only inside the posted block.
 */
package com.garlanex.common

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener

/**
 * 阿里云一键登录模块
 * 提供阿里云一键登录功能
 */
class AliPhoneAuthModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    val TAG = "AliPhoneAuthModule"
    /**
     * Null until initPhoneAuth's posted block runs, and null again after destroy; start and
     * setAuthListener reject while it is null.
     */
    private var mPhoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    /** The listener made by initPhoneAuth, and the startPhoneAuth promise that its token settles. */
    private var mTokenResultListener: TokenResultListener? = null
    /**
     * Replaced by each startPhoneAuth call and never cleared here; a token callback that arrives
     * before the first start finds it null and is dropped.
     */
    private var mLoginPromise: Promise? = null

    override fun getName(): String = "AliPhoneAuthModule"

    /**
     * 初始化阿里云一键登录
     * @param secretInfo 阿里云SDK密钥信息
     * @param promise Promise回调
     */
    @ReactMethod
    fun initPhoneAuth(secretInfo: String, promise: Promise) {
        try {
            // 确保在主线程中执行
            val handler = android.os.Handler(reactApplicationContext.mainLooper)
            // Posting means this method returns before the helper exists; the promise resolves
            // only once the helper is built and configured.
            handler.post {
                // 获取当前 Activity
                val currentActivity = reactApplicationContext.currentActivity
                if (currentActivity == null) {
                    promise.reject("ERROR", "当前Activity为空")
                    return@post
                }
                
                // 创建 TokenResultListener
                mTokenResultListener = object : TokenResultListener {
                    // Success and failure both resolve and never reject; JS tells them apart by
                    // the status field, with token on success and error on failure.
                    override fun onTokenSuccess(s: String) {
                        Log.d(TAG, "获取Token成功: $s")
                        val result = com.facebook.react.bridge.Arguments.createMap()
                        result.putString("status", "success")
                        result.putString("token", s)
                        result.putString("message", "获取Token成功")
                        mLoginPromise?.resolve(result)
                    }

                    override fun onTokenFailed(s: String) {
                        Log.e(TAG, "获取Token失败: $s")
                        val result = com.facebook.react.bridge.Arguments.createMap()
                        result.putString("status", "failed")
                        result.putString("error", s)
                        result.putString("message", "获取Token失败")
                        mLoginPromise?.resolve(result)
                    }
                }
                
                // 初始化 PhoneNumberAuthHelper
                mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(currentActivity, mTokenResultListener)
                mPhoneNumberAuthHelper?.setAuthSDKInfo(secretInfo)
                
                val result = com.facebook.react.bridge.Arguments.createMap()
                result.putString("status", "success")
                result.putString("message", "初始化成功")
                promise.resolve(result)
            }
        } catch (e: Exception) {
            // Only failures while creating the Handler or posting reach this catch; the posted
            // block runs later.
            Log.e(TAG, "初始化失败: ${e.message}")
            promise.reject("ERROR", "初始化失败: ${e.message}")
        }
    }

    /**
     * 启动一键登录
     * @param promise Promise回调
     */
    @ReactMethod
    fun startPhoneAuth(promise: Promise) {
        try {
            // Checked on the calling thread before posting, so a start issued while init's posted
            // block is still pending rejects here.
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initPhoneAuth初始化")
                return
            }
            
            // 确保在主线程中执行
            val handler = android.os.Handler(reactApplicationContext.mainLooper)
            handler.post {
                // 获取当前 Activity
                val currentActivity = reactApplicationContext.currentActivity
                if (currentActivity == null) {
                    promise.reject("ERROR", "当前Activity为空")
                    return@post
                }
                
                // 使用当前Activity调用一键登录
                mLoginPromise = promise
                // Uses the Activity current when this block runs, which need not be the one handed
                // to getInstance during init.
                mPhoneNumberAuthHelper?.getLoginToken(currentActivity, 5000)
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动一键登录失败: ${e.message}")
            promise.reject("ERROR", "启动一键登录失败: ${e.message}")
        }
    }

    /**
     * 设置认证监听器
     * @param promise Promise回调
     */
    @ReactMethod
    fun setAuthListener(promise: Promise) {
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initPhoneAuth初始化")
                return
            }
            
            // 设置认证监听器
            mPhoneNumberAuthHelper?.setAuthListener(object : com.mobile.auth.gatewayauth.TokenResultListener {
                override fun onTokenSuccess(s: String) {
                    Log.d(TAG, "认证成功: $s")
                    mTokenResultListener?.onTokenSuccess(s)
                }

                override fun onTokenFailed(s: String) {
                    Log.e(TAG, "认证失败: $s")
                    mTokenResultListener?.onTokenFailed(s)
                }
            })
            
            val result = com.facebook.react.bridge.Arguments.createMap()
            result.putString("status", "success")
            result.putString("message", "设置认证监听器成功")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "设置认证监听器失败: ${e.message}")
            promise.reject("ERROR", "设置认证监听器失败: ${e.message}")
        }
    }

    /**
     * 销毁资源
     * @param promise Promise回调
     */
    @ReactMethod
    fun destroy(promise: Promise) {
        try {
            // The SDK lets go of the listener and the reference is dropped. A later start or
            // setAuthListener call rejects until init runs again.
            mPhoneNumberAuthHelper?.setAuthListener(null)
            mPhoneNumberAuthHelper = null
            val result = com.facebook.react.bridge.Arguments.createMap()
            result.putString("status", "success")
            result.putString("message", "销毁成功")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "销毁失败: ${e.message}")
            promise.reject("ERROR", "销毁失败: ${e.message}")
        }
    }
}
