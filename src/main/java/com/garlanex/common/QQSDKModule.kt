/*
 * A React Native bridge module that runs QQ login through the Tencent SDK and reports the result
 * to JavaScript through promises. The SDK instance, the pending login promise and its listener
 * live in the companion object, so they are shared state. registerQQ must run first to create the
 * instance, and loginWithQQ then stores the promise and listener and starts the login. The host
 * Activity must forward its activity results to handleActivityResult, which passes them to the SDK
 * with the stored listener. The listener settles the promise and clears both fields, which allows
 * only one login at a time.
 */
package com.garlanex.common

import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import org.json.JSONObject

class QQSDKModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "QQSDKModule"
        private var tencent: Tencent? = null
        private var loginPromise: Promise? = null
        private var loginListener: IUiListener? = null

        /**
         * 处理Activity回调
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            Log.d(TAG, "处理Activity结果回调 - requestCode: $requestCode, resultCode: $resultCode")
            // When no login is pending the listener is null, so the activity result is dropped.
            loginListener?.let {
                Tencent.onActivityResultData(requestCode, resultCode, data, it)
            }
        }
    }

    override fun getName(): String {
        return "QQSDKModule"
    }

    @ReactMethod
    fun registerQQ(appId: String, promise: Promise) {
        try {
            Log.d(TAG, "开始注册QQ SDK，AppID: $appId")

            if (appId.isEmpty()) {
                promise.reject("INVALID_APP_ID", "AppID不能为空")
                return
            }

            val context = reactApplicationContext
            tencent = Tencent.createInstance(appId, context)
            Tencent.setIsPermissionGranted(true)

            // The null check decides between resolving true and rejecting with REGISTER_FAILED.
            val registered = tencent != null
            if (registered) {
                Log.d(TAG, "QQ SDK注册成功")
                promise.resolve(true)
            } else {
                promise.reject("REGISTER_FAILED", "QQ SDK注册失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "注册QQ SDK失败", e)
            promise.reject("REGISTER_FAILED", "注册QQ SDK失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun loginWithQQ(promise: Promise) {
        try {
            Log.d(TAG, "开始QQ登录")

            if (tencent == null) {
                promise.reject("NOT_INITIALIZED", "QQ SDK未初始化，请先调用registerQQ")
                return
            }

            // A second call made while a login is pending is rejected with LOGIN_IN_PROGRESS, and
            // the first promise stays pending.
            if (loginPromise != null) {
                promise.reject("LOGIN_IN_PROGRESS", "已有登录请求正在进行中")
                return
            }

            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("ACTIVITY_NULL", "当前Activity为空")
                return
            }

            // 保存promise
            loginPromise = promise

            // 创建登录监听器
            loginListener = object : IUiListener {
                // The promise resolves with the access_token string only. A non-JSON response, or
                // a missing or empty token, rejects with LOGIN_FAILED.
                override fun onComplete(any: Any?) {
                    try {
                        Log.d(TAG, "QQ登录完成")
                        
                        val json = any as? JSONObject
                        
                        if (json != null) {
                            val accessToken = json.optString("access_token", "")
                            val openId = json.optString("openid", "")
                            
                            if (accessToken.isNotEmpty()) {
                                Log.d(TAG, "QQ登录成功")
                                loginPromise?.resolve(accessToken)
                            } else {
                                Log.d(TAG, "QQ登录失败，未获取到access_token")
                                loginPromise?.reject("LOGIN_FAILED", "未获取到access_token")
                            }
                        } else {
                            Log.d(TAG, "QQ登录响应格式异常")
                            loginPromise?.reject("LOGIN_FAILED", "登录响应格式异常")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "处理QQ登录响应失败", e)
                        loginPromise?.reject("LOGIN_FAILED", "处理登录响应失败: ${e.message}")
                    } finally {
                        // Clearing both fields in finally lets a new login start and makes
                        // handleActivityResult ignore any later results.
                        loginPromise = null
                        loginListener = null
                    }
                }

                override fun onError(error: UiError?) {
                    Log.e(TAG, "QQ登录错误: ${error?.errorMessage}")
                    loginPromise?.reject("LOGIN_ERROR", error?.errorMessage ?: "QQ登录发生未知错误")
                    loginPromise = null
                    loginListener = null
                }

                override fun onCancel() {
                    Log.d(TAG, "用户取消QQ登录")
                    loginPromise?.reject("USER_CANCEL", "用户取消登录")
                    loginPromise = null
                    loginListener = null
                }

                // A warning does not settle the promise or clear the stored state, so the login
                // stays pending.
                override fun onWarning(warningCode: Int) {
                    Log.w(TAG, "QQ登录警告，警告码: $warningCode")
                }
            }

            // 发起QQ登录
            tencent?.loginServerSide(activity, "all", loginListener)
            
            // The promise stays pending here until a listener callback runs, which requires
            // handleActivityResult to be called.
            Log.d(TAG, "QQ登录请求已发送")
            
        } catch (e: Exception) {
            Log.e(TAG, "QQ登录失败", e)
            promise.reject("LOGIN_FAILED", "QQ登录失败: ${e.message}", e)
            // The shared state is cleared so that a failed start does not block later logins with
            // LOGIN_IN_PROGRESS.
            loginPromise = null
            loginListener = null
        }
    }

    @ReactMethod
    fun isQQInstalled(promise: Promise) {
        try {
            // This resolves false when registerQQ has not created an instance yet, as well as on
            // exceptions.
            val isInstalled = tencent?.isQQInstalled(reactApplicationContext) ?: false
            Log.d(TAG, "QQ安装状态: $isInstalled")
            promise.resolve(isInstalled)
        } catch (e: Exception) {
            Log.e(TAG, "检查QQ安装状态失败", e)
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {
        try {
            // Without a registered instance nothing is called, but the promise still resolves
            // true.
            tencent?.logout(reactApplicationContext)
            Log.d(TAG, "QQ登录已注销")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "注销QQ登录失败", e)
            promise.reject("LOGOUT_FAILED", "注销失败: ${e.message}", e)
        }
    }
}
