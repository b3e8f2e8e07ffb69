/*
 * Turns a JSON description into a checked WeChat SDK request tagged with a 32-character hex
 * transaction id. "launch" opens a mini program directly. "link", "mini" and "image" build a share
 * message for the chat or timeline scene, with an optional JPEG thumbnail. Image shares copy the
 * source into the sgb-wechat cache folder and expose it through a FileProvider URI, both returned
 * in the PreparedRequest for later cleanup. Local paths must pass resolveCacheFile, and
 * cleanupCache removes copies older than a day.
 */
package app.wechat.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WechatMessageFactory {
    public static PreparedRequest prepareRequest(Context context, JSONObject json, String transaction)
            throws IOException, URISyntaxException, JSONException {
        // The id must be exactly 32 lowercase hex characters, so an uppercase or 31-character id
        // throws INPUT_INVALID. It later names the image copy, which is the form cleanupCache's
        // file-name pattern expects.
        Pattern transactionPattern = Pattern.compile("^[a-f0-9]{32}$");
        if (!transactionPattern.matcher(transaction).matches()) {
            throw new IllegalArgumentException("INPUT_INVALID");
        }
        // getString throws JSONException if kind is missing. Only "launch" returns early; every
        // other kind must pass the scene and length checks before its own branch is chosen.
        String kind = json.getString("kind");
        if (Objects.equals(kind, "launch")) {
            WXLaunchMiniProgram.Req launchReq = new WXLaunchMiniProgram.Req();
            launchReq.userName = json.getString("userName");
            launchReq.path = json.getString("path");
            launchReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            launchReq.transaction = transaction;
            Pattern userNamePattern = Pattern.compile("^gh_[A-Za-z0-9_]{1,64}$");
            String userName = launchReq.userName;
            // path may be at most 4096 characters. checkArgs applies the SDK's own validation
            // after the user-name check.
            if (!userNamePattern.matcher(userName).matches() || launchReq.path.length() > 4096 || !launchReq.checkArgs()) {
                throw new IllegalArgumentException("INPUT_INVALID");
            }
            return new PreparedRequest(launchReq, null, null);
        }
        // Only the session and timeline scenes pass; getInt throws JSONException when scene is
        // missing.
        int scene = json.getInt("scene");
        if (scene != SendMessageToWX.Req.WXSceneSession && scene != SendMessageToWX.Req.WXSceneTimeline) {
            throw new IllegalArgumentException("INPUT_INVALID");
        }
        // A missing title or content becomes an empty string. The limits count UTF-8 bytes, not
        // characters: 200 Chinese characters take 600 bytes and fail the 512-byte title limit.
        String title = json.optString("title", "");
        String content = json.optString("content", "");
        if (title.getBytes(StandardCharsets.UTF_8).length <= 512) {
            if (content.getBytes(StandardCharsets.UTF_8).length <= 1024) {
                // file is declared outside the try so the catch can delete a copy that was already
                // made when a later step throws.
                File file = null;
                try {
                    WXMediaMessage.IMediaObject mediaObject;
                    Uri uri = null;
                    // An unknown kind throws INPUT_INVALID, and a missing url, userName or
                    // imagePath throws JSONException.
                    switch (kind) {
                        case "link": {
                            WXWebpageObject webpageObject = new WXWebpageObject();
                            mediaObject = webpageObject;
                            String url = json.getString("url");
                            checkUrl(url);
                            webpageObject.webpageUrl = url;
                            break;
                        }
                        case "mini": {
                            WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                            miniProgramObject.userName = json.getString("userName");
                            Pattern userNamePattern = Pattern.compile("^gh_[A-Za-z0-9_]{1,64}$");
                            String userName = miniProgramObject.userName;
                            if (!userNamePattern.matcher(userName).matches()) {
                                throw new IllegalArgumentException("INPUT_INVALID");
                            }
                            miniProgramObject.path = json.optString("path", "");
                            String url = json.getString("url");
                            checkUrl(url);
                            miniProgramObject.webpageUrl = url;
                            miniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                            mediaObject = miniProgramObject;
                            break;
                        }
                        case "image": {
                            String imagePath = json.getString("imagePath");
                            File source = resolveCacheFile(context, imagePath);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Only the image header is read, so the MIME type is known without
                            // decoding pixels. outMimeType stays null for content that
                            // BitmapFactory cannot recognise.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(source.getPath(), options);
                            String mimeType = options.outMimeType;
                            if (mimeType == null) {
                                throw new IllegalStateException("INPUT_INVALID");
                            }
                            String extension;
                            // The extension comes from the detected content, not from the source
                            // name, so a PNG named .jpg is copied as .png.
                            switch (mimeType) {
                                case "image/jpeg":
                                    extension = "jpg";
                                    break;
                                case "image/webp":
                                    extension = "webp";
                                    break;
                                case "image/gif":
                                    extension = "gif";
                                    break;
                                case "image/png":
                                    extension = "png";
                                    break;
                                default:
                                    throw new IllegalStateException("INPUT_INVALID");
                            }
                            // Copies the image into the shared cache folder so WeChat can read it through the FileProvider.
                            File directory = new File(context.getCacheDir(), "sgb-wechat");
                            directory.mkdirs();
                            // Kotlin's copyTo with overwrite false throws when the target already
                            // exists. A second image share that reuses the same transaction id
                            // therefore fails while the first copy remains.
                            file = new File(directory, transaction + "." + extension);
                            FilesKt.copyTo(source, file, false, 8192);
                            // The authority must match a FileProvider declared as the package name
                            // plus ".wechat.files". getUriForFile throws IllegalArgumentException
                            // for a file outside that provider's configured paths.
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".wechat.files", file);
                            WXImageObject imageObject = new WXImageObject();
                            mediaObject = imageObject;
                            imageObject.imagePath = uri.toString();
                            break;
                        }
                        default:
                            throw new IllegalStateException("INPUT_INVALID");
                    }
                    WXMediaMessage message = new WXMediaMessage(mediaObject);
                    message.title = title;
                    message.description = content;
                    // For image shares the thumbnail defaults to the image itself. For other
                    // kinds, a missing thumbPath gives an empty string and no thumbnail. The
                    // imagePath default is read only when kind is "image".
                    String thumbPath = json.optString("thumbPath",
                            kind.equals("image") ? json.getString("imagePath") : "");
                    if (thumbPath.length() > 0) {
                        message.thumbData = buildThumbnail(context, thumbPath);
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = message;
                    req.scene = scene;
                    req.transaction = transaction;
                    if (!req.checkArgs()) {
                        throw new IllegalArgumentException("CHANNEL_UNSUPPORTED");
                    }
                    return new PreparedRequest(req, file, uri);
                } catch (Throwable th) {
                    if (file != null) {
                        file.delete();
                    }
                    throw th;
                }
            }
        }
        throw new IllegalArgumentException("INPUT_INVALID");
    }

    public static void checkUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (url.length() <= 4096) {
            String scheme = uri.getScheme();
            if (Objects.equals(scheme, "https") && uri.getHost() != null && uri.getRawUserInfo() == null) {
                // Rejects loopback, private and link-local hosts as well as bracketed IPv6 literals.
                Pattern privateHostPattern = Pattern.compile("^(localhost|127\\.|10\\.|192\\.168\\.|169\\.254\\.|172\\.(1[6-9]|2[0-9]|3[01])\\.|0\\.|\\[)",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // Case is ignored, so uppercase LOCALHOST also matches; the ^ anchor checks only
                // the host's start.
                String host = uri.getHost();
                if (!privateHostPattern.matcher(host).find()) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException("INPUT_INVALID");
    }

    public static void cleanupCache(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        File directory = new File(context.getCacheDir(), "sgb-wechat");
        File[] listFiles = directory.listFiles();
        if (listFiles == null) {
            return;
        }
        ArrayList<File> staleFiles = new ArrayList<>();
        for (File candidate : listFiles) {
            if (candidate.isFile()) {
                // Only names shaped like prepareRequest's copies are candidates: a 32-hex
                // transaction id plus one of the four image extensions. Other files in the folder
                // are left alone.
                Pattern namePattern = Pattern.compile("^[a-f0-9]{32}\\.(png|jpg|webp|gif)$");
                String name = candidate.getName();
                // Only shared copies older than one day are removed.
                if (namePattern.matcher(name).matches() && currentTimeMillis - candidate.lastModified() > 86400000L) {
                    staleFiles.add(candidate);
                }
            }
        }
        // A failure to revoke is ignored, and the finally block still deletes the file.
        for (File staleFile : staleFiles) {
            try {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".wechat.files", staleFile);
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
            } finally {
                staleFile.delete();
            }
        }
    }

    public static File resolveCacheFile(Context context, String path) throws IOException {
        // Canonicalising resolves ".." segments and symbolic links. A path like
        // cache/youban-bridge-x/../../other therefore ends outside the prefix and is rejected.
        File canonicalFile = new File(path).getCanonicalFile();
        String canonicalFilePath = canonicalFile.getPath();
        String canonicalPath = context.getCacheDir().getCanonicalPath();
        // The entry directly under the cache directory must start with youban-bridge-, whether it
        // is the file itself or a folder holding it. isFile rejects directories and missing files.
        if (!canonicalFilePath.startsWith(canonicalPath + "/youban-bridge-") || !canonicalFile.isFile()) {
            throw new IllegalArgumentException("INPUT_INVALID");
        }
        long length = canonicalFile.length();
        // Sizes from 1 to 10485760 bytes (10 MiB) are accepted, so an empty file or one over 10
        // MiB throws INPUT_INVALID.
        if (1 <= length && length < 10485761) {
            return canonicalFile;
        }
        throw new IllegalArgumentException("INPUT_INVALID");
    }

    public static byte[] buildThumbnail(Context context, String path) throws IOException {
        File file = resolveCacheFile(context, path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Width and height are non-positive when the header cannot be read. The long cast keeps a
        // 50000 by 50000 image from overflowing int, and anything over 100 million pixels is
        // refused before pixels are decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0 || (long) options.outWidth * options.outHeight > 100000000L) {
            throw new IllegalArgumentException("INPUT_INVALID");
        }
        // Downsamples by powers of two until the longer side is at most 256 pixels.
        int sampleSize = 1;
        // For example, a 1000x600 image gives 1000 > 256 and then 500 > 256, then stops at 250, so
        // sampleSize ends at 4 and decoding yields about 250x150.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 256) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decodeOptions);
        if (bitmap == null) {
            throw new IllegalStateException("INPUT_INVALID");
        }
        try {
            // Each quality is tried in turn, and the first JPEG of at most 65536 bytes is
            // returned. If even quality 20 is too large, FILE_TOO_LARGE is thrown, and the finally
            // block recycles the bitmap on every path.
            for (int jpegQuality : new int[]{80, 60, 40, 20}) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (byteArray.length <= 65536) {
                    return byteArray;
                }
            }
            throw new IllegalStateException("FILE_TOO_LARGE");
        } finally {
            bitmap.recycle();
        }
    }
}
