// Plain stand-in for the Ocean-engine conversion SDK (com.bytedance.ads.convert): its
// configuration; it only keeps what the app sets.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
  public boolean autoSendLaunchEvent;
  public boolean playSessionEnable;
  public boolean enableOAID;
  public boolean enableLog;
}
