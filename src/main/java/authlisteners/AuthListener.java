package authlisteners;

import app.auth.AuthResultTask;

import com.facebook.react.bridge.Promise;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.syvetix.phone.PhoneAuthModule;

/**
 * The number sign-in listener of one login attempt: each token result (kind 2) or failure (kind 1)
 * is posted to the main thread as an AuthResultTask for that attempt's generation.
 */
public final class AuthListener implements TokenResultListener {
  private final PhoneAuthModule module;
  private final long generation;
  private final Promise promise;

  public AuthListener(PhoneAuthModule module, long generation, Promise promise) {
    this.module = module;
    this.generation = generation;
    this.promise = promise;
  }

  @Override
  public void onTokenSuccess(String ret) {
    module.main.post(new AuthResultTask(generation, module, promise, ret, 2));
  }

  @Override
  public void onTokenFailed(String ret) {
    module.main.post(new AuthResultTask(generation, module, promise, ret, 1));
  }
}
