/*
 * A React Native bridge module that lets JavaScript set up the Douyin open SDK, share one local
 * video to Douyin and ask whether Douyin is installed. initDouyin configures DouYinOpenApiFactory,
 * and shareDouyin and isDouyinInstalled then build API objects from that factory. Every method
 * needs the current Activity and handles a missing one early. initDouyin rejects its promise on
 * failure. shareDouyin and isDouyinInstalled resolve even on errors, giving a message-and-state
 * array or a boolean.
 */
package com.garlanex.common

import android.util.Log

import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerManager
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DouyinSDKModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * These numeric share states are pushed as the second element of the array that shareDouyin
     * resolves.
     */
    companion object {
        private const val TAG = "DouyinSDKModule"
        private const val SHARE_STATE_SUCCESS = 0
        private const val SHARE_STATE_FAILED = 1
        private const val SHARE_STATE_CANCELLED = 2
        private const val SHARE_STATE_UNKNOWN = 3
    }

    /**
     * React Native's module registry exposes the module to JavaScript under this string.
     */
    override fun getName(): String {
        return "DouyinSDKModule"
    }

    @ReactMethod
    fun initDouyin(appId: String, promise: Promise) {
        try {
            Log.d(TAG, "开始初始化抖音SDK，AppID: $appId")

            if (appId.isEmpty()) {
                promise.reject("INVALID_APP_ID", "AppID不能为空")
                return
            }

            // currentActivity is null when no Activity is in the foreground, so the SDK config
            // cannot be given a context.
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("ACTIVITY_NULL", "当前Activity为空")
                return
            }

            // 初始化抖音开放平台SDK
            DouYinOpenApiFactory.initConfig(
                DouYinOpenSDKConfig.Builder()
                    .context(activity)
                    .clientKey(appId)
                    .networkService(OpenNetworkOkHttpServiceImpl())
                    .imageService(PicassoOpenImageServiceImpl())
                    .autoStartTracker(false)
                    .build()
            )
            // The config turns off the automatic tracker start, so the tracker is started here,
            // after initConfig has run.
            OpenTrackerManager.start()

            Log.d(TAG, "抖音SDK初始化成功")
            promise.resolve(true)

        } catch (e: Exception) {
            Log.e(TAG, "初始化抖音SDK失败", e)
            promise.reject("INIT_FAILED", "初始化抖音SDK失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun shareDouyin(localIdentifier: String, promise: Promise) {
        try {
            Log.d(TAG, "开始分享到抖音，视频路径: $localIdentifier")

            if (localIdentifier.isEmpty()) {
                val result = Arguments.createArray()
                result.pushString("视频路径不能为空")
                result.pushInt(SHARE_STATE_FAILED)
                promise.resolve(result)
                return
            }

            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                val result = Arguments.createArray()
                result.pushString("当前Activity为空")
                result.pushInt(SHARE_STATE_FAILED)
                promise.resolve(result)
                return
            }

            // 创建分享请求
            val request = Share.Request().apply {
                // The single path string becomes a one-element list in a VideoObject, nested
                // inside the request's MediaContent.
                mMediaContent = MediaContent().apply {
                    mMediaObject = VideoObject().apply {
                        mVideoPaths = arrayListOf(localIdentifier)
                    }
                }
                shareToType = 1
            }

            // 发送分享请求
            val success = DouYinOpenApiFactory.create(activity).share(request)

            Log.d(TAG, "分享请求已发送，结果: $success")

            // 返回结果数组
            val result = Arguments.createArray()
            // The result comes only from the boolean returned by share(). The promise settles
            // right away and does not wait for any later reply from Douyin.
            if (success) {
                result.pushString("分享成功")
                result.pushInt(SHARE_STATE_SUCCESS)
            } else {
                result.pushString("分享失败")
                result.pushInt(SHARE_STATE_FAILED)
            }

            promise.resolve(result)

        } catch (e: Exception) {
            // Thrown exceptions are turned into a resolved failure array that carries the
            // exception message, not a rejection.
            Log.e(TAG, "分享到抖音失败", e)
            val result = Arguments.createArray()
            result.pushString("分享异常: ${e.message}")
            result.pushInt(SHARE_STATE_FAILED)
            promise.resolve(result)
        }
    }

    @ReactMethod
    fun isDouyinInstalled(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.resolve(false)
                return
            }

            // A fresh API object is created from the factory on every check.
            val isInstalled = DouYinOpenApiFactory.create(activity).isAppInstalled
            Log.d(TAG, "抖音安装状态: $isInstalled")
            promise.resolve(isInstalled)

        } catch (e: Exception) {
            Log.e(TAG, "检查抖音安装状态失败", e)
            promise.resolve(false)
        }
    }
}
