/*
 * Registers seven native modules, each built anew on every createNativeModules call, and no view
 * managers.
 */
package com.garlanex.common

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CommonUtilsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // The modules shown take their current Activity and main looper from this reactContext.
    return listOf(
      CommonUtilsModule(reactContext),            // 基础工具
      AlicomCaptchaModule(reactContext),          // 阿里云验证码
      RNAliCloudPhoneVerifyModule(reactContext),   // 阿里云一键登录
      AliPhoneAuthModule(reactContext),          // 阿里云一键登录
      AliPayModule(reactContext),                 // 支付宝支付
      RNWechatSDKModule(reactContext),// 微信SDK
      DouyinSDKModule(reactContext)               // 抖音SDK
    )
  }

  /**
   * Returns a new empty list each time; this package supplies no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
