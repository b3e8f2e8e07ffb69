// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): its Picasso image service
// adapter, handed to DouYinOpenSDKConfig; it loads nothing.
package com.bytedance.sdk.open.aweme.adapter.image.picasso;

public class PicassoOpenImageServiceImpl {
}
