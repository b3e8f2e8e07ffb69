/*
 * Tests the WeChat bridge's helpers one by one under Robolectric with native graphics, so bitmaps
 * really decode and encode. WechatMessageFactory.prepareRequest turns a JSON description into an
 * SDK request; for images it also copies the file into the cache's sgb-wechat folder and exposes
 * that copy as a content URI. Bad input fails with the error code as the exception message, mostly
 * INPUT_INVALID, after checks by checkUrl, resolveCacheFile and byte limits. PaymentSession allows
 * one attempt at a time and settles it once. PendingPayment settles a send once, either by a
 * result or by its two-minute timeout.
 */
package app.wechat.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The rules under NativeWechat's send and pay: message building, cache files, payment session, pending send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatBridgeTest {
  /**
   * A 32-character lowercase hex transaction id; prepared copies are named after it, e.g. TX +
   * ".png" in sgb-wechat.
   */
  static final String TX = "0123456789abcdef0123456789abcdef";
  /** The prefix WechatMessageFactory.resolveCacheFile requires of a source file in the cache folder. */
  static final String PREFIX = "youban-bridge-";
  final Context context = RuntimeEnvironment.getApplication();

  /**
   * Draws a gradient where red grows with x and green grows with y; for example, the pixel at x =
   * width / 2 gets red of about 127. ImageIO.write returns false when it has no writer for the
   * format, and the assert catches that case.
   */
  static File image(File file, int width, int height, String format) throws Exception {
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) picture.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
    file.getParentFile().mkdirs();
    assertTrue(ImageIO.write(picture, format, file));
    return file;
  }

  File cached(String name) { return new File(context.getCacheDir(), name); }

  /**
   * Every request in these tests uses TX as its transaction id, so expected file names and URIs
   * can be built from it.
   */
  PreparedRequest prepare(String json) throws Exception {
    return WechatMessageFactory.prepareRequest(context, new JSONObject(json), TX);
  }

  /**
   * Passes only when prepare throws an Exception whose message equals code. fail throws an
   * AssertionError, which is an Error, so the catch below does not swallow it.
   */
  void invalid(String json, String code) {
    try {
      prepare(json);
      fail(json);
    } catch (Exception e) {
      assertEquals(json, code, e.getMessage());
    }
  }

  @Test
  public void prepareRequestBuildsLinkAndLaunch() throws Exception {
    PreparedRequest link = prepare("{\"kind\":\"link\",\"scene\":1,\"title\":\"T\",\"content\":\"C\",\"url\":\"https://example.com/a\"}");
    SendMessageToWX.Req req = (SendMessageToWX.Req) link.request;
    assertEquals(1, req.scene);
    assertEquals(TX, req.transaction);
    assertEquals("T", req.message.title);
    assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    // A link carries no file, so it has no URI and no copy for cleanup to delete.
    assertNull(link.file);
    assertNull(link.uri);

    WXLaunchMiniProgram.Req launch = (WXLaunchMiniProgram.Req) prepare("{\"kind\":\"launch\",\"userName\":\"gh_abc\",\"path\":\"p\"}").request;
    assertEquals("gh_abc p " + TX, launch.userName + " " + launch.path + " " + launch.transaction);
  }

  @Test
  public void prepareRequestSharesCachedImagesAndMiniProgramsWithThumbnails() throws Exception {
    File source = image(cached(PREFIX + "share.png"), 600, 400, "png");
    PreparedRequest prepared = prepare("{\"kind\":\"image\",\"scene\":0,\"imagePath\":\"" + source + "\"}");
    // The copy keeps the source's extension and takes the transaction id as its name.
    File copy = new File(cached("sgb-wechat"), TX + ".png");
    assertEquals(copy, prepared.file);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    // The files under the sgb-wechat folder are served under the sgb_wechat path of this
    // authority; the SDK receives this URI string in place of a file path.
    assertEquals("content://im.maka.sgb.wechat.files/sgb_wechat/" + TX + ".png", prepared.uri.toString());
    SendMessageToWX.Req req = (SendMessageToWX.Req) prepared.request;
    assertEquals(prepared.uri.toString(), ((WXImageObject) req.message.mediaObject).imagePath);
    assertTrue(req.message.thumbData.length > 0);
    // cleanup deletes only the prepared copy; the caller's source file stays.
    prepared.cleanup(context);
    assertFalse(copy.exists());
    assertTrue(source.exists());

    File thumb = image(cached(PREFIX + "thumb.jpg"), 300, 300, "jpg");
    req = (SendMessageToWX.Req) prepare("{\"kind\":\"mini\",\"scene\":0,\"userName\":\"gh_abc_1\",\"path\":\"pages/a\",\"url\":\"https://example.com\",\"thumbPath\":\"" + thumb + "\"}").request;
    assertTrue(req.message.thumbData.length > 0);
    WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
    assertEquals("gh_abc_1 pages/a https://example.com", mini.userName + " " + mini.path + " " + mini.webpageUrl);

    // A mini program without thumbPath has no thumbData, which the SDK's checkArgs refuses.
    invalid("{\"kind\":\"mini\",\"scene\":0,\"userName\":\"gh_abc\",\"url\":\"https://example.com\"}", "CHANNEL_UNSUPPORTED");
    // The name has the required prefix and a .png ending, but the contents are not an image, so
    // decoding fails. The assert below shows that the failed request leaves no copy behind.
    File text = cached(PREFIX + "note.png");
    Files.write(text.toPath(), "not an image".getBytes());
    invalid("{\"kind\":\"image\",\"scene\":0,\"imagePath\":\"" + text + "\"}", "INPUT_INVALID");
    assertFalse(copy.exists());
  }

  @Test
  public void prepareRequestRefusesBadInput() throws Exception {
    // 171 three-byte characters are 513 bytes and are refused, while 170 characters (510 bytes)
    // pass. The content limit lies between the tested values in the same way: 342 characters are
    // 1026 bytes and are refused.
    String title171 = new String(new char[171]).replace('\0', '中'); // 513 UTF-8 bytes
    invalid("{\"kind\":\"link\",\"scene\":0,\"title\":\"" + title171 + "\",\"url\":\"https://example.com\"}", "INPUT_INVALID");
    prepare("{\"kind\":\"link\",\"scene\":0,\"title\":\"" + title171.substring(1) + "\",\"url\":\"https://example.com\"}");
    String content342 = new String(new char[342]).replace('\0', '中'); // 1026 UTF-8 bytes
    invalid("{\"kind\":\"link\",\"scene\":0,\"content\":\"" + content342 + "\",\"url\":\"https://example.com\"}", "INPUT_INVALID");
    // Scenes 0 and 1 are accepted elsewhere in these tests; 2 is refused.
    invalid("{\"kind\":\"link\",\"scene\":2,\"url\":\"https://example.com\"}", "INPUT_INVALID");
    invalid("{\"kind\":\"text\",\"scene\":0}", "INPUT_INVALID");
    // A mini program's userName without the gh_ start is refused, and so is a launch userName
    // containing a slash.
    invalid("{\"kind\":\"mini\",\"scene\":0,\"userName\":\"abc\",\"url\":\"https://example.com\"}", "INPUT_INVALID");
    invalid("{\"kind\":\"launch\",\"userName\":\"gh_a/b\",\"path\":\"p\"}", "INPUT_INVALID");
    try {
      // This transaction id still has 32 characters (3 + 29), but it starts with "../" and would
      // name a file outside sgb-wechat; it is refused as INPUT_INVALID.
      WechatMessageFactory.prepareRequest(context, new JSONObject("{\"kind\":\"launch\",\"userName\":\"gh_a\",\"path\":\"p\"}"), "../" + TX.substring(3));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("INPUT_INVALID", e.getMessage());
    }
  }

  @Test
  public void checkUrlTakesOnlyPublicHttpsUrls() throws Exception {
    WechatMessageFactory.checkUrl("https://example.com/a?b=c");
    // The 20-character prefix plus 4077 characters gives 4097, one over the limit; the
    // 4096-character prefix of the same URL passes below.
    String longUrl = "https://example.com/" + new String(new char[4077]).replace('\0', 'a');
    // The URLs are refused in order for: a plain http scheme, user info before the host, localhost
    // in either case, an empty host, and a length over 4096.
    for (String url : new String[]{"http://example.com", "https://user@example.com", "https://localhost/a",
        "https://LOCALHOST", "https:///a", longUrl}) {
      try {
        WechatMessageFactory.checkUrl(url);
        fail(url);
      } catch (IllegalArgumentException e) {
        assertEquals("INPUT_INVALID", e.getMessage());
      }
    }
    WechatMessageFactory.checkUrl(longUrl.substring(0, 4096));
  }

  @Test
  public void resolveCacheFileTakesOnlyPrefixedCacheFilesOfOneByteTo10MiB() throws Exception {
    File good = image(cached(PREFIX + "a.jpg"), 20, 10, "jpg");
    assertEquals(good.getCanonicalFile(), WechatMessageFactory.resolveCacheFile(context, good.getPath()));
    // 10485760 bytes is exactly 10 MiB and is accepted; the file then grows one byte, and the loop
    // below expects that size to be refused.
    File tenMiB = cached(PREFIX + "big");
    try (RandomAccessFile file = new RandomAccessFile(tenMiB, "rw")) {
      file.setLength(10485760);
      WechatMessageFactory.resolveCacheFile(context, tenMiB.getPath());
      file.setLength(10485761);
    }
    File empty = cached(PREFIX + "empty");
    empty.createNewFile();
    File shared = image(new File(cached("sgb-wechat"), TX + ".png"), 20, 10, "png");
    // The refused paths are: the oversized file, an empty file, a file in sgb-wechat without the
    // prefix, a name that looks prefixed but climbs into sgb-wechat through "..", which canonical
    // resolution exposes, and a missing file.
    for (String path : new String[]{tenMiB.getPath(), empty.getPath(), shared.getPath(),
        cached(PREFIX + "x/../sgb-wechat/" + TX + ".png").getPath(), cached(PREFIX + "missing").getPath()}) {
      try {
        WechatMessageFactory.resolveCacheFile(context, path);
        fail(path);
      } catch (IllegalArgumentException e) {
        assertEquals("INPUT_INVALID", e.getMessage());
      }
    }
  }

  @Test
  public void buildThumbnailGivesAJpegOfAtMost256PixelsAnd64KiB() throws Exception {
    // 3000x2000 comes back as 187x125, each side divided by 16 and rounded down. Dividing by 8
    // would still leave 375 pixels, more than 256, and the 3:2 shape is kept.
    File big = image(cached(PREFIX + "big.png"), 3000, 2000, "png");
    byte[] thumb = WechatMessageFactory.buildThumbnail(context, big.getPath());
    assertTrue(thumb.length <= 65536);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
    assertEquals("image/jpeg 187x125", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
  }

  @Test
  public void cleanupCacheRemovesOnlyOwnCopiesOlderThanADay() throws Exception {
    File folder = cached("sgb-wechat");
    // A day plus one minute ago, so the stale files sit clearly past the one-day cutoff.
    long old = System.currentTimeMillis() - 86400000L - 60000L;
    File stale = image(new File(folder, TX + ".png"), 4, 4, "png");
    File fresh = image(new File(folder, TX.replace('0', 'f') + ".jpg"), 4, 4, "jpg");
    File foreign = image(new File(folder, "keep.png"), 4, 4, "png");
    // Afterwards only the old file with a hex name and a .png ending is gone. A fresh jpg, an old
    // file with another name, and an old .bmp all stay, so age, name and type must all match for a
    // deletion.
    File otherType = image(new File(folder, TX + ".bmp"), 4, 4, "bmp");
    for (File file : new File[]{stale, foreign, otherType}) assertTrue(file.setLastModified(old));
    WechatMessageFactory.cleanupCache(context);
    assertFalse(stale.exists());
    assertTrue(fresh.exists() && foreign.exists() && otherType.exists());
  }

  @Test
  public void paymentSessionSettlesOnceAndTimesOutAfter90Seconds() {
    List<Object[]> timers = new ArrayList<>();
    // A fake scheduler: it records each timer as {delay, action, cancelled} and returns a cancel
    // function that only sets the flag, so tests can fire or inspect timers by hand.
    PaymentSession session = new PaymentSession((delay, action) -> {
      Object[] timer = {delay, action, false};
      timers.add(timer);
      return () -> { timer[2] = true; return Unit.INSTANCE; };
    });
    List<String> results = new ArrayList<>();
    session.start("p1", "n1", r -> { results.add((String) r); return Unit.INSTANCE; });
    assertEquals(90000L, timers.get(0)[0]);
    try {
      // A second start while p1 is still open throws, and it leaves the first attempt in place.
      session.start("p2", "n2", r -> Unit.INSTANCE);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("DEVICE_BUSY", e.getMessage());
    }
    session.finish("paid");
    // Only the first finish counts: results gets "paid" once, that attempt's timer is cancelled,
    // and p1 joins completedIds.
    session.finish("failed");
    assertEquals(true, timers.get(0)[2]);
    assertTrue(session.completedIds.contains("p1"));
    // An attempt equal in ids to p1 but not the session's object; the first timer, fired next,
    // comes after settlement and adds nothing.
    PaymentAttempt late = new PaymentAttempt("p1", "n1", r -> Unit.INSTANCE);
    ((kotlin.jvm.functions.Function0<?>) timers.get(0)[1]).invoke(); // the first attempt's 90 s run out late

    session.start("p2", "n2", r -> { results.add((String) r); return Unit.INSTANCE; });
    PaymentAttempt second = session.current;
    new AttemptTimeoutAction(session, late, 0).invoke();
    // A timeout for an attempt that is not current leaves current untouched; the second timer,
    // fired next, settles p2 as "unknown".
    assertEquals(second, session.current);
    ((kotlin.jvm.functions.Function0<?>) timers.get(1)[1]).invoke();
    session.start("p3", "n3", r -> { results.add((String) r); return Unit.INSTANCE; });
    // A timeout action for the current attempt settles it as "unknown", the same way the scheduled
    // timer does.
    new AttemptTimeoutAction(session, session.current, 0).invoke();
    assertEquals("[paid, unknown, unknown]", results.toString());
  }

  @Test
  public void paymentSessionKeepsTheLast100SettledIdsAndGoesOn() {
    PaymentSession session = new PaymentSession((delay, action) -> () -> Unit.INSTANCE);
    // For i from 0 to 100 the ids are p0, p0, p1 … p99: 101 finishes but 100 distinct ids, so the
    // repeated p0 does not grow the set.
    for (int i = 0; i <= 100; i++) { // p0 twice: 100 distinct ids
      session.start("p" + Math.max(0, i - 1), "n", r -> Unit.INSTANCE);
      session.finish("paid");
    }
    assertEquals(100, session.completedIds.size());
    // A 101st distinct id pushes out the oldest, p0, and the size stays at 100.
    session.start("p100", "n", r -> Unit.INSTANCE);
    session.finish("paid");
    assertEquals(100, session.completedIds.size());
    assertFalse(session.completedIds.contains("p0"));
    assertTrue(session.completedIds.contains("p1") && session.completedIds.contains("p100"));
  }

  @Test
  public void pendingSendCompletesOnceOrAfterTwoMinutesUnanswered() throws Exception {
    List<String> results = new ArrayList<>();
    File copy = image(new File(cached("sgb-wechat"), TX + ".png"), 4, 4, "png");
    // A PendingPayment that wraps a prepared send with a copy file; the callback records the code
    // and the cancel flag of each completion.
    PendingPayment pending = new PendingPayment(context, new PreparedRequest(new SendMessageToWX.Req(), copy, null),
        (code, cancelled) -> { results.add(code + " " + cancelled); return Unit.INSTANCE; });
    // The first completion wins and deletes the copy; the second call is ignored, as the final
    // list shows.
    pending.complete(null, true);
    pending.complete("CHANNEL_SEND_FAILED", false);
    assertFalse(copy.exists());

    // This one is never answered, so only its two-minute timer can complete it.
    new PendingPayment(context, new PreparedRequest(new SendMessageToWX.Req(), null, null),
        (code, cancelled) -> { results.add(code + " " + cancelled); return Unit.INSTANCE; });
    // After 119999 ms the timer has not fired; one more millisecond reaches 120000 ms, and it then
    // completes with CHANNEL_SEND_FAILED, not cancelled.
    ShadowLooper.idleMainLooper(119999, TimeUnit.MILLISECONDS);
    assertEquals(1, results.size());
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    assertEquals("[null true, CHANNEL_SEND_FAILED false]", results.toString());
  }
}
