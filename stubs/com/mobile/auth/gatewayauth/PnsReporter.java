// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): its log/upload
// reporter. It only keeps the switches the app sets; nothing is logged or uploaded.
package com.mobile.auth.gatewayauth;

public class PnsReporter {
  public boolean loggerEnable = true;
  public boolean uploadEnable = true;

  public void setLoggerEnable(boolean enable) {
    loggerEnable = enable;
  }

  public void setUploadEnable(boolean enable) {
    uploadEnable = enable;
  }
}
