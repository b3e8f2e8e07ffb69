/*
 * Implements one Kotlin Function1 whose constructor kind picks the conversion. Kinds 0 and 1
 * format a Byte through the phone-auth and WeChat modules. Kind 2 renders a map-buffer entry as
 * key=value text. Any other kind rethrows its Exception argument unchecked.
 */
package app.auth;

import H4.p_2;

import com.facebook.react.common.mapbuffer.ReadableMapBuffer;
import com.syvetix.phone.PhoneAuthModule;
import com.syvetix.wechat.WechatModule;

import kotlin.jvm.functions.Function1;

import x4.Intrinsics;

public final class CallbackTransform implements Function1 {
  public final int kind;

  public CallbackTransform(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.kind) {
      case 0:
        return PhoneAuthModule.formatHexByte((Byte) obj);
      case 1:
        return WechatModule.formatByte((Byte) obj);
      case 2:
        o2.c_2 entry = (o2.c_2) obj;
        o2.b_2[] bufferFieldValues = ReadableMapBuffer.d;
        Intrinsics.f("entry", entry);
        StringBuilder sb = new StringBuilder();
        sb.append(entry.getKey());
        sb.append('=');
        // The entry type's ordinal selects the rendering; only ordinal 3 is wrapped in double
        // quotes, so key k with value v gives k="v". An unknown ordinal throws p_2.
        switch (entry.getType().ordinal()) {
          case 0:
            sb.append(entry.f());
            break;
          case 1:
            sb.append(entry.d());
            break;
          case 2:
            sb.append(entry.b());
            break;
          case 3:
            sb.append('"');
            sb.append(entry.c());
            sb.append('"');
            break;
          case 4:
            sb.append(entry.e().toString());
            break;
          case 5:
            sb.append(entry.a());
            break;
          default:
            throw new p_2();
        }
        // The StringBuilder itself is returned, not a String.
        return sb;
      default:
        Exception exc = (Exception) obj;
        Intrinsics.f("it", exc);
        // sneakyThrow always throws, so this throw is never reached; it only lets the branch
        // compile.
        throw sneakyThrow(exc);
    }
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception propagates unwrapped.
    throw (T) thrown;
  }
}
