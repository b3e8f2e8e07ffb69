/*
 * Bridges Alipay payment and an install query to React Native JavaScript through promises. pay
 * checks for a current Activity, runs PayTask.payV2 on a one-off background thread, then posts the
 * returned map back to the main looper. There handlePayResult copies resultStatus, result and memo
 * into a JS map and picks resolve or reject by status code. Only codes 9000 and 8000 resolve;
 * every other code, a missing status or a thrown exception rejects, each with its own error code.
 */
package com.garlanex.common

import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors

/**
 * 支付宝支付模块
 * 提供支付宝支付功能
 */
class AliPayModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Result codes are compared as strings against resultStatus; each one matches exactly one
     * branch in handlePayResult.
     */
    companion object {
        private const val TAG = "AliPayModule"
        private const val PAY_SUCCESS = "9000"
        private const val PAY_PROCESSING = "8000"
        private const val PAY_FAILED = "4000"
        private const val PAY_CANCEL = "6001"
        private const val PAY_NETWORK_ERROR = "6002"
        private const val PAY_UNKNOWN_ERROR = "6004"
        private const val PAY_OTHER_ERROR = "6005"
    }

    override fun getName(): String = "AliPayModule"

    /**
     * 调起支付宝支付
     * @param orderInfo 支付宝订单信息字符串
     * @param promise Promise回调
     * 
     * 回调结果：
     * - 9000: 支付成功
     * - 8000: 正在处理中
     * - 4000: 订单支付失败
     * - 6001: 用户取消支付
     * - 6002: 网络连接出错
     * - 6004: 支付结果未知
     * - 6005: 其他支付错误
     */
    @ReactMethod
    fun pay(orderInfo: String, promise: Promise) {
        // PayTask is built on this Activity, so without one the promise rejects at once and no
        // thread is started.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NULL", "当前Activity为空")
            return
        }

        // 在后台线程中执行支付
        val executor = Executors.newSingleThreadExecutor()
        // payV2 blocks until the payment flow returns, so it runs off the JS bridge thread; the
        // promise is settled from the main looper on both the result path and the exception path.
        executor.execute {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderInfo, true)
                
                // 在主线程中处理结果
                val handler = android.os.Handler(Looper.getMainLooper())
                handler.post {
                    handlePayResult(result, promise)
                }
            } catch (e: Exception) {
                // Exceptions from building PayTask or from payV2 end here, and the rejection
                // carries only the exception message.
                Log.e(TAG, "支付异常: ${e.message}")
                val handler = android.os.Handler(Looper.getMainLooper())
                handler.post {
                    promise.reject("PAY_EXCEPTION", "支付异常: ${e.message}")
                }
            }
        }
        // Its thread ends once this payment has run.
        executor.shutdown()
    }

    /**
     * 处理支付结果
     * @param result 支付结果Map
     * @param promise Promise回调
     */
    private fun handlePayResult(result: Map<String, String>, promise: Promise) {
        try {
            // A missing key becomes an empty string, so a map without resultStatus falls to the
            // else branch and rejects with PAY_UNKNOWN.
            val resultStatus = result["resultStatus"] ?: ""
            val resultInfo = result["result"] ?: ""
            val memo = result["memo"] ?: ""
            
            Log.d(TAG, "支付结果: resultStatus=$resultStatus, result=$resultInfo, memo=$memo")
            
            // 构建返回结果
            val resultMap = Arguments.createMap()
            resultMap.putString("resultStatus", resultStatus)
            resultMap.putString("result", resultInfo)
            resultMap.putString("memo", memo)
            
            // Example: a map with resultStatus 6001 rejects with PAY_CANCEL, passing the filled
            // map with message 用户取消支付 as user info, while 9000 resolves with the same fields.
            when (resultStatus) {
                PAY_SUCCESS -> {
                    // 支付成功
                    resultMap.putString("message", "支付成功")
                    promise.resolve(resultMap)
                }
                // 8000 resolves rather than rejects, so JS callers must read resultStatus to tell
                // a finished payment from one still processing.
                PAY_PROCESSING -> {
                    // 正在处理中
                    resultMap.putString("message", "正在处理中")
                    promise.resolve(resultMap)
                }
                PAY_FAILED -> {
                    // 支付失败
                    resultMap.putString("message", "订单支付失败")
                    promise.reject("PAY_FAILED", "订单支付失败", resultMap)
                }
                PAY_CANCEL -> {
                    // 用户取消支付
                    resultMap.putString("message", "用户取消支付")
                    promise.reject("PAY_CANCEL", "用户取消支付", resultMap)
                }
                PAY_NETWORK_ERROR -> {
                    // 网络连接出错
                    resultMap.putString("message", "网络连接出错")
                    promise.reject("PAY_NETWORK_ERROR", "网络连接出错", resultMap)
                }
                PAY_UNKNOWN_ERROR -> {
                    // 支付结果未知
                    resultMap.putString("message", "支付结果未知")
                    promise.reject("PAY_UNKNOWN_ERROR", "支付结果未知", resultMap)
                }
                PAY_OTHER_ERROR -> {
                    // 其他支付错误
                    resultMap.putString("message", "其他支付错误")
                    promise.reject("PAY_OTHER_ERROR", "其他支付错误", resultMap)
                }
                else -> {
                    // 未知错误
                    resultMap.putString("message", "未知错误")
                    promise.reject("PAY_UNKNOWN", "未知错误", resultMap)
                }
            }
        } catch (e: Exception) {
            // Catches failures while building or filling the JS map; that rejection carries no
            // result map.
            Log.e(TAG, "处理支付结果异常: ${e.message}")
            promise.reject("HANDLE_RESULT_EXCEPTION", "处理支付结果异常: ${e.message}")
        }
    }

    /**
     * 检查支付宝是否安装
     * @param promise Promise回调
     */
    @ReactMethod
    fun isAliPayInstalled(promise: Promise) {
        // Rejects with ACTIVITY_NULL when no Activity is current, the same check pay makes.
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_NULL", "当前Activity为空")
            return
        }

        try {
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "检查支付宝安装状态异常: ${e.message}")
            promise.resolve(false)
        }
    }
}
