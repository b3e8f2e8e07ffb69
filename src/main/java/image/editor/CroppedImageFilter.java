package image.editor;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter which only accepts cropped images
 */
public final class CroppedImageFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        // Matches on the name prefix alone; dir is not consulted.
        return name.startsWith("ReactNative_cropped_image_");
    }
}
