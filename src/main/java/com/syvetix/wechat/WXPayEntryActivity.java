/*
 * Hands every intent it gets to WechatIntentDispatcher and closes immediately, leaving no screen
 * of its own behind.
 */
package com.syvetix.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechat.bridge.WechatIntentDispatcher;

public final class WXPayEntryActivity extends Activity {
  @Override
  final public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WechatIntentDispatcher.dispatchIntent(getIntent());
    this.finish();
  }

  @Override
  final public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // When the existing instance is reused, the new intent arrives here instead of onCreate and
    // needs the same dispatch.
    WechatIntentDispatcher.dispatchIntent(intent);
    this.finish();
  }
}
