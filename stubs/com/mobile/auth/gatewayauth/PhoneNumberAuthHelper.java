// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): the sign-in
// helper. It decides nothing and talks to no carrier: it keeps what the app hands in (the
// listeners, SDK info, page config, the last request) in public fields, and a run delivers the
// SDK's answer itself, e.g. PhoneNumberAuthHelper.instance.listener.onTokenSuccess(json) or
// instance.uiClickListener.onClick(code, context, json). The carrier name is what a run sets.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {
  /** The one helper, as in the SDK (getInstance always returns it). */
  public static PhoneNumberAuthHelper instance;

  public TokenResultListener listener;
  public AuthUIControlClickListener uiClickListener;
  public final PnsReporter reporter = new PnsReporter();
  public String authSDKInfo;
  public AuthUIConfig authUIConfig;
  public boolean userControlAuthPageCancel;
  /** Last environment check asked for (-1: none). */
  public int checkEnvType = -1;
  /** Context and timeout of the last getLoginToken; the page counts as open until quitLoginPage. */
  public Context loginContext;
  public int loginTimeout;
  public boolean loginPageOpen;
  public boolean loginLoadingHidden;
  /** Timeout of the last getVerifyToken (-1: none); no page opens for it. */
  public int verifyTimeout = -1;
  /** Set by a run; null until then. */
  public String carrierName;

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) {
      instance = new PhoneNumberAuthHelper();
    }
    instance.listener = listener;
    return instance;
  }

  public PnsReporter getReporter() {
    return reporter;
  }

  public void setAuthSDKInfo(String info) {
    authSDKInfo = info;
  }

  public void setAuthListener(TokenResultListener listener) {
    this.listener = listener;
  }

  public void setUIClickListener(AuthUIControlClickListener listener) {
    uiClickListener = listener;
  }

  public void userControlAuthPageCancel() {
    userControlAuthPageCancel = true;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
    authUIConfig = config;
  }

  public void checkEnvAvailable(int type) {
    checkEnvType = type;
  }

  public void getLoginToken(Context context, int timeout) {
    loginContext = context;
    loginTimeout = timeout;
    loginPageOpen = true;
    loginLoadingHidden = false;
  }

  public void getVerifyToken(int timeout) {
    verifyTimeout = timeout;
  }

  public void hideLoginLoading() {
    loginLoadingHidden = true;
  }

  public void quitLoginPage() {
    loginPageOpen = false;
  }

  public String getCurrentCarrierName() {
    return carrierName;
  }
}
