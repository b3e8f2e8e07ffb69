/*
 * Exposes two promise-based methods to JavaScript. One starts BDConvert with launch events, play
 * sessions, OAID and logging enabled. The other loads the msaoaidsec native library and asks
 * DemoHelper for device ids. Both need a current activity and reject with NO_ACTIVITY when there
 * is none.
 */
package im.maka.huiyao

import android.util.Log
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

private const val TAG = "ActiveUploadModule"

/**
 * reactContext supplies the application context, while the current activity is read through
 * reactApplicationContext.
 */
class ActiveUploadModule(private val reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "ActiveUploadModule"
    }

    @ReactMethod
    fun initActiveBDC(promise: Promise) {
        Log.d(TAG, "开始巨量广告SDK初始化")
        val bdConvertConfig = BDConvertConfig()
        bdConvertConfig.autoSendLaunchEvent = true
        bdConvertConfig.playSessionEnable = true
        bdConvertConfig.enableOAID = true
        bdConvertConfig.enableLog = true

        val applicationContext = reactContext.applicationContext
        val currentActivity = reactApplicationContext.currentActivity
        // Init needs the current activity; when there is none, the call rejects without init.
        if (currentActivity != null) {
            Log.d(TAG, "巨量广告SDK开始初始化")
            BDConvert.init(applicationContext, bdConvertConfig, currentActivity)
        } else {
            promise.reject("NO_ACTIVITY", "Activity为空，无法初始化巨量广告SDK")
            return
        }
        Log.d(TAG, "巨量广告SDK初始化成功")
        // Resolves as soon as BDConvert.init has returned.
        promise.resolve("巨量广告SDK初始化成功")
    }

    @ReactMethod
    fun initOAID(promise: Promise) {
        System.loadLibrary("msaoaidsec")
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity != null) {
                val demoHelper = DemoHelper(object : DemoHelper.AppIdsUpdater {
                    override fun onIdsValid(ids: String?) {
                        // The promise settles only when this callback fires, and ids are passed
                        // through unchanged, even when null.
                        promise.resolve(ids)
                    }
                })
                demoHelper.getDeviceIds(activity)
            } else {
                promise.reject("NO_ACTIVITY", "Activity为空，无法获取OAID")
            }
        } catch (e: Exception) {
            Log.e(TAG, "initOAID error: ${e.message}")
            // Any exception thrown while building the helper or calling getDeviceIds rejects with
            // INIT_OAID_ERROR and its message.
            promise.reject("INIT_OAID_ERROR", e.message)
        }
    }


    override fun getConstants(): MutableMap<String, Any> {
        val constants: MutableMap<String, Any> = HashMap()
        // The module name is exported to JavaScript as a constant.
        constants["MODULE_NAME"] = "ActiveUploadModule"
        return constants
    }

}
