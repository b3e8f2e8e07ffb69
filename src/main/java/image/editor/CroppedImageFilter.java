package image.editor;

import java.io.File;
import java.io.FilenameFilter;

import runtime.NullChecks;

import strings.StringMatching;

/**
 * A filter which only accepts cropped images
 */
public final class CroppedImageFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        // Matches on the name prefix alone; dir is not consulted.
        NullChecks.checkNotNull(name);
        return StringMatching.startsWith(name, "ReactNative_cropped_image_", false);
    }
}
