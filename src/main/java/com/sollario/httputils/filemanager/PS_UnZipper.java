package com.sollario.httputils.filemanager;

import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip into a folder on a thread of its own. The listener gets progressBarMax and
 * setTotal first, then setCurrent and progressBarUpdate per entry, then exactly one of
 * finishedSuccessfully and unZipError.
 */
public class PS_UnZipper {
    private static final String TAG = PS_UnZipper.class.getSimpleName();

    private final String mName;
    private final String mZipPath;
    private final String mDestDir;
    private final PS_UnZipListener mListener;

    /**
     * name only labels the thread and the log.
     */
    public PS_UnZipper(String name, String zipPath, String destDir, PS_UnZipListener listener) {
        mName = name;
        mZipPath = zipPath;
        mDestDir = destDir;
        mListener = listener;
    }

    /**
     * Returns at once; the work and the callbacks run on a new thread.
     */
    public void unzip() {
        new Thread(this::extract, TAG + " " + mName).start();
    }

    private void extract() {
        Exception error = null;
        // ZipFile (unlike ZipInputStream) rejects a file that is not a zip.
        try (ZipFile zip = new ZipFile(mZipPath)) {
            int total = zip.size();
            mListener.progressBarMax(100);
            mListener.setTotal(total);
            File destDir = new File(mDestDir);
            String destPath = destDir.getCanonicalPath() + File.separator;
            int current = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, target);
                    }
                }
                current++;
                mListener.setCurrent(current);
                mListener.progressBarUpdate(current * 100 / total);
            }
        } catch (Exception e) {
            Log.e(TAG, "unzip failed: " + mZipPath, e);
            error = e;
        }

        if (error != null) {
            mListener.unZipError(error);
        } else {
            mListener.finishedSuccessfully();
        }
    }

    public interface PS_UnZipListener {
        void progressBarMax(int max);

        void setTotal(int total);

        void progressBarUpdate(int percentage);

        void setCurrent(int current);

        void finishedSuccessfully();

        void unZipError(Exception e);
    }
}
