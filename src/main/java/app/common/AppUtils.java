/*
 * Holds static helpers with no shared flow between most of them. A 24-character key derived from
 * the package name, cached in cachedKey, encrypts and decrypts values kept in the default
 * SharedPreferences through s_2 and O0.a_2. Other helpers intercept and resume coroutine
 * continuations, wrap and rethrow failures, locate an emoji metadata table inside a mapped font
 * file, map resize-mode strings and install a view listener.
 */
package app.common;

import B.c0_2;

import D3.m;

import F1.p_2;

import H4.t_2;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import i4.Unit;

import j4.s_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

import kotlin.jvm.functions.Function2;

import v3.l_2;

import x4.Intrinsics;

public abstract class AppUtils {

  /**
   * Filled lazily by getCachedPackageKey and never reset; after the first call the context passed
   * there is ignored.
   */
  public static String cachedKey;

  // 24-character key: package name padded with zeros
  public static String getPackageKey() {
    String pkg;
    try {
      pkg = d1.a_2.g.getApplicationContext().getPackageName();
    } catch (Throwable e) {
      A0.a_2.f(e);
      pkg = "";
    }
    // The 28 zeros make the string at least 24 characters, so substring cannot fail. For example
    // "com.example.app" (15 chars) becomes "com.example.app000000000", and longer names are cut.
    return (pkg + "0000000000000000000000000000").substring(0, 24);
  }

  public static String getCachedPackageKey(android.content.Context context) {
    if (TextUtils.isEmpty(cachedKey)) {
      String pkg;
      try {
        pkg = context.getApplicationContext().getPackageName();
      } catch (Throwable e) {
        A0.a_2.f(e);
        pkg = "";
      }
      cachedKey = (pkg + "0000000000000000000000000000").substring(0, 24);
    }
    return cachedKey;
  }

  /**
   * Returns the decrypted value or null, never def directly. When the key is absent, getString
   * returns def, which then goes through the same decoding and decryption, so an empty def yields
   * null.
   */
  public static synchronized String readEncryptedPref(
      android.content.Context context, b1.b_2 logger, String key, String def) {
    try {
      android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      String ret = sp.getString(key, def);
      String originRet = null;
      if (!TextUtils.isEmpty(ret)) {
        String cipherKey = getCachedPackageKey(context);
        try {
          byte[] originKey = O0.a_2.c(ret);
          originRet = new String(s_2.c(originKey, cipherKey, key));
        } catch (Exception ignored) {
        }
      }
      // Logs when stored text exists but nothing decrypted, including the key and the stored text.
      if (!TextUtils.isEmpty(ret) && TextUtils.isEmpty(originRet)) {
        J0.f_2.l(logger, "cp", "TriDesEncryptError", key + "," + ret);
      }
      return originRet;
    } catch (Exception e) {
      A0.a_2.f(e);
    }
    return null;
  }

  /**
   * Encrypts with s_2.d using the package key and the preference key, then encodes with O0.a_2.a.
   * If either step throws, encryptedA stays null, and putString with null removes the key.
   */
  public static synchronized void writeEncryptedPref(
      android.content.Context context, b1.b_2 logger, String key, String value) {
    try {
      String payload = getCachedPackageKey(context);
      String encryptedA = null;
      try {
        encryptedA = O0.a_2.a(s_2.d(value.getBytes(), payload, key));
      } catch (Exception ignored) {
      }
      if (!TextUtils.isEmpty(value) && TextUtils.isEmpty(encryptedA)) {
        J0.f_2.l(logger, "cp", "TriDesDecryptError", key);
      }
      android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      android.content.SharedPreferences.Editor editor = sp.edit();
      // apply() writes to disk asynchronously.
      editor.putString(key, encryptedA).apply(); // 加密后再存储
    } catch (Throwable e) {
      A0.a_2.f(e);
    }
  }

  /**
   * Pairs with throwIfFailure, which unwraps the throwable again.
   */
  public static final i4.d_2 wrapFailure(Throwable thr) {
    Intrinsics.f("exception", thr);
    return new i4.d_2(thr);
  }

  /**
   * Only o4.b_2 continuations are changed. The first call looks up the interceptor under key
   * m4.d_2.a in the context, wraps the continuation in M4.g or keeps it when none exists, and
   * caches the result in impl.c so later calls return the same object.
   */
  public static m4.c_2 intercept(m4.c_2 continuation) {
    Intrinsics.f("<this>", continuation);
    o4.b_2 impl = continuation instanceof o4.b_2 ? (o4.b_2) continuation : null;
    if (impl != null && (continuation = impl.c) == null) {
      m4.e_2 interceptor =
          (m4.e_2)
              (((o4.b_2) impl)
                      .getContext())
                  .e(
                      m4.d_2
                          .a);
      continuation = interceptor != null ? new M4.g((t_2) interceptor, impl) : impl;
      impl.c = continuation;
    }
    return continuation;
  }

  public static final boolean isNaN(float value) {
    // Float.compare treats NaN as equal to NaN, unlike ==, so this is true only for NaN.
    return Float.compare(value, Float.NaN) == 0;
  }

