package im.maka.huiyao

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.garlanex.common.QQSDKModule

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "huiyao"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * Handle Activity lifecycle to prevent state corruption on cold start
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // 🔧 冷启动时清理可能损坏的savedInstanceState
    val cleanedState = if (isAppColdStart()) {
      // Here a cold start means there is no live React context. The saved state is then dropped,
      // so super.onCreate starts as a fresh launch.
      Log.d(TAG, "检测到冷启动，清理savedInstanceState防止状态恢复失败")
      null  // ✅ 冷启动时不恢复状态
    } else {
      savedInstanceState ?: null  // 热启动时正常恢复
    }
    
    // This must be the state chosen above; passing savedInstanceState directly would restore it on
    // a cold start as well.
    super.onCreate(cleanedState)
    
    // 强制竖屏
    requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    
    // isAppColdStart is evaluated again after super.onCreate, so this log shows the state at this
    // moment, which may differ from the choice above.
    Log.d(TAG, "onCreate 被调用，冷启动状态: ${isAppColdStart()}")
    Log.d(TAG, "Intent: $intent")
    
    // 处理前台时的微信支付结果
    handleWeChatPaymentResult(intent)
  }
  
  /**
   * 检测是否为冷启动（App完全退出后重新启动）
   */
  private fun isAppColdStart(): Boolean {
    try {
      // 检查是否有已存在的React实例
      val app = application
      // A non-React application falls through and is treated as a cold start.
      if (app is ReactApplication) {
        // It counts as cold when the app's ReactHost has no current React context yet.
        // 如果没有当前的ReactContext，说明是冷启动
        return app.reactHost?.currentReactContext == null
      }
      // 默认认为是冷启动
      return true
    } catch (e: Exception) {
      Log.w(TAG, "检测冷启动状态失败，默认为冷启动: ${e.message}")
      return true
    }
  }

  /**
   * Hands activity results on to the QQ sign-in, whose login answers through them
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    QQSDKModule.handleActivityResult(requestCode, resultCode, data)
  }

  /**
   * Handle new intent when app is already running
   */
  override fun onNewIntent(intent: Intent?) {
    // setIntent below makes later reads of intent return this one instead of the launch intent.
    super.onNewIntent(intent)
    
    // 更新Activity的Intent
    setIntent(intent)
    
    Log.d(TAG, "onNewIntent 被调用")
    Log.d(TAG, "新的Intent: $intent")
    
    // 处理前台时的微信支付结果
    handleWeChatPaymentResult(intent)
  }
  
  /**
   * 处理微信支付结果（用于前台场景）
   */
  private fun handleWeChatPaymentResult(intent: Intent?) {
    if (intent == null) return
    
    Log.d(TAG, "检查微信支付结果")
    
    // 检查是否有微信支付成功标识
    if (intent.getBooleanExtra("wechat_payment_result", false)) {
      // A missing timestamp reads as 0. Success is only logged here and is not forwarded.
      val timestamp = intent.getLongExtra("payment_timestamp", 0)
      Log.d(TAG, "收到微信支付成功结果，时间戳: $timestamp")
      
      // 这里只记录日志
      return
    }
    
    // 检查是否有错误信息
    if (intent.hasExtra("wechat_payment_error")) {
      // The key is checked with hasExtra, so a present but null value still logs the unknown-error
      // text.
      val error = intent.getStringExtra("wechat_payment_error")
      Log.e(TAG, "微信支付处理失败: ${error ?: "未知错误"}")
      return
    }
    
    Log.d(TAG, "没有微信支付结果，正常启动")
  }
  
  companion object {
    private const val TAG = "MainActivity"
  }
}
