// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): the listener for
// clicks on the sign-in page; a run delivers a click code through it.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
  void onClick(String code, Context context, String jsonString);
}
