package com.syvetix.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes each incoming intent to WechatModule, then finishes at once without showing UI.
 */
public final class WXEntryActivity extends Activity {
  @Override
  final public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WechatModule.Companion.dispatchIntent(getIntent());
    this.finish();
  }

  @Override
  final public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    WechatModule.Companion.dispatchIntent(intent);
    this.finish();
  }
}
