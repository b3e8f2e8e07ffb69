/*
 * Runs phone number login through the number authentication SDK as the NativePhoneAuth module. The
 * SDK auth info is read once, lazily, from a bundled asset and kept only if it matches this app's
 * package and signing certificate; otherwise it is empty and login is refused. login, cancel and
 * UI click callbacks all hop to the main looper, where one pending promise and a generation
 * counter are kept. Each start, cancel or settled result bumps the generation, so callbacks
 * carrying an older value are ignored. closeAuthPage tears down the SDK page and drops the helper
 * when a login ends.
 */
package com.syvetix.phone;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import authlisteners.AuthListener;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.syvetix.wechat.NativePhoneAuthSpec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;

import im.maka.sgb.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

import phoneauthsupport.AuthCompanion;

@ReactModule(name = PhoneAuthModule.NAME)
public final class PhoneAuthModule extends NativePhoneAuthSpec {
  public static final String NAME = "NativePhoneAuth";
  public static final AuthCompanion Companion = new AuthCompanion();
  private final ReactApplicationContext context;
  private final Lazy<String> clientAuthInfoLazy;
  private PhoneNumberAuthHelper helper;
  /**
   * Incremented on every start, cancel and settled result; a callback must carry the current value
   * to act.
   */
  public long generation;
  /**
   * Promise of the login in progress, or null when none; performStart refuses a new login while
   * this is set.
   */
  public Promise pending;
  public final Handler main = new Handler(Looper.getMainLooper());

  public PhoneAuthModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
    this.clientAuthInfoLazy = LazyKt.lazy(() -> readClientAuthInfo(this));
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void getStatus(Promise promise) throws JSONException {
    // Reading the auth info triggers the one-time asset read and verification on first use; the
    // three flags all mirror whether it succeeded, and environmentChecked is always false.
    boolean configured = this.getClientAuthInfo().length() > 0;
    JSONObject result = new JSONObject()
        .put("configured", configured)
        .put("enabled", configured)
        .put("available", configured)
        .put("environmentChecked", false);
    promise.resolve(result.toString());
  }

  @Override
  public void login(Promise promise) {
    this.main.post(() -> performStart(this, promise));
  }

  @Override
  public void cancel() {
    this.main.post(() -> performCancel(this));
  }

  @Override
  public void invalidate() {
    // Rejects any pending login with AUTH_CANCELLED and closes the page before the module goes
    // away.
    this.cancel();
    super.invalidate();
  }

  private String getClientAuthInfo() {
    return this.clientAuthInfoLazy.getValue();
  }

  /**
   * Each step re-reads the helper and skips when it is null; an exception in any step skips the
   * rest, but the helper is still cleared afterwards.
   */
  public final void closeAuthPage() {
    try {
      PhoneNumberAuthHelper currentHelper = this.helper;
      if (currentHelper != null) {
        currentHelper.hideLoginLoading();
      }
      currentHelper = this.helper;
      if (currentHelper != null) {
        currentHelper.quitLoginPage();
      }
      currentHelper = this.helper;
      if (currentHelper != null) {
        currentHelper.setAuthListener(null);
      }
      currentHelper = this.helper;
      if (currentHelper != null) {
        currentHelper.setUIClickListener(null);
      }
    } catch (Exception ignored) {
    }
    this.helper = null;
  }

  // 读取并校验号码认证配置；任一校验失败时返回空字符串。
  private static String readClientAuthInfo(PhoneAuthModule module) {
    // Every failed requirement, missing JSON key, I/O or lookup error ends in the outer catch and
    // yields the empty string, which callers treat as not configured.
    try {
      String configurationText;
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(module.context.getAssets().open("sgb-phone-auth.json"), StandardCharsets.UTF_8),
          8192)) {
        StringWriter output = new StringWriter();
        char[] buffer = new char[8192];
        int count = reader.read(buffer);
        while (count >= 0) {
          output.write(buffer, 0, count);
          count = reader.read(buffer);
        }
        configurationText = output.toString();
      }

