/*
 * Bridges React Native JavaScript to the WeChat Open SDK: it registers an app ID, checks whether
 * the WeChat app is installed, sends text, link, image, video and mini program shares, payments
 * and login requests, and relays WeChat's callbacks back to JavaScript. Every call that needs the
 * SDK reads the `api` field, which stays null until `registerApp` has run, and resolves `false`
 * while it is null. `handleIntent` feeds an incoming Intent to the SDK, which calls back `onReq`
 * or `onResp`; these emit device events, and a login response also settles the promise stored by
 * `sendAuthRequest`. Login state lives in the companion object, so it is shared by all module
 * instances and outlives any one of them.
 */
package com.garlanex.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registered under `MODULE_NAME`, which is the name JavaScript uses to look up this native module.
 */
@ReactModule(name = RNWechatSDKModule.MODULE_NAME)
class RNWechatSDKModule(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext), IWXAPIEventHandler {

    /**
     * Replaced on each `registerApp` call; `apiRegistered` in the status map and the null
     * fallbacks in every bridge method depend on whether it has been set.
     */
    private var api: IWXAPI? = null
    /**
     * Kept so that the broadcast receiver can re-register the same ID and `pay` can fall back to
     * it when the payment data has no `appId`.
     */
    private var appId: String? = null
    /** Registered at creation, unregistered in invalidate. */
    private var receiver: BroadcastReceiver? = null

    init {
        Log.d(TAG, "RNWechatSDKModule 初始化")
        // The safe cast yields null when the application context is not a `ReactApplication`, and
        // then `getCurrentApplication` returns null as well.
        val application = reactApplicationContext.applicationContext as? ReactApplication
        setCurrentApplication(application)
        Log.d(TAG, "当前应用实例: $application")
        
        // 添加广播接收器来监听系统事件
        try {
            // These are system broadcasts, so they still arrive when the receiver is registered as
            // not exported on Android 13 and later.
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Log.d(TAG, "收到广播: ${intent?.action}")
                    // 收到广播时重新注册微信API
                    if (api != null) {
                        Log.d(TAG, "重新注册微信API")
                        // Calls `registerApp` again on the existing API object with the stored ID.
                        // It does nothing before the JavaScript `registerApp` has created the API.
                        api?.registerApp(appId)
                    }
                }
            }
            
