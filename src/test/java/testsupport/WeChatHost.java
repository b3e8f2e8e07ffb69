package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;

/**
 * Stand-in for the WeChat host program, which this machine lacks: a package com.tencent.mm in
 * Robolectric's package manager that the real SDK 6.8.34 accepts (its public signing certificate, as
 * the SDK itself expects it, the pay entry meta-data it reads, a launcher activity), and WeChat's answer intent in the
 * SDK's channel format. It decides nothing: a run says what WeChat answers.
 */
public final class WeChatHost {
  public static final String PACKAGE = "com.tencent.mm";
  private static final int SDK_VERSION = 638067200;

  private WeChatHost() {}

  public static void install(Context context) throws Exception {
    Field expected = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
    expected.setAccessible(true);
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.signatures = new Signature[] {new Signature((String) expected.get(null))};
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", SDK_VERSION);
    info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
        "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
    shadowOf(context.getPackageManager()).installPackage(info);
    ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Launcher");
    IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
    main.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
  }

  /** WeChat's answer (a BaseResp) or request (a BaseReq), as its channel hands it to the app's entry activity. */
  public static Intent answer(Context context, Class<?> entryActivity, Object message) {
    Bundle bundle = new Bundle();
    if (message instanceof BaseResp) ((BaseResp) message).toBundle(bundle); else ((BaseReq) message).toBundle(bundle);
    String content = "weixin://sendresp";
    return new Intent(context, entryActivity).putExtras(bundle)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", SDK_VERSION)
        .putExtra("_mmessage_appPackage", PACKAGE)
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, SDK_VERSION, PACKAGE));
  }
}