      byte[] configurationBytes = configurationText.getBytes(StandardCharsets.UTF_8);
      // The limit is on UTF-8 bytes, so 6000 Chinese characters (3 bytes each, 18000 bytes) fail
      // although they are under 16384 characters.
      if (configurationBytes.length > 16384) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      JSONObject configuration = new JSONObject(configurationText);
      if (configuration.getInt("version") != 1 || !configuration.getString("provider").equals("aliyun_pnvs")) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      if (!configuration.getBoolean("enabled") || !configuration.getString("packageName").equals(module.context.getPackageName())) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      String certificateSha256 = configuration.getString("certificateSha256");
      // Requires exactly 64 hex digits in either case, the length of a SHA-256 digest written in
      // hex.
      Pattern expectedFingerprintPattern = Pattern.compile("^[a-fA-F0-9]{64}$");
      if (!expectedFingerprintPattern.matcher(certificateSha256).matches()) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      Signature[] signatures;
      // From API 28 signers come from SigningInfo; a null SigningInfo leaves signatures null and
      // fails verification.
      if (Build.VERSION.SDK_INT >= 28) {
        SigningInfo signingInfo = module.context
            .getPackageManager()
            .getPackageInfo(module.context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo;
        signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
      } else {
        signatures = module.context
            .getPackageManager()
            .getPackageInfo(module.context.getPackageName(), PackageManager.GET_SIGNATURES)
            .signatures;
      }
      boolean verified = false;
      // Exactly one signer is required, so an APK signed by several certificates never verifies
      // even if one matches.
      if (signatures != null && signatures.length == 1) {
        for (Signature signature : signatures) {
          byte[] encoded = signature.toByteArray();
          byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
          // Joins the 32 digest bytes with no separator and no limit into 64 lowercase hex
          // characters; the comparison ignores case, so an uppercase configured fingerprint still
          // matches.
          String fingerprint = ArraysKt.joinToString(digest, "", "", "", -1, "...", PhoneAuthModule::formatHex);
          if (fingerprint.equalsIgnoreCase(certificateSha256)) {
            verified = true;
            break;
          }
        }
      }
      if (!verified) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      String sdkAuthInfo = configuration.getString("sdkAuthInfo");
      int characterCount = sdkAuthInfo.length();
      // Accepts 32 to 8192 characters inclusive; 31 or 8193 characters throw.
      if (32 > characterCount || characterCount >= 8193) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      return sdkAuthInfo;
    } catch (Exception e) {
      return "";
    }
  }

  private static void performStart(PhoneAuthModule module, Promise promise) {
    // A second login while one is pending is rejected without touching the first.
    if (module.pending != null) {
      promise.reject("DEVICE_BUSY", "操作未完成");
      return;
    }
    String authInfo = module.getClientAuthInfo();
    if (authInfo.length() == 0) {
      promise.reject("CHANNEL_UNAVAILABLE", "号码认证渠道尚未完成配置核验");
      return;
    }
    Activity activity = module.context.getCurrentActivity();
    if (activity == null) {
      promise.reject("ACTIVITY_UNAVAILABLE", "操作未完成");
      return;
    }
    final Handler handler = module.main;
    // 代次递增后，旧的回调不再生效。
    final long currentGeneration = module.generation + 1L;
    module.generation = currentGeneration;
    // Set before the SDK is touched, so callbacks created below count as current.
    module.pending = promise;
    AuthListener listener = new AuthListener(module, currentGeneration, promise);

    try {
      PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(activity, listener);
      module.helper = helper;
      helper.getReporter().setLoggerEnable(false);
      helper.getReporter().setUploadEnable(false);
      helper.setAuthSDKInfo(authInfo);
      // 界面点击回调转发到主线程处理。
      helper.setUIClickListener(
          (element, context, jsonData) ->
              handler.post(() -> applyAuthResult(currentGeneration, module, promise, element)));
      helper.userControlAuthPageCancel();
      // Page colours come from app resources; privacy terms are shown pre-accepted with the
      // checkbox hidden.
      int primaryColor = module.context.getColor(R.color.sgb_phone_auth_primary);
      int dangerColor = module.context.getColor(R.color.sgb_phone_auth_danger);
      AuthUIConfig configuration = new AuthUIConfig.Builder()
          .setNavColor(primaryColor)
          .setStatusBarColor(primaryColor)
          .setStatusBarUIFlag(0)
          .setNavTextColor(Color.WHITE)
          .setNavReturnImgPath("sgb_phone_auth_back_white")
          .setNavReturnImgWidth(24)
          .setNavReturnImgHeight(24)
          .setWebNavColor(primaryColor)
          .setWebNavTextColor(Color.WHITE)
          .setWebViewStatusBarColor(primaryColor)
          .setWebNavReturnImgPath("sgb_phone_auth_back_white")
          .setPageBackgroundPath("sgb_phone_auth_page")
          .setBottomNavColor(primaryColor)
          .setLogoImgPath("sgb_phone_auth_logo")
          .setLogoWidth(72)
          .setLogoHeight(72)
          .setNumberColor(module.context.getColor(R.color.sgb_phone_auth_number))
          .setSloganTextColor(dangerColor)
          .setLogBtnBackgroundPath("sgb_phone_auth_button")
          .setLogBtnTextColor(Color.WHITE)
          .setSwitchAccTextColor(primaryColor)
          .setAppPrivacyColor(dangerColor, primaryColor)
          .setPrivacyState(true)
          .setCheckboxHidden(true)
          .setPrivacyBefore("")
          .setAppPrivacyOne("示例应用用户协议", "https://app.example/terms.html")
          .setAppPrivacyTwo("示例应用隐私政策", "https://app.example/privacy.html")
          .setLogBtnText("一键登录")
          .create();
      helper.setAuthUIConfig(configuration);
      helper.getLoginToken(activity, 10_000);
    } catch (Exception e) {
      // Rejects only if nothing has advanced the generation since this start, so a login already
      // settled or cancelled is not rejected twice.
      if (currentGeneration == module.generation) {
        module.pending = null;
        module.generation += 1L;
        module.closeAuthPage();
        promise.reject("AUTH_FAILED", "登录未完成");
      }
    }
  }

  private static void performCancel(PhoneAuthModule module) {
    // Works whether or not a login is pending: the generation is bumped and the page closed either
    // way, and only an existing promise is rejected.
    Promise current = module.pending;
    module.pending = null;
    module.generation += 1L;
    module.closeAuthPage();
    if (current != null) {
      current.reject("AUTH_CANCELLED", "已取消");
    }
  }

  public static void applyAuthResult(
      final long expectedGeneration, final PhoneAuthModule module, final Promise promise, String code) {
    // Example: a login started at generation 3 and then cancelled moves to 4, so a late click
    // posted with 3 is dropped here; a different pending promise is dropped too.
    if (expectedGeneration != module.generation || module.pending != promise) {
      return;
    }

    // Only code 700001 (AUTH_SWITCH_LOGIN) and 700000, 700010, 700011 (AUTH_CANCELLED) end the
    // login; any other element code is ignored and leaves it pending.
    final boolean switchLogin = "700001".equals(code);
    boolean cancelled = Arrays.asList("700000", "700010", "700011").contains(code);
    if (!switchLogin && !cancelled) {
      return;
    }

    module.pending = null;
    module.generation += 1L;
    module.closeAuthPage();
    promise.reject(
        switchLogin ? "AUTH_SWITCH_LOGIN" : "AUTH_CANCELLED",
        "已取消");
  }

  private static CharSequence formatHex(byte value) {
    // Formatting a Byte with %02x adds 256 to negative values, so -1 becomes ff and each byte
    // yields exactly two digits.
    return String.format("%02x", value);
  }
}
