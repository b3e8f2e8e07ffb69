// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): a shared media object.
package com.bytedance.sdk.open.aweme.base;

public interface IMediaObject {
}
