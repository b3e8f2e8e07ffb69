// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): the token result
// listener that the app hands to PhoneNumberAuthHelper; a run delivers results through it.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String ret);

  void onTokenFailed(String ret);
}
