// Plain stand-in for the MSA OAID SDK (com.bun.miitmdid.*): it reads no identifier. InitSdk keeps
// the app's listener (listener) and answers INIT_INFO_RESULT_DELAY, the SDK's "the result comes
// later through the listener"; a run delivers it with MdidSdkHelper.listener.onSupport(supplier).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
  public static final int INIT_INFO_RESULT_DELAY = 1008614;

  public static Context context;
  public static boolean logOn;
  public static IIdentifierListener listener;

  public static int InitSdk(Context cxt, boolean isLogOn, IIdentifierListener identifierListener) {
    context = cxt;
    logOn = isLogOn;
    listener = identifierListener;
    return INIT_INFO_RESULT_DELAY;
  }
}
