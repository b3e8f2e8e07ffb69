/*
 * Runs one crop request as a coroutine block and settles a React Native promise with the result.
 * The block decodes and crops the image at uri through CropImageHelper, scaling only when both
 * target sizes are positive. It then picks an output MIME type, writes the bitmap to a temp file,
 * and copies EXIF for JPEG output. It resolves with the built result, and an exception inside the
 * try rejects the promise instead.
 */
package image.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.common.AppUtils;

import basics.UnitValue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import continuation.ContinuationHandle;

import coroutines.SuspendBlock;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import kotlin.jvm.functions.Function2;

import runtime.NullChecks;

import scope.TaskScope;

import support.ImageFileUtils;

import suspension.SuspendMarker;

public final class CropImageCoroutine extends SuspendBlock implements Function2 {

    public final String format;
    public final CropImageHelper module;
    public final Promise promise;
    public final int quality;

    public final HashMap decodeOptions;
    public final boolean keepMetadata;
    public final int cropX;
    public final int cropY;
    public final int cropHeight;
    public final int cropWidth;
    public final int targetHeight;
    public final int targetWidth;
    public final String uri;

    public CropImageCoroutine(int targetWidth, int targetHeight, CropImageHelper module, String uri, int cropX, int cropY, int cropWidth, int cropHeight, HashMap decodeOptions, String format, int quality, Promise promise, boolean keepMetadata, ContinuationHandle continuation) {
        super(2, continuation);
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.module = module;
        this.uri = uri;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.decodeOptions = decodeOptions;
        this.format = format;
        this.quality = quality;
        this.promise = promise;
        this.keepMetadata = keepMetadata;
    }

    @Override
    public final ContinuationHandle create(Object obj, ContinuationHandle continuation) {
        CropImageCoroutine cropImageCoroutine = new CropImageCoroutine(this.targetWidth, this.targetHeight, this.module, this.uri, this.cropX, this.cropY, this.cropWidth, this.cropHeight, this.decodeOptions, this.format, this.quality, this.promise, this.keepMetadata, continuation);
        return cropImageCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casts the arguments to a scope and continuation, creates a fresh block and runs its body
        // at once with the unit value; the result is always unit.
        CropImageCoroutine cropImageCoroutine = (CropImageCoroutine) create((TaskScope) obj, (ContinuationHandle) obj2);
        UnitValue unit = UnitValue.INSTANCE;
        cropImageCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Promise promise = this.promise;
        CropImageHelper module = this.module;
        SuspendMarker suspendMarker = SuspendMarker.COROUTINE_SUSPENDED;
        // This runs before the try, so a failure thrown here is not passed to promise.reject.
        AppUtils.throwIfFailure(result);
        try {

            // Handed to the helper; its outMimeType is read afterwards as the fallback output
            // type.
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bitmap;
            String uri = this.uri;
            // Scaling needs both targets above zero; a target width of 300 with a height of 0
            // takes the crop-only path.
            if (this.targetWidth > 0 && this.targetHeight > 0) {
                bitmap = CropImageHelper.cropAndScale(this.module, options, uri, this.cropX, this.cropY, this.cropWidth, this.cropHeight, this.targetWidth, this.targetHeight, this.decodeOptions);
            } else {
                bitmap = CropImageHelper.crop(this.module, options, uri, this.cropX, this.cropY, this.cropWidth, this.cropHeight, this.decodeOptions);
            }
            // A null bitmap becomes an IOException naming the uri, so it reaches the same reject
            // path as other failures.
            if (bitmap == null) {
                throw new IOException("Cannot decode bitmap: ".concat(uri));
            }
            String outMimeType;
            String format = this.format;

            if (format != null) {
                // Each case is confirmed with equals, so only exact "png", "jpeg" or "webp" pick a
                // fixed type; any other string, or a null format, uses the decoder's outMimeType.
                switch (format.hashCode()) {
                    case 111145:
                        if (format.equals("png")) {
                            outMimeType = "image/png";
                            break;
                        } else {
                            outMimeType = options.outMimeType;
                            break;
                        }
                    case 3268712:
                        if (format.equals("jpeg")) {
                            outMimeType = "image/jpeg";
                            break;
                        } else {
                            outMimeType = options.outMimeType;
                            break;
                        }
                    case 3645340:
                        if (format.equals("webp")) {
                            outMimeType = "image/webp";
                            break;
                        } else {
                            outMimeType = options.outMimeType;
                            break;
                        }
                    default:
                        outMimeType = options.outMimeType;
                        break;
                }
            } else {
                outMimeType = options.outMimeType;
            }

            String mimeType = outMimeType;
            // An absent or empty type falls back to JPEG: format "gif" with no outMimeType from
            // the decode writes image/jpeg.
            if (mimeType == null || mimeType.length() == 0) {
                mimeType = "image/jpeg";
            }
            File outputFile = ImageFileUtils.createTempFile(module.reactContext, mimeType);
            ImageFileUtils.writeBitmap(bitmap, mimeType, outputFile, this.quality);
            // EXIF is copied from the source uri only for JPEG output, and only after the file is
            // written, so the copy targets the finished file.
            if (mimeType.equals("image/jpeg")) {
                ReactApplicationContext reactApplicationContext = module.reactContext;
                Uri parse = Uri.parse(uri);
                NullChecks.checkExpressionNotNull("parse(...)", parse);
                ImageFileUtils.copyExif(reactApplicationContext, parse, outputFile);
            }
            // Resolve happens only after the write and any EXIF copy succeed; keepMetadata is
            // passed through to the result builder.
            promise.resolve(ImageFileUtils.buildResult(outputFile, bitmap, mimeType, this.keepMetadata));

        } catch (Exception e) {
            promise.reject(e);
        }
        // Returns unit after both success and rejection, so the block does not report suspension.
        return UnitValue.INSTANCE;
    }

}
