/*
 * Checks how MainActivity reacts to the payment extras handed back by the pay entry, by reading
 * the messages it logs under the "MainActivity" tag. The first test sends four intents through
 * newIntent and takes the last log line after each one; the second compares onCreate's logging
 * with and without a started React host.
 */
package im.maka.huiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.syvetix.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.reactnative.StandInReactHost;

/** MainActivity takes the WeChat payment result or error that the pay entry hands back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityResultTest {

  /**
   * Collects only the message text for the activity's tag, in the order it was logged.
   */
  private static List<String> logs() {
    List<String> logs = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) logs.add(item.msg);
    return logs;
  }

  @Test
  public void j02_takesTheResultOrErrorExtrasByNewIntent() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Intent result = new Intent().putExtra("wechat_payment_result", true).putExtra("payment_timestamp", 1234L);
    Intent[] intents = {result, new Intent().putExtra("wechat_payment_error", "无法处理微信回调"),
        new Intent().putExtra("wechat_payment_error", (String) null), new Intent()};
    List<String> taken = new ArrayList<>();
    // Only the latest log line after each intent is kept, so each intent has to produce a line of
    // its own.
    for (Intent intent : intents) {
      controller.newIntent(intent);
      List<String> logs = logs();
      taken.add(logs.get(logs.size() - 1));
    }
    // After newIntent the activity's intent is the last one delivered.
    assertSame(intents[3], controller.get().getIntent());
    // In order: the success with its timestamp, the error text, a null error shown as the generic
    // fallback, and an intent with no extras.
    assertEquals("[收到微信支付成功结果，时间戳: 1234, 微信支付处理失败: 无法处理微信回调, 微信支付处理失败: 未知错误, 没有微信支付结果，正常启动]",
        taken.toString());
  }

  @Test
  public void coldStart_isNoLiveReactContext_andDropsSavedState() {
    // With no started host, creating with a saved Bundle logs the cold-start message.
    Robolectric.buildActivity(MainActivity.class).create(new Bundle());
    assertEquals(true, logs().contains("检测到冷启动，清理savedInstanceState防止状态恢复失败"));
    ShadowLog.clear();
    ((StandInReactHost) ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost()).start();
    Robolectric.buildActivity(MainActivity.class).create(new Bundle());
    assertEquals(false, logs().contains("检测到冷启动，清理savedInstanceState防止状态恢复失败"));
    assertEquals(true, logs().contains("onCreate 被调用，冷启动状态: false"));
  }
}
