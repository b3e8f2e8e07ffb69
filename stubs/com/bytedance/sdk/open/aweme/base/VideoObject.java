// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): videos to share, by local path.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
  public ArrayList<String> mVideoPaths;
}
