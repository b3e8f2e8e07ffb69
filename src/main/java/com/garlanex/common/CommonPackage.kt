package com.garlanex.common

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import im.maka.huiyao.ActiveUploadModule

class CommonPackage : ReactPackage {
  /**
   * Each call builds new module instances registered under their getName values. This package and
   * CommonUtilsPackage register the same names, except QQSDKModule and
   * ActiveUploadModule.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
      AliPayModule(reactContext),                 // 支付宝支付
      CommonUtilsModule(reactContext),            // 基础工具
      DouyinSDKModule(reactContext),              // 抖音SDK
      QQSDKModule(reactContext),                  // QQ SDK
      RNWechatSDKModule(reactContext),            // 微信SDK
      AlicomCaptchaModule(reactContext),          // 阿里云验证码
      AliPhoneAuthModule(reactContext),          // 阿里云一键登录
      RNAliCloudPhoneVerifyModule(reactContext),  // 阿里云一键登录
      ActiveUploadModule(reactContext)            // 巨量广告与OAID
    )
  }

  /**
   * This package supplies native modules only, with no view managers.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
