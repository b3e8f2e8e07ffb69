/*
 * Receives the WeChat payment callback intent, passes it to the shared
 * WeChatPaymentCallbackManager singleton and then sends the user back to
 * im.maka.huiyao.MainActivity. When the manager cannot handle the intent at once, the activity
 * registers a callback with the manager's wait method and retries once when that callback fires.
 * On success it relaunches the main activity with a result flag and finishes 500 ms later. On any
 * failure it relaunches the main activity with an error message and finishes at once. Each
 * destruction resets the manager, so these steps all act on one shared state.
 */
package im.maka.sgb.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garlanex.common.WeChatPaymentCallbackManager

/**
 * 微信支付回调处理 Activity
 * 
 * 功能：
 * 1. 将微信支付回调交给WeChatPaymentCallbackManager处理
 * 2. 返回到huiyao.MainActivity并传递支付结果或错误信息
 */
class WXPayEntryActivity : Activity() {
    
    companion object {
        private const val TAG = "WXPayEntryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate 被调用")
        Log.d(TAG, "Intent: ${intent}")
        Log.d(TAG, "Intent Action: ${intent?.action}")
        Log.d(TAG, "Intent Data: ${intent?.data}")
        Log.d(TAG, "Intent Extras: ${intent?.extras}")
        
        // 处理微信支付回调
        handleWeChatCallback()
    }

    /**
     * 处理微信支付回调
     */
    private fun handleWeChatCallback() {
        try {
            Log.d(TAG, "开始处理微信回调")
            
            if (intent == null) {
                Log.e(TAG, "Intent为空，无法处理回调")
                finishWithError("Intent为空")
                return
            }
            
            // 处理微信支付结果
            val callbackManager = WeChatPaymentCallbackManager.getInstance()
            // A false result is not treated as an error here, only as a sign that the React Native
            // side is not ready yet.
            if (callbackManager.handleWeChatPaymentCallback(intent)) {
                Log.d(TAG, "回调处理成功，准备返回主Activity")
                // 返回到主Activity
                returnToMainActivity()
            } else {
                Log.d(TAG, "立即处理失败，等待React Native环境初始化")
                // 立即处理失败，等待React Native环境初始化
                waitForReactNativeEnvironment()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调时发生异常", e)
            e.printStackTrace()
            finishWithError("处理回调异常: ${e.message}")
        }
    }
    
    /**
     * 等待React Native环境初始化后再处理回调
     */
    private fun waitForReactNativeEnvironment() {
        Log.d(TAG, "开始等待React Native环境初始化")
        
        val callbackManager = WeChatPaymentCallbackManager.getInstance()
        callbackManager.waitForReactNativeEnvironment {
            // React Native环境已就绪，重新处理回调
            try {
                Log.d(TAG, "React Native环境已就绪，重新处理回调")
                // intent is the activity's getIntent() read when the callback runs, so an intent
                // set by onNewIntent in the meantime is the one handled.
                if (callbackManager.handleWeChatPaymentCallback(intent)) {
                    Log.d(TAG, "回调处理成功，准备返回主Activity")
                    returnToMainActivity()
                } else {
                    Log.e(TAG, "React Native环境就绪后仍然无法处理回调")
                    finishWithError("无法处理微信回调")
                }
            } catch (e: Exception) {
                Log.e(TAG, "重新处理回调时发生异常", e)
                finishWithError("重新处理回调异常: ${e.message}")
            }
        }
    }

    /**
     * handleWeChatCallback reads the intent property rather than taking a parameter, so setIntent
     * must run before it for the new callback to be processed.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 更新Activity的Intent
        setIntent(intent)
        Log.d(TAG, "onNewIntent 被调用")
        Log.d(TAG, "新的Intent: ${intent}")
        
        // 处理新的微信回调
        handleWeChatCallback()
    }
    
    /**
     * 返回到主Activity
     */
    private fun returnToMainActivity() {
        Log.d(TAG, "开始执行返回到主Activity的逻辑")
        
        try {
            // 创建Intent来启动主Activity
            val mainIntent = Intent().apply {
                setClassName(packageName, "im.maka.huiyao.MainActivity")
                // CLEAR_TOP together with SINGLE_TOP lets an existing main activity instance in
                // its task receive these extras through onNewIntent instead of being recreated,
                // and NEW_TASK allows the launch from this separate activity.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                // 重新启动主Activity
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 添加标识，表示这是从支付回调返回的
                putExtra("wechat_payment_result", true)
                putExtra("payment_timestamp", System.currentTimeMillis())
            }
            
            Log.d(TAG, "启动主Activity: $mainIntent")
            startActivity(mainIntent)
            
            // 延迟关闭当前Activity
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                Log.d(TAG, "关闭当前Activity")
                finish()
            }, 500) // 延迟500ms关闭
            
        } catch (e: Exception) {
            Log.e(TAG, "返回到主Activity失败", e)
            e.printStackTrace()
            finishWithError("返回主Activity失败: ${e.message}")
        }
    }
    
    /**
     * 处理错误并关闭Activity
     */
    private fun finishWithError(errorMessage: String) {
        Log.e(TAG, "处理失败: $errorMessage")
        
        // 尝试返回主Activity并传递错误信息
        try {
            val intent = Intent().apply {
                setClassName(packageName, "im.maka.huiyao.MainActivity")
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                putExtra("wechat_payment_error", errorMessage)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "启动主Activity失败", e)
        }
        
        // Runs even if startActivity threw, so the error path always closes the activity.
        finish()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The reset runs on every destruction, whether it follows finishWithError or the delayed
        // finish in returnToMainActivity.
        Log.d(TAG, "WXPayEntryActivity 被销毁")
        // 重置回调管理器
        WeChatPaymentCallbackManager.getInstance().reset()
    }
}
