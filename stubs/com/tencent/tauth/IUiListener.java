// Plain stand-in for the QQ sign-in SDK (com.tencent.tauth): the listener the app hands to
// Tencent.loginServerSide; a run delivers the sign-in answer through it.
package com.tencent.tauth;

public interface IUiListener {
  void onComplete(Object response);

  void onError(UiError error);

  void onCancel();

  void onWarning(int code);
}
