// Plain stand-in for the Aliyun number sign-in SDK (com.mobile.auth.gatewayauth): the parsed form
// of the JSON string a TokenResultListener receives ("code", "msg", "token").
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
  private String code;
  private String token;

  public static TokenRet fromJson(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    TokenRet ret = new TokenRet();
    ret.code = object.optString("code", null);
    ret.token = object.optString("token", null);
    return ret;
  }

  public String getCode() {
    return code;
  }

  public String getToken() {
    return token;
  }
}