  /**
   * Reads the font's table directory big-endian to find the metadata table, then scans its data
   * maps for one of two emoji tags.
   */
  public static Q.b_2 readFontTable(MappedByteBuffer buffer) throws IOException {
    ByteBuffer byteBuffer = buffer.duplicate();
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    // skip version (4 bytes)
    byteBuffer.position(byteBuffer.position() + 4);

    int numTables = byteBuffer.getShort() & 0xffff;
    // More than 100 tables is treated as malformed input.
    if (numTables > 100) {
      throw new IOException("Cannot read metadata.");
    }
    // skip searchRange, entrySelector, rangeShift
    byteBuffer.position(byteBuffer.position() + 6);

    long position = -1L;
    // Each directory record is 16 bytes: tag, checksum, offset and length. position is reset to -1
    // on a mismatch, so after the loop it holds an offset only when the tag was found.
    for (int i = 0; i < numTables; i++) {
      int tag = byteBuffer.getInt();
      // skip checksum
      byteBuffer.position(byteBuffer.position() + 4);
      position = byteBuffer.getInt() & 0xFFFFFFFFL;
      // skip length
      byteBuffer.position(byteBuffer.position() + 4);
      if (1835365473 == tag) { // tag == 'meta'
        break;
      }
      position = -1;
    }

    if (position != -1) {
      // Equivalent to setting the absolute offset of the metadata table.
      byteBuffer.position(byteBuffer.position() + (int) (position - byteBuffer.position()));
      // skip 12 header bytes
      byteBuffer.position(byteBuffer.position() + 12);

      long numDataMaps = byteBuffer.getInt() & 0xFFFFFFFFL;
      for (int i = 0; i < numDataMaps; i++) {
        int tag = byteBuffer.getInt();
        long dataOffset = byteBuffer.getInt() & 0xFFFFFFFFL;
        // skip data length
        byteBuffer.getInt();
        if (1164798569 == tag || 1701669481 == tag) { // tags == 'Emji' or 'emji'
          // The data offset is relative to the metadata table's start, not the file.
          byteBuffer.position((int) (position + dataOffset));
          Q.b_2 fontTable = new Q.b_2();
          byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
          // Switches to little-endian. The int at the current position p is a relative offset:
          // with 12 there, dataPosition is p+12. If the int at dataPosition is 8, b becomes p+4,
          // and c is the short read at b.
          int dataPosition = byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position();
          fontTable.d = byteBuffer;
          fontTable.a = dataPosition;
          fontTable.b = dataPosition - byteBuffer.getInt(dataPosition);
          fontTable.c = byteBuffer.getShort(fontTable.b);
          return fontTable;
        }
      }
    }
    // Reached when no metadata table or no matching data map exists.
    throw new IOException("Cannot read metadata.");
  }

  /**
   * Does nothing when c0_2.d already returns an object for the view. Otherwise it installs m only
   * if at least one of the listed tags is set.
   */
  public static void attachTagListener(android.view.View view, int paddingDp, boolean textWatcher) {
    Intrinsics.f("view", view);
    if (c0_2.d(view) != null) {
      return;
    }
    if (!(view.getTag(2131296303) == null
        && view.getTag(2131296304) == null
        && view.getTag(2131296263) == null
        && view.getTag(2131296448) == null
        && view.getTag(2131296265) == null
        && view.getTag(2131296300) == null
        && view.getTag(2131296462) == null)) {
      c0_2.i(view, new m(view, paddingDp, textWatcher));
    }
  }

  /**
   * Builds the coroutine through function.c, intercepts it and resumes it with Unit. If anything
   * throws, including a cast failure when function is not an o4.b_2, completion receives the
   * wrapped failure before the throwable is rethrown.
   */
  public static void invokeAndResume(Function2 function, H4.a_2 receiver, H4.a_2 completion) {
    try {
      m4.c_2 continuation = intercept(((o4.b_2) function).c(receiver, completion));
      M4.a_2.g(Unit.a, continuation);
    } catch (Throwable th) {
      completion.g(wrapFailure(th));
      throw th;
    }
  }

  public static final void throwIfFailure(Object result) {
    if (result instanceof i4.d_2) {
      throw sneakyThrow(((i4.d_2) result).a);
    }
  }

  /**
   * Null and unrecognised strings fall back to p_2.d, the same value as "cover". Only non-null
   * unknown strings are logged. "repeat" and "none" both map to l_2.b.
   */
  public static final A0.a_2 parseResizeMode(String mode) {
    p_2 resize = p_2.d;
    if (mode != null) {
      switch (mode) {
        case "stretch":
          return p_2.g;
        case "center":
          return p_2.e;
        case "repeat":
          return l_2.b;
        case "none":
          return l_2.b;
        case "cover":
          return resize;
        case "contain":
          return p_2.f;
        default:
          break;
      }
    }
    if (mode != null) {
      n1.a_2.q("ReactNative", "Invalid resize mode: '" + mode + "'");
    }
    return resize;
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
