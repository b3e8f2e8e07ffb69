/*
 * Receives the WeChat SDK's callback intent and passes it to the RNWechatSDKModule native module
 * of the running React Native context. If no context exists yet, a main-looper handler checks
 * again every 200 ms for up to 5 seconds and passes the intent on once a context appears. onCreate
 * and onNewIntent both call finish() right after the first attempt. Any retries scheduled on the
 * main looper keep running after the activity has finished.
 */
package im.maka.sgb.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.ReactApplication
import com.garlanex.common.RNWechatSDKModule

/**
 * 微信回调处理Activity
 * 将回调交给RNWechatSDKModule处理，ReactContext未就绪时等待其就绪
 */
class WXEntryActivity : Activity() {
    
    companion object {
        private const val TAG = "WXEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "WXEntryActivity onCreate")
        
        // 处理微信回调（安全版本）
        handleWeChatCallbackSafely(intent)
        finish()
    }
    
    /**
     * 安全的微信回调处理
     * 如果ReactContext还未就绪，则等待就绪后再处理
     */
    private fun handleWeChatCallbackSafely(intent: Intent?) {
        // Any exception here is only logged, so the caller still reaches finish().
        try {
            Log.d(TAG, "开始安全处理微信回调")
            
            if (intent == null) {
                Log.w(TAG, "Intent为空，无法处理回调")
                return
            }
            
            // 尝试立即处理
            if (tryHandleCallbackImmediately(intent)) {
                Log.d(TAG, "微信回调处理成功")
            } else {
                Log.d(TAG, "ReactContext未就绪，等待初始化...")
                waitForReactContextAndHandle(intent)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调失败", e)
            e.printStackTrace()
        }
    }
    
    /**
     * 立即尝试处理回调
     * @return true 如果ReactContext已就绪并已处理，false 如果需要等待初始化
     */
    private fun tryHandleCallbackImmediately(intent: Intent): Boolean {
        return try {
            // The safe cast yields null when the application is not a ReactApplication, and the
            // null then falls through to the not-ready branch, as a missing current context does.
            val reactApplication = application as? ReactApplication
            val reactContext = reactApplication?.reactHost?.currentReactContext
            
            if (reactContext != null) {
                // ReactContext已就绪，可以安全处理回调
                Log.d(TAG, "ReactContext已就绪，处理回调")
                val weChatModule = reactContext.getNativeModule(RNWechatSDKModule::class.java)
                weChatModule?.handleIntent(intent)
                // Returns true as soon as a context exists, even if the module lookup gives null,
                // and that also stops the retry loop.
                true
            } else {
                Log.d(TAG, "ReactContext未就绪")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "立即处理回调失败", e)
            false
        }
    }
    
    /**
     * 等待ReactContext初始化完成后再处理回调
     */
    private fun waitForReactContextAndHandle(intent: Intent) {
        val handler = Handler(Looper.getMainLooper())
        val startTime = System.currentTimeMillis()
        // The first check runs after 200 ms and each retry after another 200 ms, so elapsed times
        // near 200, 400 … 4800 ms are tried (about 24 attempts) before the check near 5000 ms
        // gives up.
        val maxWaitTime = 5000L // 最多等待5秒
        
        val checkReactContext = object : Runnable {
            override fun run() {
                val elapsedTime = System.currentTimeMillis() - startTime
                
                if (elapsedTime >= maxWaitTime) {
                    Log.w(TAG, "等待ReactContext超时，放弃处理回调")
                    return
                }
                
                if (tryHandleCallbackImmediately(intent)) {
                    Log.d(TAG, "ReactContext就绪后成功处理回调")
                } else {
                    // 继续等待，200ms后再次检查
                    handler.postDelayed(this, 200L)
                }
            }
        }
        
        handler.postDelayed(checkReactContext, 200L) // 200ms后开始检查
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newly delivered intent; the handling itself uses the
        // parameter.
        setIntent(intent)
        Log.d(TAG, "WXEntryActivity onNewIntent")
        
        // 处理新的微信回调（安全版本）
        handleWeChatCallbackSafely(intent)
        finish()
    }
}
