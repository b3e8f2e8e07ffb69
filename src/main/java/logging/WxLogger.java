package logging;

import android.util.Log;

import com.tencent.mm.opensdk.utils.ILog;

/**
 * Hands the WeChat SDK's log lines to android.util.Log at the same level.
 */
public final class WxLogger implements ILog {
  @Override
  public void v(String tag, String msg) {
    Log.v(tag, msg);
  }

  @Override
  public void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  @Override
  public void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  @Override
  public void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  @Override
  public void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
