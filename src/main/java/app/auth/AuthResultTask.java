/*
 * Settles a pending phone-login JavaScript promise from an auth response string, and runs as a
 * Runnable. Kind 0 hands everything to PhoneAuthModule.applyAuthResult. Kind 1 is a failure path,
 * and any other kind reads a token. Those two paths act only while the module's generation and
 * pending promise still equal the ones captured at construction, so stale tasks do nothing. When
 * they act they clear pending, bump the generation so no other task built with the same generation
 * can match, close the auth page and then settle the promise.
 */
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
    switch (kind) {
      case 0:
        PhoneAuthModule.applyAuthResult(expectedGeneration, module, promise, response);
        return;
      case 1:
        // Identity comparison on the promise: a newer login with its own promise makes this task a
        // no-op.
        if (expectedGeneration == module.generation && module.pending == promise) {
          boolean cancelled = false;
          try {
            // Only a parsed code of "700000" turns the rejection into AUTH_CANCELLED; a parse
            // exception or any other code leaves AUTH_FAILED.
            cancelled = "700000".equals(TokenRet.fromJson(response).getCode());
          } catch (Exception ignored) {
          }
          module.pending = null;
          module.generation++;
          module.closeAuthPage();
          promise.reject(cancelled ? "AUTH_CANCELLED" : "AUTH_FAILED", "登录未完成");
          return;
        }
        return;
      default:
        if (expectedGeneration == module.generation && module.pending == promise) {
          try {
            TokenRet tokenRet = TokenRet.fromJson(response);
            // "600000" is the one code that carries a token; the session is torn down before the
            // token is checked.
            if ("600000".equals(tokenRet.getCode())) {
              String token = tokenRet.getToken();
              module.pending = null;
              module.generation++;
              module.closeAuthPage();
              // A null or empty token, or one longer than 4096 characters, is rejected as
              // AUTH_INVALID even though the session already ended.
              if (token == null || token.length() == 0 || token.length() > 4096) {
                promise.reject("AUTH_INVALID", "登录未完成");
                return;
              } else {
                // Resolves with a JSON string of the form {"token":"…"}.
                promise.resolve(new JSONObject().put("token", token).toString());
                return;
              }
            } else if ("700000".equals(tokenRet.getCode())) {
              module.pending = null;
              module.generation++;
              module.closeAuthPage();
              promise.reject("AUTH_CANCELLED", "已取消");
              return;
            } else {
              // Any other code leaves pending and generation untouched, so the flow stays open for
              // a later result.
              return;
            }
          } catch (Exception ignored) {
            // An unparsable response ends the flow as a failure.
            module.pending = null;
            module.generation++;
            module.closeAuthPage();
            promise.reject("AUTH_FAILED", "登录未完成");
            return;
          }
        }
        return;
    }
  }
}
