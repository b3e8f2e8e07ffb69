/*
 * Bridges a React Native module to the WeChat open SDK for sharing or mini-program launch, payment
 * and login, plus status and configuration queries. Each entry point posts its work to one
 * main-looper handler. The single-slot state (pending for send, paySession for pay, pendingAuth
 * with authState for auth) is therefore touched on one thread, and a new operation is refused with
 * DEVICE_BUSY while any of the three is in flight. Before anything is sent, status() lazily
 * creates the IWXAPI and registers the app id, gated by bound(). SDK callbacks reach onResp, which
 * routes each response by command type to the payment session, the auth promise or the pending
 * send. Host lifecycle events drive the payment timeout, and invalidate settles every slot and
 * detaches the API.
 */
package com.syvetix.wechat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.wechat.bridge.AttemptTimeoutAction;
import app.wechat.bridge.PaymentAttempt;
import app.wechat.bridge.PaymentSession;
import app.wechat.bridge.PendingPayment;
import app.wechat.bridge.PendingRequest;
import app.wechat.bridge.PreparedRequest;
import app.wechat.bridge.WechatMessageFactory;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import logging.WxLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native 的微信开放平台模块：
 *   - send：分享 / 拉起小程序。
 *   - pay：支付。
 *   - auth：授权登录（SendAuth.Req）。
 *   - getStatus：安装、注册与能力状态。
 *   - getConfiguration：配置（appId）。
 */
@ReactModule(name = WechatModule.NAME)
public final class WechatModule extends NativeWechatSpec implements IWXAPIEventHandler, LifecycleEventListener {

  /**
   * Read by both the annotation and getName, so the registered name has one source.
   */
  public static final String NAME = "NativeWechat";

  private final ReactApplicationContext context;
  /**
   * Every entry point and lifecycle callback posts its work to this main-looper handler, which
   * serialises access to pending, pendingAuth and paySession.
   */
  private final Handler handler;

  /**
   * Created lazily by status() and reset to null by invalidate; send, pay and auth each call
   * status() before using it, so it is set again when needed.
   */
  public IWXAPI api;
  /**
   * Holds the current payment attempt, its cancellable timer, the backgrounded flag and
   * completedIds, all read and written here only on the handler thread.
   */
  private final PaymentSession paySession;
  /**
   * The send in flight, as a receipt plus the promise it settles; the receipt callback clears it
   * only while it still holds that same promise.
   */
  private PendingRequest pending;
  private Promise pendingAuth;
  /**
   * Random state sent with the auth request; settleAuth accepts a success only when the response
   * state equals it.
   */
  private String authState;

  // 当前模块实例的弱引用；invalidate 时若仍指向自身则置空。
  public static WeakReference<WechatModule> current;

  // 正式包的 appId、包名与签名证书 SHA-256 指纹。
  private static final String PROD_APP_ID = "wx0000000000000000";
  private static final String PROD_PACKAGE = "com.example.app";
  /**
   * bound() lowercases the signer's SHA-256 hex and compares it against this ignoring case.
   */
  private static final String PROD_CERT = "c2d8506f091e8dc508606bc60cdf4679e76c9c3411493ff5ebc8645a42ef0aae";


  public WechatModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
    this.handler = new Handler(Looper.getMainLooper());
    // 支付计时：在主线程延时执行动作，返回用于取消的函数。
    this.paySession = new PaymentSession((delay, action) -> {
      // The same Runnable instance is posted and later removed, so the returned cancel function
      // removes exactly this delayed action.
      Runnable runnable = action::invoke;
      handler.postDelayed(runnable, delay);
      return () -> {
        handler.removeCallbacks(runnable);
        return Unit.INSTANCE;
      };
    });
    // invalidate clears this only if it still points at this instance, so a newer module is not
    // dropped.
    current = new WeakReference<>(this);
    // 监听宿主生命周期，用于支付期间的前后台判定；invalidate 时反注册。
    context.addLifecycleEventListener(this);
    // 启动时清理一次遗留的临时文件。
    WechatMessageFactory.cleanupCache(context);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void getConfiguration(Promise promise) {
    // Every flag mirrors bound(), and the app id is empty when unbound; any exception resolves a
    // fixed not-configured object instead of rejecting.
    handler.post(() -> {
      try {
        boolean bound = bound();
        JSONObject object = new JSONObject()
          .put("configured", bound)
          .put("shareAdapter", bound)
          .put("payAdapter", bound)
          .put("appId", bound ? PROD_APP_ID : "");
        promise.resolve(object.toString());
      } catch (Exception exception) {
        promise.resolve("{\"configured\":false,\"shareAdapter\":false}");
      }
    });
  }