            // 使用适当的标志位注册广播接收器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 需要指定接收器标志
                reactApplicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // 低于 Android 13 的版本
                reactApplicationContext.registerReceiver(receiver, filter)
            }
            // Set only after `registerReceiver` returns, so `invalidate` never tries to unregister
            // a receiver that failed to register.
            this.receiver = receiver
        } catch (e: Exception) {
            Log.e(TAG, "注册广播接收器失败", e)
        }
    }

    override fun getName(): String {
        return MODULE_NAME
    }

    /**
     * Unregisters first so the anonymous receiver, which holds this module, is released before the
     * bridge tears the module down.
     */
    override fun invalidate() {
        receiver?.let { reactApplicationContext.unregisterReceiver(it) }
        super.invalidate()
    }

    @ReactMethod
    fun registerApp(appId: String, universalLink: String?, promise: Promise) {
        try {
            Log.d(TAG, "开始注册微信应用，AppID: $appId")
            
            // 保存 appId 以便后续使用
            this.appId = appId

            // The third argument turns on signature checking. Each call builds a new API object
            // and drops the old one, so the last app ID registered wins.
            api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
            // Resolves `false` when the SDK rejects the registration; only thrown exceptions reach
            // the `register_failed` rejection.
            val result = api?.registerApp(appId) ?: false
            
            Log.d(TAG, "微信应用注册结果: $result")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "微信应用注册失败", e)
            promise.reject(
                "register_failed",
                "Failed to register WeChat App: ${e.message}",
                e
            )
        }
    }

    @ReactMethod
    fun isWXAppInstalled(promise: Promise) {
        try {
            // Resolves `false` both when WeChat is missing and when `registerApp` has not been
            // called yet, so callers cannot tell these two cases apart.
            promise.resolve(api?.isWXAppInstalled ?: false)
        } catch (e: Exception) {
            promise.reject("check_failed", "Failed to check WeChat installation: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getWXAppInstallUrl(promise: Promise) {
        try {
            // 返回微信官网地址
            promise.resolve("https://weixin.qq.com")
        } catch (e: Exception) {
            promise.reject("get_url_failed", "Failed to get WeChat install URL: ${e.message}", e)
        }
    }

    @ReactMethod
    fun isWXAppSupportApi(promise: Promise) {
        try {
            promise.resolve(api?.isWXAppInstalled ?: false)
        } catch (e: Exception) {
            promise.reject("check_api_failed", "Failed to check WeChat API support: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getWeChatSDKStatus(promise: Promise) {
        try {
            // Before `registerApp`, `appId` is written as null and the three booleans are all
            // `false`. `apiRegistered` only reports that an API object exists, not whether
            // `registerApp` returned true.
            val status = Arguments.createMap()
            status.putString("appId", appId)
            status.putBoolean("apiRegistered", api != null)
            status.putBoolean("wxAppInstalled", api?.isWXAppInstalled ?: false)
            status.putBoolean("wxAppSupportApi", api?.isWXAppInstalled ?: false)
            
            Log.d(TAG, "微信SDK状态: $status")
            promise.resolve(status)
        } catch (e: Exception) {
            Log.e(TAG, "获取微信SDK状态失败", e)
            promise.reject("status_check_failed", "Failed to get WeChat SDK status: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getApiVersion(promise: Promise) {
        try {
            // Android 微信 SDK 版本信息
            promise.resolve("6.8.0")
        } catch (e: Exception) {
            promise.reject("get_version_failed", "Failed to get API version: ${e.message}", e)
        }
    }

    @ReactMethod
    fun openWXApp(promise: Promise) {
        try {
            // Returns `false` without throwing when no API has been created.
            val result = api?.openWXApp() ?: false
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("open_failed", "Failed to open WeChat: ${e.message}", e)
        }
    }

    @ReactMethod
    fun sendText(text: String, scene: Int, promise: Promise) {
        try {
            val textObj = WXTextObject()
            textObj.text = text

            val msg = WXMediaMessage()
            msg.mediaObject = textObj
            // Repeats the text as the description, so the same string is sent in both the text
            // object and the message.
            msg.description = text

            val req = SendMessageToWX.Req()
            // Gives a tag such as "text" followed by the current epoch milliseconds, which lets
            // this request be matched with its response.
            req.transaction = buildTransaction("text")
            req.message = msg
            req.scene = scene

            val result = api?.sendReq(req) ?: false
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("send_text_failed", "Failed to send text: ${e.message}", e)
        }
    }

    @ReactMethod
    fun sendAuthRequest(scope: String, state: String, promise: Promise) {
        try {
            // 检查是否已有登录请求在进行中
            if (authPromise != null) {
                // Only one login can be pending because the promise is kept in a single companion
                // field; a second call is refused rather than overwriting the first promise.
                promise.reject("auth_in_progress", "已有登录请求正在进行中", null)
                return
            }

            val req = SendAuth.Req()
            // An empty scope falls back to `snsapi_userinfo`; `state` is passed through untouched
            // and comes back in the response.
            req.scope = if (scope.isNotEmpty()) scope else "snsapi_userinfo"
            req.state = state
            
            // When `api` is null this is `false`, so the promise is rejected with `send_failed`
            // and nothing is stored.
            val result = api?.sendReq(req) ?: false
            
            if (result) {
                // 存储 promise 以便在回调时使用
                authPromise = promise
                
                // 设置超时处理（30秒）
                authTimeoutHandler = Handler(Looper.getMainLooper())
                authTimeoutRunnable = Runnable {
                    handleAuthTimeout()
                }
                // Posts `handleAuthTimeout` to the main looper after 30000 ms. If no auth response
                // arrives first, the stored promise is rejected with `timeout`.
                authTimeoutHandler?.postDelayed(authTimeoutRunnable!!, 30000)
                
                Log.d(TAG, "微信登录请求发送成功，等待用户操作...")
            } else {
                promise.reject("send_failed", "发送微信登录请求失败", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送微信登录请求失败", e)
            promise.reject("auth_failed", "Failed to send auth request: ${e.message}", e)
        }
    }

    @ReactMethod
    fun shareMiniProgram(options: ReadableMap, promise: Promise) {
        try {
            Log.d(TAG, "发起微信小程序分享 options: $options")
            val miniProgramObj = WXMiniProgramObject()
            // A missing string falls back to an empty value. `withShareTicket`, `miniProgramType`
            // and `scene` have no fallback, so any exception raised while reading them ends in the
            // `share_miniprogram_failed` rejection.
            miniProgramObj.webpageUrl = options.getString("webpageUrl") ?: "" // 兼容低版本的网页链接
            miniProgramObj.userName = options.getString("userName") ?: "" // 小程序原始ID
            miniProgramObj.path = options.getString("path") ?: "" // 小程序页面路径
            miniProgramObj.withShareTicket = options.getBoolean("withShareTicket") // 是否使用带 shareTicket 的分享
            miniProgramObj.miniprogramType = options.getInt("miniProgramType") // 小程序版本类型
            Log.d(TAG, "发起微信小程序分享 miniProgramObj: $miniProgramObj")
            
            val msg = WXMediaMessage(miniProgramObj)
            msg.title = options.getString("title") ?: ""
            msg.description = options.getString("description") ?: ""

            Log.d(TAG, "发起微信小程序分享 msg: $msg")

            val thumbImage = options.getString("thumbImage")
            Log.d(TAG, "发起微信小程序分享 thumbImage: $thumbImage")
            // The thumbnail is optional. When the download or decode fails, `loadImageFromUrl`
            // returns null and the share is sent without `thumbData` instead of failing.
            if (thumbImage != null && thumbImage.isNotEmpty()) {
                val bitmap = loadImageFromUrl(thumbImage)
                if (bitmap != null) {
                    Log.d(TAG, "发起微信小程序分享 msg: $msg")
                    msg.thumbData = compressBitmap(bitmap)
                }
            }
            
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("miniProgram")
            req.message = msg
            // The caller supplies the scene as a raw integer and it is passed to the SDK without
            // any check.
            req.scene = options.getInt("scene")

            Log.d(TAG, "发起微信小程序分享 scene: ${options.getInt("scene")}")
            
            val result = api?.sendReq(req) ?: false
            Log.d(TAG, "发起微信小程序分享 result: $result")

            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("share_miniprogram_failed", "Failed to share mini program: ${e.message}", e)
        }
    }

    @ReactMethod
    fun shareLink(options: ReadableMap, promise: Promise) {
        try {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = options.getString("url") ?: ""
            
            val msg = WXMediaMessage(webpage)
            msg.title = options.getString("title") ?: ""
            msg.description = options.getString("description") ?: ""

            val thumbImage = options.getString("thumbImage")
            if (thumbImage != null && thumbImage.isNotEmpty()) {
                val bitmap = loadImageFromUrl(thumbImage)
                if (bitmap != null) {
                    msg.thumbData = compressBitmap(bitmap)
                }
            }
            
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("webpage")
            req.message = msg
            req.scene = options.getInt("scene")
            
            val result = api?.sendReq(req) ?: false
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("share_link_failed", "Failed to share link: ${e.message}", e)
        }
    }

    @ReactMethod
    fun shareVideo(options: ReadableMap, promise: Promise) {
        try {

            Log.d(TAG,"开始发起微信视频分享 参数: $options")

            val videoUrl = options.getString("url") ?: ""

            // Unlike the link and mini program shares, the video share always tries to load a
            // thumbnail. A missing or unreadable image makes `loadImageFromUrl` return null, and
            // the share goes out without a thumbnail.
            val bitmap = loadImageFromUrl(options.getString("thumbImage") ?: "")
            val videoObj = WXVideoObject()
            videoObj.videoUrl = videoUrl

            val msg = WXMediaMessage(videoObj)
            msg.title = options.getString("title") ?: ""
            msg.description = options.getString("description") ?: ""

            Log.d(TAG,"开始发起微信视频分享 bitmap参数: $bitmap")
            
            if (null != bitmap) {
                msg.thumbData = compressBitmap(bitmap)
            }

            Log.d(TAG,"开始发起微信视频分享 msg.thumbData: ${msg.thumbData}")
            
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("video")

            Log.d(TAG,"开始发起微信视频分享 msg.req.transaction: ${req.transaction}")

            req.message = msg
            
            Log.d(TAG,"开始发起微信视频分享 req.msg: ${req.message}")

            Log.d(TAG,"开始发起微信视频分享 scene: ${options.getInt("scene")}")
            
            req.scene = options.getInt("scene")
            
            Log.d(TAG,"即将发起微信视频分享")
            
            val result = api?.sendReq(req) ?: false
            Log.d(TAG,"发起微信视频分享 result: $result")
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("share_image_failed", "Failed to share image: ${e.message}", e)
        }
    }

    @ReactMethod
    fun shareImage(options: ReadableMap, promise: Promise) {
        try {

            Log.d(TAG,"开始发起微信图片分享 参数: $options")

            val imageUrl = options.getString("imageUrl") ?: ""

            val fileuri = options.getString("fileuri") ?: ""
            val imageObj = WXImageObject()

            // A non-empty `fileuri` wins, and the image is passed by path. Otherwise the image is
            // downloaded or read from assets and sent as JPEG bytes. If that load fails, the image
            // object carries neither a path nor data.
            if (fileuri.length > 0) {
                imageObj.imagePath = fileuri
            } else {
                val bitmap = loadImageFromUrl(imageUrl)
                if (bitmap != null) {
                    imageObj.imageData = compressBitmap(bitmap)
                }
            }

            val msg = WXMediaMessage(imageObj)
            msg.title = options.getString("title") ?: ""
            msg.description = options.getString("description") ?: ""
            
            val req = SendMessageToWX.Req()
            req.transaction = buildTransaction("img")
            req.message = msg
            req.scene = options.getInt("scene")
            
            val result = api?.sendReq(req) ?: false
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("share_image_failed", "Failed to share image: ${e.message}", e)
        }
    }

    @ReactMethod
    fun pay(paymentData: ReadableMap, promise: Promise) {
        try {
            Log.d(TAG, "开始发起微信支付")
            Log.d(TAG, "支付数据: $paymentData")
            
            val payReq = PayReq()
            // The app ID is taken from the payment data if present, then from the ID stored by
            // `registerApp`, and an empty string is used only when neither exists. All the other
            // fields fall back to empty strings.
            payReq.appId = paymentData.getString("appId") ?: appId ?: ""
            payReq.partnerId = paymentData.getString("partnerId") ?: ""
            payReq.prepayId = paymentData.getString("prepayId") ?: ""
            payReq.packageValue = paymentData.getString("package") ?: ""
            payReq.nonceStr = paymentData.getString("nonceStr") ?: ""
            payReq.timeStamp = paymentData.getString("timeStamp") ?: ""
            payReq.sign = paymentData.getString("sign") ?: ""
            
            Log.d(TAG, "支付请求参数 - AppID: ${payReq.appId}, PartnerID: ${payReq.partnerId}, PrepayID: ${payReq.prepayId}")
            
            val result = api?.sendReq(payReq) ?: false
            Log.d(TAG, "微信支付请求发送结果: $result")
            
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "微信支付发起失败", e)
            promise.reject("payment_failed", "Failed to initiate WeChat payment: ${e.message}", e)
        }
    }

    // 处理从微信回调过来的 Intent
    fun handleIntent(intent: Intent?) {
        Log.d(TAG, "处理微信回调Intent: $intent")
        Log.d(TAG, "Intent Action: ${intent?.action}")
        Log.d(TAG, "Intent Data: ${intent?.data}")
        Log.d(TAG, "Intent Extras: ${intent?.extras}")
        Log.d(TAG, "API实例: $api")
        
        try {
            if (api != null) {
                Log.d(TAG, "开始调用api.handleIntent")
                // Passes this module as the event handler, so the SDK dispatches the parsed Intent
                // to `onReq` or `onResp`. When no API exists the Intent is only logged and the
                // callback is lost.
                api?.handleIntent(intent, this)
                Log.d(TAG, "微信回调Intent处理完成")
            } else {
                Log.e(TAG, "API实例为空，无法处理回调")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调Intent失败", e)
            e.printStackTrace()
        }
    }

    override fun onReq(baseReq: BaseReq?) {
        Log.d(TAG, "收到微信请求回调")
        Log.d(TAG, "请求类型: ${baseReq?.type}")
        
        // 处理微信请求回调
        val params = Arguments.createMap()
        // A null request is reported to JavaScript with type 0.
        params.putInt("type", baseReq?.type ?: 0)
        sendEvent("WeChat_Req", params)
        
        Log.d(TAG, "微信请求事件已发送")
    }

    override fun onResp(baseResp: BaseResp?) {
        Log.d(TAG, "收到微信响应回调")
        Log.d(TAG, "响应类型: ${baseResp?.type}")
        Log.d(TAG, "错误码: ${baseResp?.errCode}")
        Log.d(TAG, "错误信息: ${baseResp?.errStr}")
        
        val params = Arguments.createMap()
        // A null response gives `errCode` -1, `errStr` "" and `type` 0, and the `when` below then
        // takes the unknown-type branch.
        params.putInt("errCode", baseResp?.errCode ?: -1)
        params.putString("errStr", baseResp?.errStr ?: "")
        params.putInt("type", baseResp?.type ?: 0)

        // Each response type adds its own extra fields to the same map, so JavaScript receives the
        // common fields plus `code`/`state`/`lang`/`country` for login or `returnKey` for payment.
        when (baseResp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                Log.d(TAG, "处理微信授权响应")
                // If the cast fails, the login fields are written as empty strings and the pending
                // promise is left for the timeout to settle.
                val authResp = baseResp as? SendAuth.Resp
                params.putString("code", authResp?.code ?: "")
                params.putString("state", authResp?.state ?: "")
                params.putString("lang", authResp?.lang ?: "")
                params.putString("country", authResp?.country ?: "")
                Log.d(TAG, "授权码: ${authResp?.code}")
                
                // 处理微信授权回调
                if (authResp != null) {
                    // Settles the pending login promise. The `WeChat_Resp` event below is still
                    // emitted, so JavaScript gets both the promise result and the event for the
                    // same login.
                    handleWeChatAuthResponse(authResp)
                }
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                Log.d(TAG, "处理微信支付响应")
                val payResp = baseResp as? PayResp
                params.putString("returnKey", payResp?.returnKey ?: "")
                Log.d(TAG, "支付返回Key: ${payResp?.returnKey}")
            }
            else -> {
                Log.d(TAG, "未知的微信响应类型: ${baseResp?.type}")
            }
        }

        Log.d(TAG, "发送微信响应事件，参数: $params")
        // Emitted for every response type, including unknown ones.
        sendEvent("WeChat_Resp", params)
        Log.d(TAG, "微信响应事件已发送")
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            Log.d(TAG, "准备发送事件: $eventName")
            Log.d(TAG, "事件参数: $params")
            // Sends to the device event emitter; JavaScript subscribes by the event name. Any
            // failure here is logged and swallowed, so the SDK callback never throws.
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
            Log.d(TAG, "事件 $eventName 发送成功")
        } catch (e: Exception) {
            Log.e(TAG, "发送事件 $eventName 失败", e)
        }
    }

    private fun buildTransaction(type: String): String {
        // Two calls in the same millisecond with the same type give the same string.
        return "$type${System.currentTimeMillis()}"
    }

    private fun loadImageFromUrl(url: String): Bitmap? {
        return try {
            // A scheme check: any string starting with "http" (which includes "https") is fetched
            // over the network. Everything else is opened as a path inside the app's assets. Any
            // exception, and a stream that does not decode, gives null.
            if (url.startsWith("http")) {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } else {
                // Load from assets
                reactApplicationContext.assets.open(url).use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun compressBitmap(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // Lowers JPEG quality in steps until the bytes fit in 32 KB. Starting at 85, it tries 75,
        // 65, 55, 45, 35, 25, 15 and finally 5, because the loop stops only when quality is no
        // longer above 10. At most nine encodings are made, and the final bytes can still exceed
        // 32 KB.
        val maxSize = 32 * 1024 // 最大 32KB
        var quality = 85
        
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        
        // 如果文件太大，逐步降低质量
        while (output.toByteArray().size > maxSize && quality > 10) {
            // The stream is cleared before each retry so the new encoding replaces the previous
            // one instead of being appended to it.
            output.reset()
            quality -= 10
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        
        return output.toByteArray()
    }

    companion object {
        const val MODULE_NAME = "RNWechatSDK"
        private const val TAG = "RNWechatSDKModule"

        /**
         * A weak reference, so this static field does not keep the application object reachable.
         * `get()` returns null once it has been collected or if it was never set.
         */
        private var currentApplicationRef: WeakReference<ReactApplication>? = null

        fun getCurrentApplication(): ReactApplication? {
            return currentApplicationRef?.get()
        }

        /**
         * Passing null clears the stored reference.
         */
        internal fun setCurrentApplication(application: ReactApplication?) {
            currentApplicationRef = application?.let { WeakReference(it) }
        }

        // 微信授权回调管理
        private var authPromise: Promise? = null
        /**
         * The handler and runnable are kept together so that a response arriving in time can
         * remove exactly the callback that was posted.
         */
        private var authTimeoutHandler: Handler? = null
        private var authTimeoutRunnable: Runnable? = null

        // 微信授权回调处理
        fun handleWeChatAuthResponse(authResp: SendAuth.Resp) {
            // Cancels the pending timeout first, so the timeout can never reject a promise that
            // this method has already settled.
            Log.d(TAG, "处理微信登录回调 - errCode: ${authResp.errCode}, code: ${authResp.code}")
            
            // 取消超时处理
            authTimeoutRunnable?.let { runnable ->
                authTimeoutHandler?.removeCallbacks(runnable)
            }
            authTimeoutHandler = null
            authTimeoutRunnable = null
            
            // When no login is pending, for example after a timeout has already rejected it, the
            // response is ignored here.
            authPromise?.let { promise ->
                when (authResp.errCode) {
                    // Only `ERR_OK` resolves, returning the authorization code and echoing
                    // `state`. Every other code rejects, with a specific error code for known
                    // values and `auth_failed` for the rest.
                    BaseResp.ErrCode.ERR_OK -> {
                        val result = Arguments.createMap()
                        result.putString("code", authResp.code ?: "")
                        result.putString("state", authResp.state ?: "")
                        result.putString("lang", authResp.lang ?: "")
                        result.putString("country", authResp.country ?: "")
                        promise.resolve(result)
                        Log.d(TAG, "微信登录成功，返回授权码: ${authResp.code}")
                    }
                    BaseResp.ErrCode.ERR_COMM -> {
                        promise.reject("auth_failed", "微信登录失败，错误码：${authResp.errCode}", null)
                        Log.d(TAG, "微信登录失败，错误码：${authResp.errCode}")
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        promise.reject("auth_deny", "用户拒绝授权", null)
                        Log.d(TAG, "用户拒绝微信授权")
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        promise.reject("user_cancel", "用户取消登录", null)
                        Log.d(TAG, "用户取消微信登录")
                    }
                    BaseResp.ErrCode.ERR_SENT_FAILED -> {
                        promise.reject("send_failed", "微信登录请求被拒绝", null)
                        Log.d(TAG, "微信登录请求被拒绝")
                    }
                    BaseResp.ErrCode.ERR_UNSUPPORT -> {
                        promise.reject("unsupported", "微信版本不支持该功能", null)
                        Log.d(TAG, "微信版本不支持登录功能")
                    }
                    else -> {
                        promise.reject("auth_failed", "微信登录失败，错误码：${authResp.errCode}", null)
                        Log.d(TAG, "微信登录失败，未知错误码：${authResp.errCode}")
                    }
                }
                // Cleared after settling, so `sendAuthRequest` accepts a new login.
                authPromise = null
            }
        }

        // 微信授权回调超时处理
        fun handleAuthTimeout() {
            // Runs on the main looper once the 30-second delay has passed. It rejects the pending
            // promise if one is still waiting and clears all login state, so a later response
            // finds no promise to settle.
            Log.d(TAG, "微信登录超时")
            authPromise?.let { promise ->
                promise.reject("timeout", "微信登录超时", null)
                authPromise = null
            }
            authTimeoutHandler = null
            authTimeoutRunnable = null
        }
    }
}
