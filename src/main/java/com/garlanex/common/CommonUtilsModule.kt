/*
 * Exposes device, app, file and logging helpers to React Native JavaScript, plus a video download
 * that saves into the device gallery. Each promise-taking method either resolves with a bridge map
 * or scalar, or logs and rejects, mostly with code "ERROR" and the exception message. Most methods
 * work synchronously on the thread the bridge calls them on. downloadMp4ToGallery is the
 * exception: it checks a version-dependent permission, then hands off to an IO coroutine that
 * streams the URL through downloadAndSaveMp4 into saveVideoToGallery and settles the promise on
 * the main dispatcher. The module keeps no mutable state, only the two constants.
 */
package com.garlanex.common

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommonUtilsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        /**
         * JavaScript looks the module up by the string getName returns, so renaming this breaks
         * every JS caller.
         */
        private const val MODULE_NAME = "CommonUtilsModule"
        /**
         * Tag for this module's own messages; log() writes under the caller's tag instead.
         */
        private const val TAG = "CommonUtilsModule"
    }
    
    override fun getName(): String {
        return MODULE_NAME
    }
    
    /**
     * 获取设备信息
     */
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            // Build values are fixed for the device image; sdkVersion is put as an int, so JS
            // receives a number such as 34 rather than a string.
            val deviceInfo = Arguments.createMap()
            deviceInfo.putString("brand", Build.BRAND)
            deviceInfo.putString("model", Build.MODEL)
            deviceInfo.putString("osVersion", Build.VERSION.RELEASE)
            deviceInfo.putInt("sdkVersion", Build.VERSION.SDK_INT)
            deviceInfo.putString("manufacturer", Build.MANUFACTURER)
            deviceInfo.putString("product", Build.PRODUCT)
            deviceInfo.putString("device", Build.DEVICE)
            deviceInfo.putString("hardware", Build.HARDWARE)
            
            promise.resolve(deviceInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting device info", e)
            promise.reject("ERROR", "Failed to get device info: ${e.message}")
        }
    }
    
    /**
     * 获取应用信息
     */
    @ReactMethod
    fun getAppInfo(promise: Promise) {
        try {
            // Flags 0 asks for the basic package record only, which is enough for name, version
            // and applicationInfo.
            val packageInfo = reactApplicationContext.packageManager
                .getPackageInfo(reactApplicationContext.packageName, 0)
            
            val appInfo = Arguments.createMap()
            appInfo.putString("packageName", packageInfo.packageName)
            appInfo.putString("versionName", packageInfo.versionName)
            // PackageInfoCompat gives the long version code on every API level, combining the
            // major part where the platform has one.
            appInfo.putLong("versionCode", PackageInfoCompat.getLongVersionCode(packageInfo))
            // When applicationInfo is null the package name stands in as the app name, so the key
            // is always present.
            appInfo.putString("appName", 
                packageInfo.applicationInfo?.let { 
                    reactApplicationContext.packageManager.getApplicationLabel(it).toString()
                } ?: packageInfo.packageName
            )
            
            promise.resolve(appInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting app info", e)
            promise.reject("ERROR", "Failed to get app info: ${e.message}")
        }
    }
    
    /**
     * 获取设备ID
     */
    @ReactMethod
    fun getDeviceId(promise: Promise) {
        try {
            // ANDROID_ID is read from secure settings as a hex string; the value is passed to JS
            // unchanged, including null if the setting returns none.
            val deviceId = Settings.Secure.getString(
                reactApplicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            promise.resolve(deviceId)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting device ID", e)
            promise.reject("ERROR", "Failed to get device ID: ${e.message}")
        }
    }
    
    /**
     * 检查权限
     */
    @ReactMethod
    fun checkPermission(permission: String, promise: Promise) {
        try {
            // Resolves a plain boolean; a permission name the system doesn't know comes back as
            // not granted rather than as an error.
            val result = reactApplicationContext.checkSelfPermission(permission) == 
                android.content.pm.PackageManager.PERMISSION_GRANTED
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking permission", e)
            promise.reject("ERROR", "Failed to check permission: ${e.message}")
        }
    }
    
    /**
     * 获取存储信息
     */
    @ReactMethod
    fun getStorageInfo(promise: Promise) {
        try {
            val storageInfo = Arguments.createMap()
            
            // The app-specific directory on primary external storage; totalSpace and freeSpace
            // measure the whole volume holding it, not only the app's own files. If it is null,
            // "internal" is left out and JS receives an empty map.
            val internalStorage = reactApplicationContext.getExternalFilesDir(null)
            if (internalStorage != null) {
                val totalSpace = internalStorage.totalSpace
                val freeSpace = internalStorage.freeSpace
                
                val internal = Arguments.createMap()
                // Byte counts go to JS as doubles, exact up to 2^53; for example 64,000,000,000
                // total and 20,000,000,000 free give used = 44,000,000,000.
                internal.putDouble("total", totalSpace.toDouble())
                internal.putDouble("free", freeSpace.toDouble())
                internal.putDouble("used", (totalSpace - freeSpace).toDouble())
                
                storageInfo.putMap("internal", internal)
            }
            
            promise.resolve(storageInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting storage info", e)
            promise.reject("ERROR", "Failed to get storage info: ${e.message}")
        }
    }
    
    /**
     * 获取网络信息
     */
    @ReactMethod
    fun getNetworkInfo(promise: Promise) {
        try {
            val networkInfo = Arguments.createMap()
            
            // 暂时返回基本信息
            networkInfo.putString("type", "unknown")
            networkInfo.putBoolean("isConnected", true)
            
            promise.resolve(networkInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting network info", e)
            promise.reject("ERROR", "Failed to get network info: ${e.message}")
        }
    }
    
    /**
     * 获取系统语言
     */
    @ReactMethod
    fun getSystemLanguage(promise: Promise) {
        try {
            // The process default locale; the display names are rendered in the default display
            // locale, so a Chinese default yields Chinese names.
            val locale = java.util.Locale.getDefault()
            val languageInfo = Arguments.createMap()
            languageInfo.putString("language", locale.language)
            languageInfo.putString("country", locale.country)
            languageInfo.putString("displayLanguage", locale.displayLanguage)
            languageInfo.putString("displayCountry", locale.displayCountry)
            
            promise.resolve(languageInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting system language", e)
            promise.reject("ERROR", "Failed to get system language: ${e.message}")
        }
    }
    
    /**
     * 获取电池信息
     */
    @ReactMethod
    fun getBatteryInfo(promise: Promise) {
        try {
            // 暂时返回基本信息
            val batteryInfo = Arguments.createMap()
            batteryInfo.putString("status", "unknown")
            batteryInfo.putInt("level", -1)
            
            promise.resolve(batteryInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting battery info", e)
            promise.reject("ERROR", "Failed to get battery info: ${e.message}")
        }
    }
    
    /**
     * 发送事件
     */
    @ReactMethod
    fun sendEvent(eventName: String, params: ReadableMap?) {
        try {
            // Emits through RCTDeviceEventEmitter, so JS listeners registered under eventName
            // receive it. Params are copied into a fresh writable map with merge, and null params
            // emit null. Failures are only logged, because this method has no promise to report
            // through.
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params?.let { Arguments.createMap().apply { merge(it) } })
        } catch (e: Exception) {
            Log.e(TAG, "Error sending event", e)
        }
    }
    
    /**
     * 日志记录
     */
    @ReactMethod
    fun log(level: String, tag: String, message: String) {
        // The level is matched case-insensitively (lowercase() uses the root locale), and any
        // unrecognised level falls back to debug.
        when (level.lowercase()) {
            "error" -> Log.e(tag, message)
            "warn" -> Log.w(tag, message)
            "info" -> Log.i(tag, message)
            "debug" -> Log.d(tag, message)
            else -> Log.d(tag, message)
        }
    }
    
    /**
     * 检查文件是否存在
     */
    @ReactMethod
    fun fileExists(filePath: String, promise: Promise) {
        try {
            // A relative path is resolved against the process working directory, not against any
            // app folder.
            val file = File(filePath)
            promise.resolve(file.exists())
        } catch (e: Exception) {
            Log.e(TAG, "Error checking file existence", e)
            promise.reject("ERROR", "Failed to check file existence: ${e.message}")
        }
    }
    
    /**
     * 获取文件大小
     */
    @ReactMethod
    fun getFileSize(filePath: String, promise: Promise) {
        try {
            val file = File(filePath)
            // A missing file rejects rather than resolving 0, so JS can tell "absent" from
            // "empty".
            if (file.exists()) {
                promise.resolve(file.length().toDouble())
            } else {
                promise.reject("ERROR", "File does not exist")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting file size", e)
            promise.reject("ERROR", "Failed to get file size: ${e.message}")
        }
    }
    
    /**
     * 获取内存信息
     */
    @ReactMethod
    fun getMemoryInfo(promise: Promise) {
        try {
            // These figures cover only this process's Java heap, not device RAM. For example, a 48
            // MB current heap with 12 MB free gives usedMemory 36 MB, while maxMemory is the
            // ceiling the heap may grow to.
            val runtime = Runtime.getRuntime()
            val memoryInfo = Arguments.createMap()
            memoryInfo.putDouble("totalMemory", runtime.totalMemory().toDouble())
            memoryInfo.putDouble("freeMemory", runtime.freeMemory().toDouble())
            memoryInfo.putDouble("maxMemory", runtime.maxMemory().toDouble())
            memoryInfo.putDouble("usedMemory", (runtime.totalMemory() - runtime.freeMemory()).toDouble())
            
            promise.resolve(memoryInfo)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting memory info", e)
            promise.reject("ERROR", "Failed to get memory info: ${e.message}")
        }
    }

    /**
     * 下载MP4视频并保存到相册
     */
    @ReactMethod
    fun downloadMp4ToGallery(mp4Url: String, promise: Promise) {
        // Resolves true only after the file has been written, or rejects. The promise is settled
        // later from the coroutine, not before this method returns.
        try {
            Log.d(TAG, "开始下载MP4: $mp4Url")
            
            // 检查权限状态
            val hasPermission = when {
                // TIRAMISU is API 33; from there READ_MEDIA_VIDEO is checked, and on older
                // versions WRITE_EXTERNAL_STORAGE. checkVideoSavePermission uses the same split.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    // Android 13+ 使用 READ_MEDIA_VIDEO 权限
                    reactApplicationContext.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == 
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                else -> {
                    // Android 12 及以下使用 WRITE_EXTERNAL_STORAGE 权限
                    reactApplicationContext.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                }
            }
            
            // A missing permission rejects with PERMISSION_DENIED rather than ERROR, so JS can
            // tell it apart and prompt the user; nothing is downloaded in that case.
            if (!hasPermission) {
                Log.e(TAG, "${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "Android 13+ 需要 READ_MEDIA_VIDEO 权限" else "Android 6-12 需要 WRITE_EXTERNAL_STORAGE 权限"}")
                val permissionType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    "Android 13+ 需要媒体视频权限才能保存文件到相册，请在设置中开启权限"
                } else {
                    "需要存储权限才能保存文件到相册，请在设置中开启权限"
                }
                promise.reject("PERMISSION_DENIED", permissionType)
                return
            }
            
            Log.d(TAG, "权限检查通过，开始下载")
            
            // 在后台线程中下载
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // downloadAndSaveMp4 turns most failures into false, so the else branch is the
                    // usual failure path; the inner catch covers anything that still escapes.
                    val result = downloadAndSaveMp4(mp4Url)
                    // Promise calls are made on the main dispatcher after the IO work finishes.
                    withContext(Dispatchers.Main) {
                        if (result) {
                            Log.d(TAG, "MP4下载并保存成功")
                            promise.resolve(true)
                        } else {
                            promise.reject("ERROR", "下载或保存视频失败")
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Log.e(TAG, "下载MP4失败", e)
                        promise.reject("ERROR", "下载MP4失败: ${e.message}")
                    }
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting download", e)
            promise.reject("ERROR", "启动下载失败: ${e.message}")
        }
    }

    /**
     * 下载并保存MP4文件（挂起函数）
     */
    private suspend fun downloadAndSaveMp4(mp4Url: String): Boolean {
        // Wrapping the body in the IO dispatcher keeps the blocking network and file I/O off the
        // caller's thread, whichever context calls it.
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(mp4Url)
                // openConnection does not connect; getInputStream performs the request. For HTTP
                // URLs an error status makes it throw, which lands in the catch and yields false.
                val connection = url.openConnection()
                
                val inputStream: InputStream = connection.getInputStream()
                
                // 生成文件名
                val fileName = "video_${System.currentTimeMillis()}.mp4"
                
                // 保存到相册
                val success = saveVideoToGallery(inputStream, fileName)
                inputStream.close()
                
                success
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading MP4", e)
                false
            }
        }
    }

    /**
     * 保存视频到相册
     */
    private fun saveVideoToGallery(inputStream: InputStream, fileName: String): Boolean {
        // Never throws: every failure path returns false, and this outer catch converts anything
        // unexpected into false as well.
        return try {
            Log.d(TAG, "开始保存视频到相册，Android版本: ${Build.VERSION.SDK_INT}")
            
            // Q is API 29. Below it the video is written as a plain file into the public
            // DCIM/Camera folder; from Q on it goes through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 使用传统文件API（Android 9及以下）
                Log.d(TAG, "使用传统文件API保存视频")
                
                val externalDcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val cameraDir = File(externalDcimDir, "Camera")
                if (!cameraDir.exists()) {
                    // The mkdirs result is only logged; if the folder still can't be used,
                    // FileOutputStream throws and the outer catch returns false.
                    val created = cameraDir.mkdirs()
                    Log.d(TAG, "创建Camera目录: $created")
                }
                
                val videoFile = File(cameraDir, fileName)
                Log.d(TAG, "视频文件路径: ${videoFile.absolutePath}")
                
                // use closes the file stream even if copying fails; copyTo returns the number of
                // bytes copied as a Long.
                val bytesCopied = FileOutputStream(videoFile).use { inputStream.copyTo(it) }
                
                Log.d(TAG, "复制了 $bytesCopied bytes 到文件")
                
                // 通知媒体扫描器
                val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = android.net.Uri.fromFile(videoFile)
                reactApplicationContext.sendBroadcast(intent)
                
                Log.d(TAG, "视频保存成功到传统路径")
                true
            } else {
                // 使用MediaStore API（Android 10及以上）
                Log.d(TAG, "使用MediaStore API保存视频")
                
                // On Q and later there is no file path. The row describes the name, type and
                // relative folder, and the provider picks the actual file location.
                val contentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                    // IS_PENDING 1 hides the new row from other apps and the gallery until the
                    // bytes are written. The update after the copy publishes it by setting the
                    // flag back to 0.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                
                val resolver = reactApplicationContext.contentResolver
                // insert returns null when the provider refuses the row, which leads to the false
                // in the else branch.
                val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                
                Log.d(TAG, "MediaStore URI: $videoUri")
                
                if (videoUri != null) {
                    try {
                        val outputStream: OutputStream? = resolver.openOutputStream(videoUri)
                        outputStream?.use { 
                            val bytesCopied = inputStream.copyTo(it)
                            Log.d(TAG, "复制了 $bytesCopied bytes")
                        }
                        
                        // 标记文件为完成状态
                        contentValues.clear()
                        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                        resolver.update(videoUri, contentValues, null, null)
                        
                        Log.d(TAG, "视频保存成功到MediaStore")
                        true
                    } catch (e: Exception) {
                        Log.e(TAG, "保存到MediaStore失败", e)
                        // 如果保存失败，删除URI
                        resolver.delete(videoUri, null, null)
                        false
                    }
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving video to gallery", e)
            false
        }
    }

    /**
     * Uses the same version split as downloadMp4ToGallery so JS can check before downloading. On
     * an API 34 device without the grant it resolves {hasPermission: false, permissionName:
     * "READ_MEDIA_VIDEO", androidVersion: 34}.
     */
    @ReactMethod
    fun checkVideoSavePermission(promise: Promise) {
        try {
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                 // Android 13+ 使用 READ_MEDIA_VIDEO 权限
                 val permission = android.Manifest.permission.READ_MEDIA_VIDEO
                 reactApplicationContext.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
            } else {
                 // Android 12 及以下使用 WRITE_EXTERNAL_STORAGE 权限
                 val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                 reactApplicationContext.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
            }
            
            val permissionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "READ_MEDIA_VIDEO"
            } else {
                "WRITE_EXTERNAL_STORAGE"
            }
            
            val result = Arguments.createMap()
            result.putBoolean("hasPermission", hasPermission)
            result.putString("permissionName", permissionName)
            result.putInt("androidVersion", Build.VERSION.SDK_INT)
            
            Log.d(TAG, "权限检查结果: $result")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking video save permission", e)
            promise.reject("ERROR", "检查权限失败: ${e.message}")
        }
    }

    @ReactMethod
    fun openAppStoreRating(promise: Promise) {
        try {
            val packageName = reactApplicationContext.packageName
            val context = reactApplicationContext
            
            // 首先尝试使用市场链接
            val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            // resolveActivity returns null when no installed app handles the intent, so the
            // fallback runs on devices without a store app.
            if (marketIntent.resolveActivity(context.packageManager) != null) {
                // 市场应用可用，跳转到市场
                context.startActivity(marketIntent)
                promise.resolve(true)
                Log.d(TAG, "成功跳转到应用商店评价页面")
            } else {
                // 市场应用不可用，尝试使用网页版Google Play
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                
                if (webIntent.resolveActivity(context.packageManager) != null) {
                    // 网页链接可用，使用浏览器打开
                    context.startActivity(webIntent)
                    promise.resolve(true)
                    Log.d(TAG, "跳转到Google Play网页版评价页面")
                } else {
                    // Rejects only when neither the store link nor the web link has a handler.
                    promise.reject("ERROR", "无法找到可用的应用商店应用")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error opening app store rating", e)
            promise.reject("ERROR", "跳转应用商店失败: ${e.message}")
        }
    }
}
