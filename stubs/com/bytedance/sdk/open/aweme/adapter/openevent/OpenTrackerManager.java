// Plain stand-in for the Douyin open SDK (com.bytedance.sdk.open.*): its event tracker; start only
// records that it was asked to start (nothing is tracked or sent).
package com.bytedance.sdk.open.aweme.adapter.openevent;

public class OpenTrackerManager {
  public static boolean started;

  public static void start() {
    started = true;
  }
}
