/*
 * Tests CommonUtilsModule taken from the current React context, comparing each promise's answer
 * with what the platform reports under Robolectric. RecordingPromise keeps the resolved value, the
 * reject code and message, and a count of settlements. map fails the test with the reject code
 * when a call was rejected, and otherwise returns the resolved map. Video downloads settle on
 * another thread, so await polls the settlement count while idling the main looper.
 */
package com.garlanex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import standin.reactnative.StandInReactContext;
import testsupport.AppContext;
import testsupport.RecordingPromise;

/** CommonUtilsModule as registered by CommonPackage. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsModuleTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInReactContext ctx;

  private CommonUtilsModule module() {
    // ctx is kept so event tests can read what the module emitted through ctx.events.
    ctx = AppContext.current();
    return (CommonUtilsModule) ctx.getNativeModule("CommonUtilsModule");
  }

  private static ReadableMap map(RecordingPromise p) {
    // The code is the assertion's message, so a rejected call reports its code when the test
    // fails.
    assertNull(p.message, p.code);
    return (ReadableMap) p.value;
  }

  @Test
  public void queriesAnswerTheDevicesValues() throws Exception {
    CommonUtilsModule m = module();
    RecordingPromise device = new RecordingPromise(), appInfo = new RecordingPromise(), id = new RecordingPromise(),
        storage = new RecordingPromise(), net = new RecordingPromise(), lang = new RecordingPromise(),
        battery = new RecordingPromise(), memory = new RecordingPromise();
    m.getDeviceInfo(device);
    m.getAppInfo(appInfo);
    m.getDeviceId(id);
    m.getStorageInfo(storage);
    m.getNetworkInfo(net);
    m.getSystemLanguage(lang);
    m.getBatteryInfo(battery);
    m.getMemoryInfo(memory);
    assertEquals(Build.MODEL, map(device).getString("model"));
    assertEquals(Build.VERSION.SDK_INT, map(device).getInt("sdkVersion"));
    assertEquals("im.maka.sgb", map(appInfo).getString("packageName"));
    assertEquals("1.0.0", map(appInfo).getString("versionName"));
    // The expected app name is the label resource of the application info, read the same way the
    // module would have to.
    assertEquals(app.getString(app.getApplicationInfo().labelRes), map(appInfo).getString("appName"));
    assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), id.value);
    ReadableMap internal = map(storage).getMap("internal");
    // used must equal total minus free exactly; the delta is 0.
    assertEquals(internal.getDouble("total") - internal.getDouble("free"), internal.getDouble("used"), 0);
    assertEquals("unknown", map(net).getString("type"));
    assertEquals(java.util.Locale.getDefault().getLanguage(), map(lang).getString("language"));
    assertEquals(-1, map(battery).getInt("level"));
    assertEquals(Runtime.getRuntime().maxMemory(), map(memory).getDouble("maxMemory"), 0);

    RecordingPromise before = new RecordingPromise(), after = new RecordingPromise();
    // false before the grant and true after it, so each call reads the current permission state
    // and does not reuse an earlier answer.
    m.checkPermission(Manifest.permission.CAMERA, before);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    m.checkPermission(Manifest.permission.CAMERA, after);
    assertEquals(false, before.value);
    assertEquals(true, after.value);

    File file = File.createTempFile("size", ".bin");
    Files.write(file.toPath(), new byte[42]);
    RecordingPromise exists = new RecordingPromise(), size = new RecordingPromise(), missing = new RecordingPromise(),
        missingSize = new RecordingPromise();
    m.fileExists(file.getPath(), exists);
    m.getFileSize(file.getPath(), size);
    m.fileExists(file.getPath() + ".none", missing);
    m.getFileSize(file.getPath() + ".none", missingSize);
    assertEquals(true, exists.value);
    // a Double, as React Native carries numbers to JS (a Long cannot cross)
    assertEquals(42.0, size.value);
    assertEquals(false, missing.value);
    // For a missing file, fileExists resolves false, while getFileSize rejects with this message.
    assertEquals("File does not exist", missingSize.message);
  }

  @Test
  public void sendEventReachesJsAndLogWritesAtTheNamedLevel() {
    CommonUtilsModule m = module();
    JavaOnlyMap params = JavaOnlyMap.of("k", "v", "n", 2.0);
    // Each emitted event is recorded as {name, params}; the last entry is the newest one.
    m.sendEvent("CommonEvent", params);
    Object[] event = ctx.events.get(ctx.events.size() - 1);
    assertEquals("CommonEvent", event[0]);
    // a writable copy of JS's map: JS's own (read-only) map cannot be emitted back
    assertNotSame(params, event[1]);
    assertTrue(event[1] instanceof WritableMap);
    assertEquals(params.toHashMap(), ((ReadableMap) event[1]).toHashMap());
    m.sendEvent("NoParams", null);
    assertArrayEquals(new Object[]{"NoParams", null}, ctx.events.get(ctx.events.size() - 1));

    // Level names match regardless of case. The assert below shows that "verbose" is written at
    // DEBUG, not VERBOSE.
    for (String level : new String[]{"ERROR", "warn", "Info", "debug", "verbose"}) m.log(level, "JsLog", level);
    List<Integer> types = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsLog")) types.add(item.type);
    assertEquals(List.of(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.DEBUG), types);
  }

  @Test
  public void downloadMp4ToGalleryNeedsThePermissionThenSavesThroughMediaStore() throws Exception {
    CommonUtilsModule m = module();
    RecordingPromise check = new RecordingPromise(), denied = new RecordingPromise();
    m.checkVideoSavePermission(check);
    // On API 35, the level Robolectric runs here, the module asks for READ_MEDIA_VIDEO, which is
    // not yet granted.
    assertEquals(false, map(check).getBoolean("hasPermission"));
    assertEquals("READ_MEDIA_VIDEO", map(check).getString("permissionName"));
    assertEquals(35, map(check).getInt("androidVersion"));
    // Without the permission the download rejects with PERMISSION_DENIED; port 1 serves nothing
    // either way.
    m.downloadMp4ToGallery("http://127.0.0.1:1/v.mp4", denied);
    assertEquals("PERMISSION_DENIED", denied.code);

    byte[] video = "not really an mp4, but bytes".getBytes();
    // A local JDK HTTP server on a free port (0 picks one) serves fixed bytes at /v.mp4; any other
    // path gets the server's 404.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/v.mp4", exchange -> {
      exchange.sendResponseHeaders(200, video.length);
      exchange.getResponseBody().write(video);
      exchange.close();
    });
    server.start();
    try {
      shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
      ShadowContentResolver resolver = shadowOf(app.getContentResolver());
      ByteArrayOutputStream gallery = new ByteArrayOutputStream();
      // Routes writes to the first inserted video row's URI into gallery, so the saved bytes can
      // be compared.
      resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      RecordingPromise saved = new RecordingPromise(), notFound = new RecordingPromise();
      m.downloadMp4ToGallery(base + "/v.mp4", saved);
      await(saved);
      assertEquals(true, saved.value);
      assertArrayEquals(video, gallery.toByteArray());
      ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
      assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
      assertEquals("DCIM/Camera", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
      assertTrue(row.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches("video_\\d+\\.mp4"));
      // After writing, the module updates the row to IS_PENDING = 0 so the gallery shows the
      // video.
      assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Video.Media.IS_PENDING));

      m.downloadMp4ToGallery(base + "/missing.mp4", notFound);
      await(notFound);
      // A 404 response rejects with the generic ERROR code and this fixed message.
      assertEquals("ERROR", notFound.code);
      assertEquals("下载或保存视频失败", notFound.message);
    } finally {
      server.stop(0);
    }
  }

  private static void await(RecordingPromise p) throws InterruptedException {
    // At most 200 rounds of 50 ms, about 10 seconds, before the caller's asserts run on whatever
    // has settled.
    for (int i = 0; i < 200 && p.settled == 0; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void openAppStoreRatingTriesMarketThenWebThenRejects() {
    CommonUtilsModule m = module();
    RecordingPromise none = new RecordingPromise(), web = new RecordingPromise(), market = new RecordingPromise();
    // No activity handles either URI yet, so both attempts fail and the call rejects with ERROR.
    m.openAppStoreRating(none);
    assertEquals("ERROR", none.code);

    Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=im.maka.sgb");
    // Only the web page is handled here, so the module falls back to it and resolves true.
    handle(webUri, "browser");
    m.openAppStoreRating(web);
    assertEquals(true, web.value);
    assertEquals(webUri, shadowOf(app).getNextStartedActivity().getData());

    // Once the market URI is handled too, it is opened first and the web page is not used.
    handle(Uri.parse("market://details?id=im.maka.sgb"), "store");
    m.openAppStoreRating(market);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("market://details?id=im.maka.sgb", started.getDataString());
    // The flags are exactly FLAG_ACTIVITY_NEW_TASK, which starting an activity from the
    // application context needs.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    assertEquals(true, market.value);
  }

  /**
   * Registers one activity for ACTION_VIEW on uri, so the package manager resolves that intent and
   * the start is recorded by the shadow application.
   */
  private void handle(Uri uri, String pkg) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg;
    info.activityInfo.name = pkg + ".Main";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
  }
}
