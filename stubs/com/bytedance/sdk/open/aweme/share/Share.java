// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): the share request.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;

public class Share {
  public static class Request {
    public MediaContent mMediaContent;
    public int shareToType;
  }
}
