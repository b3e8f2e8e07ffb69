/*
 * Bridges a phone-number authentication SDK, PhoneNumberAuthHelper, to React Native. JavaScript
 * must call initSDK first: it builds the single TokenResultListener and the helper that every
 * other method checks for. Each bridge method then posts its SDK work to the main looper. Results
 * come back in two ways. Environment checks settle the promise stored in checkEnvPromise, while
 * token results are pushed as "AliCloudPhoneVerify_Event" device events typed "loginResult" or
 * "failed"; getVerifyToken and getLoginToken resolve with status "pending" as soon as the request
 * is made.
 */
package com.garlanex.common

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import org.json.JSONObject

/**
 * React Native native module whose state (helper, listener, waiting check promise) lives across
 * bridge calls for as long as the module instance does.
 */
class RNAliCloudPhoneVerifyModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val TAG = "RNAliCloudPhoneVerify"
    /**
     * Assigned only inside initSDK's posted block. Every other bridge method rejects with
     * "请先调用initSDK初始化" while it is still null, including in the short window after initSDK returns
     * but before its posted block has run.
     */
    private var mPhoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    /**
     * Becomes true when an environment check reports code 600024.
     */
    private var isSupportAuth = false
    /**
     * Only one environment check waits at a time. A later checkEnvAvailable call replaces the
     * stored promise before the SDK has answered the earlier one. The listener resolves this
     * promise and then sets the field back to null.
     */
    private var checkEnvPromise: Promise? = null
    /** The listener made by initSDK; a finished login lets it go, and each request sets it again. */
    private var tokenResultListener: TokenResultListener? = null
    private var loginCallback: ((WritableMap) -> Unit)? = null

    /**
     * JavaScript finds this module under this name in NativeModules.
     */
    override fun getName(): String {
        return "RNAliCloudPhoneVerify"
    }

    /**
     * An empty key is rejected at once on the calling thread; everything else runs on the main
     * thread. The listener must exist before getInstance, which receives it. The promise resolves
     * true once getInstance and setAuthSDKInfo return without throwing.
     */
    @ReactMethod
    fun initSDK(secretKey: String, promise: Promise) {
        try {
            Log.d(TAG, "初始化SDK")
            
            if (secretKey.isEmpty()) {
                promise.reject("ERROR", "SecretKey不能为空")
                return
            }

            // 确保在主线程执行
            Handler(Looper.getMainLooper()).post {
                // Read inside the posted block, so this is the activity current when the main
                // thread runs the task, not when JS made the call.
                val activity = reactApplicationContext.currentActivity
                if (activity == null) {
                    promise.reject("ERROR", "当前Activity为空")
                    return@post
                }

                try {
                    // 创建认证监听器
                    tokenResultListener = object : TokenResultListener {
                        // The SDK hands over a JSON string. Missing "code", "token" or "msg" keys
                        // become "". Only codes 600024 and 600000 lead to further work; any other
                        // code is logged and nothing is sent to JS.
                        override fun onTokenSuccess(token: String) {
                            Log.d(TAG, "获取Token成功--->: $token")
                            try {
                                // A string that is not valid JSON throws here and ends in the
                                // catch below, which emits a loginResult event with resultCode
                                // "600011" and the parse message.
                                val jsonObject = JSONObject(token)
                                Log.d(TAG, "jsonObject: $jsonObject")
                                val code = jsonObject.optString("code", "")
                                val tokenValue = jsonObject.optString("token", "")
                                val msg = jsonObject.optString("msg", "")
                                
                                Log.d(TAG, "解析结果 - code: $code, token: $tokenValue, msg: $msg")
                                
                                // 根据code值分发事件
                                when (code) {
                                    // 终端环境支持认证
                                    "600024" -> {
                                        Log.d(TAG, "支持认证600024");
                                        // Code 600024 is the result of checkEnvAvailable, not of a
                                        // login. Check failures come through onTokenFailed, which
                                        // settles the waiting check too. The stored promise is
                                        // cleared after resolving.
                                        isSupportAuth = true
                                        // 检查环境回调
                                        checkEnvPromise?.let { promise ->
                                            val result = Arguments.createMap()
                                            result.putBoolean("isAvailable", true)
                                            result.putString("message", "环境支持一键登录")
                                            result.putString("carrierType", getCurrentCarrierTypeString())
                                            promise.resolve(result)
                                        }
                                        checkEnvPromise = null
                                    }
                                    "600000" -> {
                                        // 获取Token成功
                                        val params = Arguments.createMap()
                                        // JS receives {type: "loginResult", data: {resultCode,
                                        // token, msg}}. The token is passed through as the SDK
                                        // gave it.
                                        params.putString("type", "loginResult")
                                        val data = Arguments.createMap()
                                        data.putString("resultCode", code ?: "600000")
                                        data.putString("token", tokenValue)
                                        data.putString("msg", msg)
                                        params.putMap("data", data)
                                        // The event is emitted before the listener is detached and
                                        // the page closed. After detaching, later SDK callbacks
                                        // reach nothing until a request method attaches the
                                        // listener again.
                                        sendEvent("AliCloudPhoneVerify_Event", params)

                                        // 关闭授权页
                                        mPhoneNumberAuthHelper?.setAuthListener(null)
                                        mPhoneNumberAuthHelper?.quitLoginPage()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "JSON解析失败: ${e.message}")
                                Log.e(TAG, "原始token数据: $token")
                                e.printStackTrace()
                                
                                // 发送错误事件
                                val params = Arguments.createMap()
                                params.putString("type", "loginResult")
                                val data = Arguments.createMap()
                                // Fixed result code used only for a success payload that could not
                                // be parsed.
                                data.putString("resultCode", "600011")
                                data.putString("msg", "JSON解析失败: ${e.message}")
                                params.putMap("data", data)
                                sendEvent("AliCloudPhoneVerify_Event", params)
                            }
                        }
                        // The same callback serves failed environment checks and failed logins.
                        // Both emit a "failed" event with the SDK's code and msg, so JS listeners
                        // also see check failures. A waiting check is then resolved, not rejected,
                        // with isAvailable false.
                        override fun onTokenFailed(msg: String) {
                            Log.e(TAG, "获取Token失败: $msg")
                            
                            val jsonObject = JSONObject(msg)
                            val code = jsonObject.optString("code", "")
                            val errorMsg = jsonObject.optString("msg", "")

                            // 发送失败事件
                            val params = Arguments.createMap()
                            params.putString("type", "failed")
                            val data = Arguments.createMap()
                            data.putString("resultCode", code)
                            data.putString("msg", errorMsg)
                            params.putMap("data", data)
                            sendEvent("AliCloudPhoneVerify_Event", params)

                            // A waiting environment check ends as unavailable.
                            checkEnvPromise?.let { promise ->
                                val result = Arguments.createMap()
                                result.putBoolean("isAvailable", false)
                                result.putString("message", errorMsg)
                                result.putString("carrierType", getCurrentCarrierTypeString())
                                promise.resolve(result)
                            }
                            // Cleared even when nothing was waiting, so a later failure cannot
                            // resolve a promise that was already settled.
                            checkEnvPromise = null

                            // 关闭授权页
                            mPhoneNumberAuthHelper?.quitLoginPage()
                         }
                    }

                    // 获取认证实例
                    Log.d(TAG, "开始获取PhoneNumberAuthHelper实例...")
                    // Order matters here: the listener built above is handed over now, and
                    // setAuthSDKInfo is called on the returned instance afterwards.
                    mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(activity, tokenResultListener)
                    Log.d(TAG, "PhoneNumberAuthHelper实例获取成功: $mPhoneNumberAuthHelper")
                    // 设置SDK密钥
                    Log.d(TAG, "开始设置SDK密钥...")
                    mPhoneNumberAuthHelper?.setAuthSDKInfo(secretKey)
                    Log.d(TAG, "SDK密钥设置完成")

                    Log.d(TAG, "SDK初始化成功")
                    // Resolving only means the calls above returned without throwing. Nothing from
                    // the SDK is awaited here.
                    promise.resolve(true)

                } catch (e: Exception) {
                    // This catch covers failures on the main thread inside the posted block; the
                    // outer catch covers only the checks and posting on the bridge thread.
                    Log.e(TAG, "SDK初始化失败: ${e.message}")
                    promise.reject("ERROR", "SDK初始化失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败: ${e.message}")
            promise.reject("ERROR", "初始化失败: ${e.message}")
        }
    }

    /**
     * The promise is stored before posting so that the listener can settle it when the SDK
     * answers. That answer is either 600024 through onTokenSuccess (isAvailable true) or
     * onTokenFailed (isAvailable false). Both answers carry carrierType from
     * getCurrentCarrierTypeString.
     */
    @ReactMethod
    fun checkEnvAvailable(promise: Promise) {
        try {
            Log.e(TAG, "检查环境可用性开始")
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }
            // 设置promise,用于回调
            Log.e(TAG, "注册promise")
            // Stored on the bridge thread and read and cleared on the main thread by the listener.
            checkEnvPromise = promise

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                try {
                    val authType = 2
                    Log.e(TAG, "调用checkEnvAvailable2")
                    mPhoneNumberAuthHelper?.let { helper ->
                    Log.e(TAG, "调用checkEnvAvailable")
                        // Reattached on every check, because a finished login detaches the
                        // listener and the SDK's answer would otherwise go nowhere.
                        helper.setAuthListener(tokenResultListener)
                        helper.checkEnvAvailable(authType)
                    } ?: run {
                        // Reached only if the helper became null between the guard and this task.
                        // In that case the check resolves as unavailable with carrier "UNKNOWN"
                        // instead of rejecting.
                        val result = Arguments.createMap()
                        result.putBoolean("isAvailable", false)
                        result.putString("message", "SDK未正确初始化")
                        result.putString("carrierType", "UNKNOWN")
                        checkEnvPromise?.resolve(result)
                        checkEnvPromise = null
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "检查环境可用性失败: ${e.message}")
                    // Rejects and clears whatever promise is stored at this moment.
                    checkEnvPromise?.let {
                        it.reject("ERROR", "检查环境可用性失败: ${e.message}")
                        checkEnvPromise = null
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查环境可用性失败: ${e.message}")
            promise.reject("ERROR", "检查环境可用性失败: ${e.message}")
        }
    }

    /**
     * The promise resolves {status: "pending"} right after the request. The token itself arrives
     * later as an AliCloudPhoneVerify_Event from the listener. timeout is passed to the SDK
     * unchanged.
     */
    @ReactMethod
    fun getVerifyToken(timeout: Int, promise: Promise) {
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                val activity = reactApplicationContext.currentActivity
                if (activity == null) {
                    promise.reject("ERROR", "当前Activity为空")
                    return@post
                }

                try {
                    // 获取Token
                    mPhoneNumberAuthHelper?.setAuthListener(tokenResultListener)
                    // The listener is attached on the line before, so this request's result
                    // reaches onTokenSuccess or onTokenFailed.
                    mPhoneNumberAuthHelper?.getVerifyToken(timeout)

                    val result = Arguments.createMap()
                    result.putString("status", "pending")
                    result.putString("message", "正在获取Token，请等待回调")
                    promise.resolve(result)

                } catch (e: Exception) {
                    Log.e(TAG, "获取Token失败: ${e.message}")
                    promise.reject("ERROR", "获取Token失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取Token失败: ${e.message}")
            promise.reject("ERROR", "获取Token失败: ${e.message}")
        }
    }

    // 预取号，目前直接返回成功
    @ReactMethod
    fun accelerateLoginPage(timeout: Int, promise: Promise) {
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                try {
                    val result = Arguments.createMap()
                    result.putString("status", "success")
                    result.putString("message", "预取号功能暂未实现")
                    promise.resolve(result)

                } catch (e: Exception) {
                    Log.e(TAG, "预取号失败: ${e.message}")
                    promise.reject("ERROR", "预取号失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "预取号失败: ${e.message}")
            promise.reject("ERROR", "预取号失败: ${e.message}")
        }
    }

    // 使用自定义授权页配置获取LoginToken
    @ReactMethod
    fun getLoginToken(uiConfig: ReadableMap, timeout: Int, promise: Promise) {
        // Builds an AuthUIConfig from uiConfig, applies it, reattaches the listener and opens the
        // SDK's login flow on the current activity. The promise resolves "pending", and success or
        // failure is delivered only as an AliCloudPhoneVerify_Event.
        try {
            Log.d(TAG, "=== getLoginToken 开始 ===")
            Log.d(TAG, "传入的uiConfig: $uiConfig")
            Log.d(TAG, "timeout: $timeout")
            
            if (mPhoneNumberAuthHelper == null) {
                Log.e(TAG, "mPhoneNumberAuthHelper 为空，请先调用initSDK初始化")
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                val activity = reactApplicationContext.currentActivity
                if (activity == null) {
                    Log.e(TAG, "当前Activity为空")
                    promise.reject("ERROR", "当前Activity为空")
                    return@post
                }

                try {
                    Log.d(TAG, "开始构建UI配置...")
                    // 将React Native的ReadableMap转换为AuthUIConfig
                    val authUIConfig = buildAuthUIConfig(uiConfig)
                    Log.d(TAG, "UI配置构建完成: $authUIConfig")
                    
                    // 设置UI配置
                    Log.d(TAG, "开始设置UI配置到SDK...")
                    // The config is set before getLoginToken, so the page opens with these
                    // settings.
                    mPhoneNumberAuthHelper?.setAuthUIConfig(authUIConfig)
                    Log.d(TAG, "UI配置设置完成")
                    
                    // 获取Token
                    Log.d(TAG, "开始调用getLoginToken...")
                    mPhoneNumberAuthHelper?.setAuthListener(tokenResultListener)
                    // Needs the activity checked above. The timeout is forwarded unchanged.
                    mPhoneNumberAuthHelper?.getLoginToken(activity, timeout)
                    Log.d(TAG, "getLoginToken调用完成")

                    val result = Arguments.createMap()
                    result.putString("status", "pending")
                    result.putString("message", "正在获取LoginToken，请等待回调")
                    Log.d(TAG, "=== getLoginToken 完成 ===")
                    promise.resolve(result)

                } catch (e: Exception) {
                    Log.e(TAG, "获取LoginToken失败: ${e.message}")
                    e.printStackTrace()
                    promise.reject("ERROR", "获取LoginToken失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取LoginToken失败: ${e.message}")
            e.printStackTrace()
            promise.reject("ERROR", "获取LoginToken失败: ${e.message}")
        }
    }

    // 关闭登录中状态
    @ReactMethod
    fun hideLoginLoading(promise: Promise) {
        // Resolves success as soon as the SDK's hideLoginLoading call returns without throwing.
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                try {
                    mPhoneNumberAuthHelper?.hideLoginLoading()
                    val result = Arguments.createMap()
                    result.putString("status", "success")
                    result.putString("message", "关闭加载状态成功")
                    promise.resolve(result)
                } catch (e: Exception) {
                    Log.e(TAG, "关闭加载状态失败: ${e.message}")
                    promise.reject("ERROR", "关闭加载状态失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "关闭加载状态失败: ${e.message}")
            promise.reject("ERROR", "关闭加载状态失败: ${e.message}")
        }
    }

    // 关闭授权页
    @ReactMethod
    fun cancelLoginVC(promise: Promise) {
        // Closes the page through quitLoginPage. The promise reports only that the call did not
        // throw.
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                try {
                    mPhoneNumberAuthHelper?.quitLoginPage()
                    val result = Arguments.createMap()
                    result.putString("status", "success")
                    result.putString("message", "关闭授权页面成功")
                    promise.resolve(result)
                } catch (e: Exception) {
                    Log.e(TAG, "关闭授权页面失败: ${e.message}")
                    promise.reject("ERROR", "关闭授权页面失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "关闭授权页面失败: ${e.message}")
            promise.reject("ERROR", "关闭授权页面失败: ${e.message}")
        }
    }

    // 获取运营商信息
    @ReactMethod
    fun getCurrentCarrierName(promise: Promise) {
        // Returns the SDK's raw carrier name, or "UNKNOWN" if the helper is null. Unlike
        // getCurrentCarrierTypeString, this does no mapping.
        try {
            if (mPhoneNumberAuthHelper == null) {
                promise.reject("ERROR", "请先调用initSDK初始化")
                return
            }

            // 使用Handler切换到主线程执行
            Handler(Looper.getMainLooper()).post {
                try {
                    val carrierName = mPhoneNumberAuthHelper?.getCurrentCarrierName() ?: "UNKNOWN"
                    val result = Arguments.createMap()
                    result.putString("carrierName", carrierName)
                    result.putString("status", "success")
                    promise.resolve(result)
                } catch (e: Exception) {
                    Log.e(TAG, "获取运营商信息失败: ${e.message}")
                    promise.reject("ERROR", "获取运营商信息失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取运营商信息失败: ${e.message}")
            promise.reject("ERROR", "获取运营商信息失败: ${e.message}")
        }
    }

    // 辅助方法
    private fun buildAuthUIConfig(uiConfig: ReadableMap): AuthUIConfig {
        // Each optional setting applies only when its key is present. A present key holding null
        // gets the hard-coded default; for example, navTitle null gives "手机号快捷登录". An absent key
        // leaves the builder's own default. Each setter has its own try, so one bad value is
        // logged and the remaining settings still apply.
        Log.d(TAG, "=== buildAuthUIConfig 开始 ===")
        Log.d(TAG, "接收到的uiConfig参数: $uiConfig")
        
        val builder = AuthUIConfig.Builder()
        Log.d(TAG, "创建AuthUIConfig.Builder实例")
        
        // 导航栏配置
        builder.setNavHidden(true)
        
        // 导航栏标题
        if (uiConfig.hasKey("navTitle")) {
            // Any present value is used as the title, the empty string included.
            val navTitle = uiConfig.getString("navTitle")
            Log.d(TAG, "设置导航栏标题: $navTitle")
            try {
                builder.setNavText(navTitle ?: "手机号快捷登录")
                Log.d(TAG, "导航栏标题设置成功")
            } catch (e: Exception) {
                Log.w(TAG, "设置导航栏标题失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有navTitle参数")
        }

        // Logo配置
        try {
            // The logo resource name and its 80 by 80 size are fixed and do not come from
            // uiConfig.
            builder.setLogoImgPath("loginlogo")
            Log.d(TAG, "Logo图片设置成功: loginlogo")
            builder.setLogoWidth(80)
            builder.setLogoHeight(80)
            Log.d(TAG, "Logo尺寸设置成功: 80x80")
        } catch (e: Exception) {
            Log.w(TAG, "设置Logo配置失败: ${e.message}")
            e.printStackTrace()
        }

        // 号码文字配置
        if (uiConfig.hasKey("numberColor")) {
            val numberColor = uiConfig.getString("numberColor")
            Log.d(TAG, "设置号码颜色: $numberColor")
            try {
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise, which is logged while the number color stays
                // unset. Example: "#333333" becomes 0xFF333333, logged as -13421773.
                val color = Color.parseColor(numberColor ?: "#333333")
                builder.setNumberColor(color)
                Log.d(TAG, "号码颜色设置成功: ${numberColor ?: "#333333"} -> $color")
            } catch (e: Exception) {
                Log.w(TAG, "设置号码颜色失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有numberColor参数")
        }

        if (uiConfig.hasKey("numberFont")) {
            // Passed straight to setNumberSize with no range check.
            val numberFont = uiConfig.getInt("numberFont")
            Log.d(TAG, "设置号码字体大小: $numberFont")
            try {
                builder.setNumberSize(numberFont)
                Log.d(TAG, "号码字体大小设置成功")
            } catch (e: Exception) {
                Log.w(TAG, "设置号码字体大小失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有numberFont参数")
        }

        // 登录按钮配置
        if (uiConfig.hasKey("loginBtnText")) {
            val loginBtnText = uiConfig.getString("loginBtnText")
            Log.d(TAG, "设置登录按钮文本: $loginBtnText")
            try {
                // The button text falls back to "本机号码一键登录" only when the key holds null.
                builder.setLogBtnText(loginBtnText ?: "本机号码一键登录")
                Log.d(TAG, "登录按钮文本设置成功")
            } catch (e: Exception) {
                Log.w(TAG, "设置登录按钮文本失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有loginBtnText参数")
        }

        if (uiConfig.hasKey("loginBtnTextColor")) {
            val loginBtnTextColor = uiConfig.getString("loginBtnTextColor")
            Log.d(TAG, "设置登录按钮文字颜色: $loginBtnTextColor")
            try {
                // Falls back to "#FFFFFF" for a null value. A string that is present but cannot be
                // parsed skips this setting.
                val color = Color.parseColor(loginBtnTextColor ?: "#FFFFFF")
                builder.setLogBtnTextColor(color)
                Log.d(TAG, "登录按钮文字颜色设置成功: ${loginBtnTextColor ?: "#FFFFFF"} -> $color")
            } catch (e: Exception) {
                Log.w(TAG, "设置登录按钮文字颜色失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有loginBtnTextColor参数")
        }

        if (uiConfig.hasKey("loginBtnBgColor")) {
            // Only the presence of the key matters. The value is logged, and the background always
            // comes from the "login_btn_bg" resource.
            val loginBtnBgColor = uiConfig.getString("loginBtnBgColor")
            Log.d(TAG, "设置登录按钮背景色: $loginBtnBgColor")
            try {
                // 使用固定的背景资源，传入的颜色只用于日志
                builder.setLogBtnBackgroundPath("login_btn_bg")
                Log.d(TAG, "登录按钮背景色设置被注释，跳过")
            } catch (e: Exception) {
                Log.w(TAG, "设置登录按钮背景色失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有loginBtnBgColor参数")
        }

        // Slogan配置
        if (uiConfig.hasKey("sloganText")) {
            val sloganText = uiConfig.getString("sloganText")
            Log.d(TAG, "设置Slogan文本: $sloganText")
            try {
                builder.setSloganText(sloganText ?: "您当前使用的手机号码")
                Log.d(TAG, "Slogan文本设置成功")
            } catch (e: Exception) {
                Log.w(TAG, "设置Slogan文本失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有sloganText参数")
        }

        if (uiConfig.hasKey("sloganTextColor")) {
            val sloganTextColor = uiConfig.getString("sloganTextColor")
            Log.d(TAG, "设置Slogan文字颜色: $sloganTextColor")
            try {
                // Parsed the same way as numberColor, with "#999999" used when the value is null.
                val color = Color.parseColor(sloganTextColor ?: "#999999")
                builder.setSloganTextColor(color)
                Log.d(TAG, "Slogan文字颜色设置成功: ${sloganTextColor ?: "#999999"} -> $color")
            } catch (e: Exception) {
                Log.w(TAG, "设置Slogan文字颜色失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有sloganTextColor参数")
        }

        if (uiConfig.hasKey("sloganFontSize")) {
            // Passed to setSloganTextSize unchanged.
            val sloganFontSize = uiConfig.getInt("sloganFontSize")
            Log.d(TAG, "设置Slogan字体大小: $sloganFontSize")
            try {
                builder.setSloganTextSize(sloganFontSize)
                Log.d(TAG, "Slogan字体大小设置成功")
            } catch (e: Exception) {
                Log.w(TAG, "设置Slogan字体大小失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "uiConfig中没有sloganFontSize参数")
        }

        Log.d(TAG, "=== buildAuthUIConfig 完成 ===")
        // The builder's values are fixed only at create(). Setters that failed above leave their
        // fields at the builder's defaults.
        val finalConfig = builder.create()
        Log.d(TAG, "最终生成的AuthUIConfig: $finalConfig")
        return finalConfig
    }

    /**
     * Maps the SDK carrier code to the name sent in environment-check results: "CMCC" to
     * CHINA_MOBILE, "CTCC" to CHINA_TELECOM, "CUCC" to CHINA_UNICOM. Any other name, a null helper
     * or a thrown exception all yield "UNKNOWN".
     */
    private fun getCurrentCarrierTypeString(): String {
        return try {
            val carrierName = mPhoneNumberAuthHelper?.getCurrentCarrierName() ?: "UNKNOWN"
            when (carrierName) {
                "CMCC" -> "CHINA_MOBILE"
                "CTCC" -> "CHINA_TELECOM"
                "CUCC" -> "CHINA_UNICOM"
                else -> "UNKNOWN"
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取运营商类型失败: ${e.message}")
            "UNKNOWN"
        }
    }

    /**
     * Emits through the device event emitter, which is what JS subscribes to. An exception during
     * emit is logged and swallowed, so the caller never learns that the event was lost.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败: ${e.message}")
        }
    }

}
