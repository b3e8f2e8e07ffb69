package image.editor;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A filter which only accepts cropped images
 */
public final class CroppedImageFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        // Matches on the name prefix alone; dir is not consulted.
        Intrinsics.checkNotNull(name);
        return StringsKt.startsWith(name, "ReactNative_cropped_image_", false);
    }
}
