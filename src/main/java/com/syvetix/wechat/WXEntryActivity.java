/*
 * Forwards each intent it receives to WechatIntentDispatcher, then finishes at once so no screen
 * of its own stays up.
 */
package com.syvetix.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechat.bridge.WechatIntentDispatcher;

public final class WXEntryActivity extends Activity {
  @Override
  final public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WechatIntentDispatcher.dispatchIntent(getIntent());
    this.finish();
  }

  @Override
  final public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A reused running instance gets later intents here rather than in onCreate, so they are
    // dispatched too.
    WechatIntentDispatcher.dispatchIntent(intent);
    this.finish();
  }
}
