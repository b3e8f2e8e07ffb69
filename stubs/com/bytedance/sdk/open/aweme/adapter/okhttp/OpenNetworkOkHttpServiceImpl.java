// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): its OkHttp network service
// adapter, handed to DouYinOpenSDKConfig; it sends nothing.
package com.bytedance.sdk.open.aweme.adapter.okhttp;

public class OpenNetworkOkHttpServiceImpl {
}
