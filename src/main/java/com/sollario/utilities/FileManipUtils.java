/*
 * Reads a whole asset file as UTF-8 text.
 */
package com.sollario.utilities;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileManipUtils {
    /** The text of an asset file, read as UTF-8. */
    public static String loadAssetTextAsString(Context context, String asset) throws IOException {
        // The stream is closed even if reading fails; IOException reaches the caller.
        try (InputStream in = context.getAssets().open(asset)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
