package app.auth;

import com.facebook.react.bridge.Promise;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.syvetix.phone.PhoneAuthModule;

import org.json.JSONObject;

public final class AuthResultTask implements Runnable {
  public final int kind;
  public final long expectedGeneration;
  public final PhoneAuthModule module;
  public final Promise promise;
  public final String response;

  public AuthResultTask(long generation, PhoneAuthModule phoneAuthModule, Promise promise, String response, int kind) {
    this.kind = kind;
    this.expectedGeneration = generation;
    this.module = phoneAuthModule;
    this.promise = promise;
    this.response = response;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    Promise promise = this.promise;
    long expected = this.expectedGeneration;
    PhoneAuthModule phoneAuthModule = this.module;
    String response = this.response;
    switch (kind) {
      case 0:
        PhoneAuthModule.applyAuthResult(expected, phoneAuthModule, promise, response);
        return;
      case 1:
        if (expected == phoneAuthModule.generation && phoneAuthModule.pending == promise) {
          boolean cancelled = false;
          try {
            cancelled = "700000".equals(TokenRet.fromJson(response).getCode());
          } catch (Exception ignored) {
          }
          phoneAuthModule.pending = null;
          phoneAuthModule.generation++;
          phoneAuthModule.closeAuthPage();
          promise.reject(cancelled ? "AUTH_CANCELLED" : "AUTH_FAILED", "登录未完成");
          return;
        }
        return;
      default:
        if (expected == phoneAuthModule.generation && phoneAuthModule.pending == promise) {
          try {
            TokenRet tokenRet = TokenRet.fromJson(response);
            if ("600000".equals(tokenRet.getCode())) {
              String token = tokenRet.getToken();
              phoneAuthModule.pending = null;
              phoneAuthModule.generation++;
              phoneAuthModule.closeAuthPage();
              if (token == null || token.length() == 0 || token.length() > 4096) {
                promise.reject("AUTH_INVALID", "登录未完成");
                return;
              } else {
                promise.resolve(new JSONObject().put("token", token).toString());
                return;
              }
            } else if ("700000".equals(tokenRet.getCode())) {
              phoneAuthModule.pending = null;
              phoneAuthModule.generation++;
              phoneAuthModule.closeAuthPage();
              promise.reject("AUTH_CANCELLED", "已取消");
              return;
            } else {
              return;
            }
          } catch (Exception ignored) {
            phoneAuthModule.pending = null;
            phoneAuthModule.generation++;
            phoneAuthModule.closeAuthPage();
            promise.reject("AUTH_FAILED", "登录未完成");
            return;
          }
        }
        return;
    }
  }
}
