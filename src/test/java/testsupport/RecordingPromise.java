/*
 * Every resolve or reject adds one to settled and overwrites the recorded fields, so a test can
 * tell a pending promise (0) from a double settle (2). Every reject overload passes its arguments
 * to the four-argument form and fills the missing parts with null.
 */
package testsupport;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** The Promise that JS hands a module: records how, and how often, it was settled. */
public final class RecordingPromise implements Promise {
  public int settled;
  public Object value;
  public String code;
  public String message;
  public Throwable error;
  public WritableMap userInfo;

  /**
   * Resolve leaves code, message and error as they were, so a reject followed by a resolve still
   * reads as not resolved.
   */
  @Override public void resolve(Object value) { settled++; this.value = value; }
  @Override public void reject(String code, String message) { reject(code, message, null, null); }
  @Override public void reject(String code, Throwable error) { reject(code, null, error, null); }
  @Override public void reject(String code, String message, Throwable error) { reject(code, message, error, null); }
  @Override public void reject(Throwable error) { reject(null, null, error, null); }
  @Override public void reject(Throwable error, WritableMap userInfo) { reject(null, null, error, userInfo); }
  @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
  @Override public void reject(String code, Throwable error, WritableMap userInfo) { reject(code, null, error, userInfo); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
  @Override public void reject(String message) { reject(null, message, null, null); }

  @Override
  public void reject(String code, String message, Throwable error, WritableMap userInfo) {
    settled++;
    this.code = code;
    // When no message is given, the throwable's message is used; reject("E", new Exception("x"))
    // records message "x".
    this.message = message != null ? message : error != null ? error.getMessage() : null;
    this.error = error;
    this.userInfo = userInfo;
  }

  /**
   * This is true only after at least one settle and only if no rejection has recorded a code,
   * message or error.
   */
  public boolean resolved() { return settled > 0 && code == null && message == null && error == null; }
}