  @Override
  public void getStatus(Promise promise) {
    handler.post(() -> {
      try {
        promise.resolve(status().toString());
      } catch (Exception exception) {
        // Any failure in status(), such as a package lookup or digest error, surfaces as
        // CHANNEL_UNAVAILABLE.
        promise.reject("CHANNEL_UNAVAILABLE", "操作未完成");
      }
    });
  }

  @Override
  public void send(String requestJSON, Promise promise) {
    handler.post(() -> {
      PreparedRequest prepared = null;
      try {
        // One operation at a time across send, pay and auth; any slot in use rejects with
        // DEVICE_BUSY.
        if (pending != null || paySession.current != null || pendingAuth != null) {
          throw new IllegalStateException("DEVICE_BUSY");
        }
        // Checks run in order configured, installed, enabled, so the first failing one picks the
        // error code.
        JSONObject status = status();
        if (!status.getBoolean("configured")) {
          throw new IllegalStateException("CHANNEL_UNAVAILABLE");
        }
        if (!status.getBoolean("installed")) {
          throw new IllegalStateException("WECHAT_NOT_INSTALLED");
        }
        if (!status.getBoolean("enabled")) {
          throw new IllegalStateException("CHANNEL_UNSUPPORTED");
        }
        // The cap counts UTF-8 bytes, not chars: 30000 three-byte characters make 90000 bytes and
        // are rejected.
        if (requestJSON.getBytes(StandardCharsets.UTF_8).length > 65536) {
          throw new IllegalArgumentException("INPUT_INVALID");
        }
        JSONObject payload = new JSONObject(requestJSON);
        String kind = payload.getString("kind");
        // Both launch and mini kinds need the mini-program API level reported by status().
        if (Arrays.asList("launch", "mini").contains(kind) && !status.getBoolean("miniSupported")) {
          throw new IllegalStateException("CHANNEL_UNSUPPORTED");
        }
        // A 32-character hex value passed into the prepared request.
        String state = UUID.randomUUID().toString().replace("-", "");
        WechatMessageFactory.cleanupCache(context);
        prepared = WechatMessageFactory.prepareRequest(context, payload, state);
        BaseReq request = prepared.request;
        Uri uri = prepared.uri;
        if (uri != null) {
          // Lets the WeChat app package read the shared content URI produced by prepareRequest.
          context.grantUriPermission("com.tencent.mm", uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Launch is fire-and-forget: the promise resolves as soon as sendReq accepts, prepared
        // resources are released at once, and no pending entry is kept.
        if (kind.equals("launch")) {
          if (!Objects.requireNonNull(api).sendReq(request)) {
            throw new IllegalStateException("CHANNEL_SEND_FAILED");
          }
          prepared.cleanup(context);
          promise.resolve("\"\"");
          return;
        }
        // Resolves with an empty JSON string on success or {"cancelled":true} on user cancel, and
        // rejects with the code otherwise.
        PendingPayment pendingReq = new PendingPayment(context, prepared, (code, cancelled) -> {
          PendingRequest active = pending;
          if (active != null && active.promise == promise) {
            pending = null;
          }
          if (code != null) {
            promise.reject(code, "操作未完成");
          } else {
            promise.resolve(cancelled ? "{\"cancelled\":true}" : "\"\"");
          }
          return Unit.INSTANCE;
        });
        // Registered before sendReq so that a refused send can be settled through finish and the
        // receipt.
        pending = new PendingRequest(pendingReq, promise);
        if (!Objects.requireNonNull(api).sendReq(request)) {
          finish("CHANNEL_SEND_FAILED");
        }
      } catch (Exception exception) {
        // Once the receipt holds this promise, errors settle through it; before that, prepared
        // resources are released here and the promise is rejected directly.
        if (pending != null && pending.promise == promise) {
          finish(code(exception));
        } else {
          if (prepared != null) prepared.cleanup(context);
          promise.reject(code(exception), "操作未完成");
        }
      }
    });
  }

  @Override
  public void pay(String requestJSON, Promise promise) {
    handler.post(() -> {
      try {
        if (paySession.current != null || pendingAuth != null || pending != null) {
          throw new IllegalStateException("DEVICE_BUSY");
        }
        // Payment payloads are capped at 8192 UTF-8 bytes.
        if (requestJSON.getBytes(StandardCharsets.UTF_8).length > 8192) {
          throw new IllegalStateException("INPUT_INVALID");
        }
        JSONObject status = status();
        if (!status.getBoolean("configured")) {
          throw new IllegalStateException("CHANNEL_UNAVAILABLE");
        }
        if (!status.getBoolean("installed")) {
          throw new IllegalStateException("WECHAT_NOT_INSTALLED");
        }
        if (!status.getBoolean("enabled")) {
          throw new IllegalStateException("CHANNEL_UNSUPPORTED");
        }
        JSONObject payload = new JSONObject(requestJSON);
        // Unknown keys fail here; missing keys fail later in getString, whose message "No value
        // for sign" is not all capitals, so code() turns it into CHANNEL_SEND_FAILED.
        Set<String> allowedKeys = new HashSet<>(
          Arrays.asList("partnerId", "prepayId", "package", "nonceStr", "timeStamp", "sign"));
        Iterator<String> keyIterator = payload.keys();
        while (keyIterator.hasNext()) {
          String key = keyIterator.next();
          if (!allowedKeys.contains(key)) {
            throw new IllegalArgumentException("INPUT_INVALID");
          }
        }
        // The nonce goes into extData and transaction; onResp matches a pay response to this
        // attempt by it.
        String nonce = UUID.randomUUID().toString();
        PayReq request = new PayReq();
        request.extData = nonce;
        request.transaction = nonce;
        // The app id is always the built-in one, never taken from the payload.
        request.appId = PROD_APP_ID;
        request.partnerId = payField(payload, "partnerId", 64);
        request.prepayId = payField(payload, "prepayId", 200);
        request.packageValue = payField(payload, "package", 200);
        request.nonceStr = payField(payload, "nonceStr", 128);
        request.timeStamp = payField(payload, "timeStamp", 20);
        request.sign = payField(payload, "sign", 1024);
        // After start, this promise only resolves, with {"status": result}, where result is
        // whatever string the session finishes with, e.g. "paid" or "unknown".
        paySession.start(request.prepayId, nonce, result -> {
          try {
            promise.resolve(new JSONObject().put("status", result).toString());
          } catch (JSONException exception) {
            throw new RuntimeException(exception);
          }
          return Unit.INSTANCE;
        });
        // Send failures after start finish the session ("failed" if refused, "unknown" if thrown)
        // instead of rejecting.
        try {
          if (!Objects.requireNonNull(api).sendReq(request)) {
            paySession.finish("failed");
          }
        } catch (Exception exception) {
          paySession.finish("unknown");
        }
      } catch (Exception exception) {
        promise.reject(code(exception), "操作未完成");
      }
    });
  }

  @Override
  public void auth(Promise promise) {
    handler.post(() -> {
      try {
        if (pendingAuth != null || paySession.current != null || pending != null) {
          throw new IllegalStateException("DEVICE_BUSY");
        }
        JSONObject status = status();
        if (!status.getBoolean("configured")) {
          throw new IllegalStateException("CHANNEL_UNAVAILABLE");
        }
        if (!status.getBoolean("installed")) {
          throw new IllegalStateException("WECHAT_NOT_INSTALLED");
        }
        if (!status.getBoolean("enabled")) {
          throw new IllegalStateException("CHANNEL_UNSUPPORTED");
        }
        String state = UUID.randomUUID().toString().replace("-", "");
        // State and promise are stored before sendReq so a response can be matched to them.
        authState = state;
        pendingAuth = promise;
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        if (!Objects.requireNonNull(api).sendReq(request)) {
          pendingAuth = null;
          authState = null;
          promise.reject("CHANNEL_SEND_FAILED", "操作未完成");
        }
      } catch (Exception exception) {
        // If the busy check threw, pendingAuth belongs to another call and is left in place.
        if (pendingAuth == promise) {
          pendingAuth = null;
          authState = null;
        }
        promise.reject(code(exception), "操作未完成");
      }
    });
  }

  @Override
  public void cancel() {
    handler.post(() -> {
      // Settles a pending send as PAGE_CLOSED and rejects a pending auth; a payment in progress is
      // not touched.
      finish("PAGE_CLOSED");
      if (pendingAuth != null) {
        pendingAuth.reject("AUTH_CANCELLED", "已取消");
      }
      pendingAuth = null;
      authState = null;
    });
  }

  @Override
  public void onReq(BaseReq request) {
  }

  @Override
  public void onResp(BaseResp response) {
    handler.post(() -> {
      // Pay responses never fall through to the send path, even when no attempt is active.
      if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
        if (response instanceof PayResp) {
          PayResp payResponse = (PayResp) response;
          String prepayId = payResponse.prepayId;
          String extData = payResponse.extData;
          int errCode = response.errCode;
          PaymentAttempt attempt = paySession.current;
          if (attempt != null) {
            String expectedPrepayId = attempt.prepayId;
            // 有 extData 时按 nonce 匹配；否则按 prepayId 匹配且该单未定论过。
            boolean matches = extData != null && extData.length() != 0
              ? extData.equals(attempt.nonce)
                && (prepayId == null || prepayId.length() == 0 || prepayId.equals(expectedPrepayId))
              : Objects.equals(prepayId, expectedPrepayId) && !paySession.completedIds.contains(expectedPrepayId);
            if (matches) {
              // ERR_OK maps to paid, ERR_USER_CANCEL to cancelled, and any other value to failed.
              paySession.finish(errCode != BaseResp.ErrCode.ERR_USER_CANCEL
                ? errCode != BaseResp.ErrCode.ERR_OK ? "failed" : "paid" : "cancelled");
            }
          }
        }
        return;
      }
      if (response.getType() == ConstantsAPI.COMMAND_SENDAUTH && response instanceof SendAuth.Resp) {
        settleAuth((SendAuth.Resp) response);
        return;
      }
      // All other command types can only settle the pending send.
      PendingRequest current = pending;
      if (current == null) {
        return;
      }
      PendingPayment receipt = current.receipt;
      BaseReq request = receipt.prepared.request;
      // A response settles the pending send only when receipt.open is set and both the transaction
      // and the command type equal those of the request that was sent. Anything else is dropped.
      if (!receipt.open
        || !Objects.equals(response.transaction, request.transaction)
        || response.getType() != request.getType()) {
        return;
      }
      // User cancel resolves as cancelled; denied and unsupported get their own codes; every other
      // error becomes CHANNEL_SEND_FAILED.
      switch (response.errCode) {
        case BaseResp.ErrCode.ERR_OK:
          receipt.complete(null, false);
          break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
          receipt.complete(null, true);
          break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
          receipt.complete("CHANNEL_AUTH_DENIED", false);
          break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
          receipt.complete("CHANNEL_UNSUPPORTED", false);
          break;
        default:
          receipt.complete("CHANNEL_SEND_FAILED", false);
          break;
      }
    });
  }

  @Override
  public void onHostPause() {
    // 支付进行中离开前台：记下已进入后台，并取消已有计时。
    handler.post(() -> {
      if (paySession.current != null) {
        paySession.backgrounded = true;
        Function0<Unit> timer = paySession.timer;
        if (timer != null) {
          timer.invoke();
        }
        paySession.timer = null;
      }
    });
  }

  @Override
  public void onHostResume() {
    // 从后台回到前台后 1.5 秒仍未收到支付结果时，交由支付会话处理。
    handler.post(() -> {
      PaymentAttempt attempt = paySession.current;
      if (attempt == null || !paySession.backgrounded) {
        return;
      }
      // Any earlier timer is cancelled first so only one timeout is armed per resume.
      Function0<Unit> timer = paySession.timer;
      if (timer != null) {
        timer.invoke();
      }
      paySession.timer = paySession.scheduler.invoke(1500L, new AttemptTimeoutAction(paySession, attempt, 0));
    });
  }

  @Override
  public void onHostDestroy() {
    // Host destruction settles any payment attempt as unknown.
    handler.post(() -> paySession.finish("unknown"));
  }

  @Override
  public void invalidate() {
    handler.post(() -> {
      // Teardown settles send, then payment, then auth, before detaching the API, so no promise is
      // left hanging.
      finish("PAGE_CLOSED");
      paySession.finish("unknown");
      context.removeLifecycleEventListener(WechatModule.this);
      if (pendingAuth != null) {
        pendingAuth.reject("AUTH_CANCELLED", "已取消");
      }
      pendingAuth = null;
      authState = null;
      if (api != null) {
        api.detach();
      }
      api = null;
      WeakReference<WechatModule> weak = current;
      if (weak != null && weak.get() == WechatModule.this) {
        current = null;
      }
    });
    // Runs immediately, before the posted teardown above.
    super.invalidate();
  }

  private JSONObject status() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, JSONException {
    boolean bound = bound();
    if (api == null) {
      // When unbound the API is created without an app id, and enabled below stays false.
      IWXAPI created = WXAPIFactory.createWXAPI(context, bound ? PROD_APP_ID : null, true);
      created.setLogImpl(new WxLogger());
      api = created;
    }
    boolean installed = Objects.requireNonNull(api).isWXAppInstalled();
    // Short-circuit means registerApp is only called when bound and installed.
    boolean enabled = bound && installed && Objects.requireNonNull(api).registerApp(PROD_APP_ID);
    // miniSupported needs enabled and a supported API level of at least MINIPROGRAM_SUPPORTED_SDK_INT.
    boolean miniSupported = enabled && Objects.requireNonNull(api).getWXAppSupportAPI()
      >= com.tencent.mm.opensdk.constants.Build.MINIPROGRAM_SUPPORTED_SDK_INT;
    return new JSONObject()
      .put("configured", bound)
      .put("installed", installed)
      .put("enabled", enabled)
      .put("authSupported", enabled)
      .put("miniSupported", miniSupported);
  }

  private boolean bound() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    Pattern appIdPattern = Pattern.compile("^wx[A-Za-z0-9]{16}$");
    boolean appIdMatches = appIdPattern.matcher(PROD_APP_ID).matches();
    // The app id must be wx followed by 16 letters or digits, and the running package must match.
    if (!appIdMatches || !PROD_PACKAGE.equals(context.getPackageName())) {
      return false;
    }
    Pattern certPattern = Pattern.compile("^[A-Fa-f0-9]{64}$");
    if (!certPattern.matcher(PROD_CERT).matches()) {
      return false;
    }
    Signature[] signatures;
    // On API 28 and later the current APK signers come from SigningInfo; older releases use
    // GET_SIGNATURES.
    if (Build.VERSION.SDK_INT >= 28) {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo signingInfo = packageInfo.signingInfo;
      signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
    } else {
      PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      signatures = packageInfo.signatures;
    }
    // Exactly one signer is required, so the loop checks a single certificate.
    if (signatures == null || signatures.length != 1) {
      return false;
    }
    for (Signature signature : signatures) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(signature.toByteArray());
      StringBuilder hex = new StringBuilder();
      for (byte value : hash) {
        // Each byte becomes two lowercase hex digits, so -1 gives "ff" and a 32-byte digest gives
        // 64 characters.
        hex.append(String.format("%02x", value));
      }
      if (hex.toString().equalsIgnoreCase(PROD_CERT)) {
        return true;
      }
    }
    return false;
  }

  private void finish(String code) {
    // A no-op when no send is pending.
    if (pending != null) {
      pending.receipt.complete(code, false);
    }
  }

  private void settleAuth(SendAuth.Resp response) {
    Promise promise = pendingAuth;
    if (promise == null) {
      return;
    }
    // Cleared before checking, so a second auth response finds no promise and is ignored.
    pendingAuth = null;
    String expected = authState;
    authState = null;
    // An ERR_OK response with an empty code or a mismatched state falls through to AUTH_FAILED.
    if (response.errCode == BaseResp.ErrCode.ERR_OK
      && response.code != null
      && response.code.length() > 0
      && Objects.equals(response.state, expected)) {
      try {
        promise.resolve(new JSONObject()
          .put("code", response.code)
          .put("state", response.state)
          .toString());
      } catch (JSONException exception) {
        throw new RuntimeException(exception);
      }
    } else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      promise.reject("AUTH_CANCELLED", "已取消");
    } else {
      promise.reject("AUTH_FAILED", "微信登录未完成");
    }
  }

  private static String code(Exception exception) {
    String message = exception.getMessage();
    if (message != null) {
      // Only messages made of capitals and underscores pass as codes, e.g. DEVICE_BUSY; anything
      // else maps to CHANNEL_SEND_FAILED.
      Pattern pattern = Pattern.compile("^[A-Z_]+$");
      if (pattern.matcher(message).matches()) {
        return message;
      }
    }
    return "CHANNEL_SEND_FAILED";
  }

  private static String payField(JSONObject object, String key, int maximum) throws JSONException {
    String value = object.getString(key);
    Objects.requireNonNull(value);
    // Values must be 1 to maximum characters with no line breaks; a 21-character timeStamp fails
    // with INPUT_INVALID.
    if (value.length() <= 0 || value.length() > maximum || value.contains("\n") || value.contains("\r")) {
      throw new IllegalArgumentException("INPUT_INVALID");
    }
    return value;
  }
}
