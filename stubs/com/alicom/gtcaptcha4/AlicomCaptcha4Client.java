// Plain stand-in for the Alicom captcha SDK (com.alicom.gtcaptcha4): the captcha client. It shows no
// captcha and verifies nothing: it keeps the app's listeners and settings in public fields, and a
// run delivers the outcome through them, e.g.
// AlicomCaptcha4Client.latest.successListener.onSuccess(true, json) or failureListener.onFailure(error).
package com.alicom.gtcaptcha4;

import android.content.Context;

public class AlicomCaptcha4Client {
  public interface OnSuccessListener {
    void onSuccess(boolean isSuccess, String jsonData);
  }

  public interface OnFailureListener {
    void onFailure(String error);
  }

  public interface OnWebViewShowListener {
    void onWebViewShow();
  }

  /** The last client handed out, for a run to reach the app's listeners. */
  public static AlicomCaptcha4Client latest;

  public final Context context;
  public boolean logEnable;
  public String captchaId;
  public AlicomCaptcha4Config config;
  public OnSuccessListener successListener;
  public OnFailureListener failureListener;
  public OnWebViewShowListener webViewShowListener;
  public int verifyCount;

  private AlicomCaptcha4Client(Context context) {
    this.context = context;
  }

  public static synchronized AlicomCaptcha4Client getClient(Context context) {
    latest = new AlicomCaptcha4Client(context);
    return latest;
  }

  public AlicomCaptcha4Client setLogEnable(boolean enable) {
    logEnable = enable;
    return this;
  }

  public AlicomCaptcha4Client init(String captchaId, AlicomCaptcha4Config config) {
    this.captchaId = captchaId;
    this.config = config;
    return this;
  }

  public AlicomCaptcha4Client addOnSuccessListener(OnSuccessListener listener) {
    successListener = listener;
    return this;
  }

  public AlicomCaptcha4Client addOnFailureListener(OnFailureListener listener) {
    failureListener = listener;
    return this;
  }

  public AlicomCaptcha4Client addOnWebViewShowListener(OnWebViewShowListener listener) {
    webViewShowListener = listener;
    return this;
  }

  public AlicomCaptcha4Client verifyWithCaptcha() {
    verifyCount++;
    return this;
  }
}
