package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.io.File;

/**
 * Where content lives: bookmarked or downloaded content in files/bookmarks/<editionGuid>, anything
 * else in the cache dir under <editionGuid> (the edition's temp dir), each ending with a separator.
 * The directories are not created here.
 */
public class PSPathManager implements IPathManager {
    private static final String BOOKMARKS_DIR = "bookmarks";
    private final Application mApplication;

    public PSPathManager(Application application) {
        mApplication = application;
    }

    /** The directory the content belongs in once its kept state (bookmarked or downloaded) is flipped. */
    @Override
    public String getUpdatedPathForContent(IContent content) {
        return content == null ? null : pathFor(editionGuidOf(content), !isKept(content));
    }

    @Override
    public String getCurrentPathForContent(IContent content) {
        return content == null ? null : pathFor(editionGuidOf(content), isKept(content));
    }

    /** Edition guids are unique across publications, so the publication does not split the temp dirs. */
    @Override
    public String getTempDirFor(String pubId, String editionGuid) {
        return getTempDirFor(editionGuid);
    }

    @Override
    public String getTempDirFor(String editionGuid) {
        return pathFor(editionGuid, false);
    }

    private String pathFor(String editionGuid, boolean kept) {
        if (TextUtils.isEmpty(editionGuid)) return null;
        File root = kept ? new File(mApplication.getFilesDir(), BOOKMARKS_DIR) : mApplication.getCacheDir();
        // With a trailing separator: callers append file names to it.
        return new File(root, editionGuid).getAbsolutePath() + File.separator;
    }

    private static boolean isKept(IContent content) {
        return content.isBookmarked() || content.isDownloaded();
    }

    private static String editionGuidOf(IContent content) {
        if (content instanceof PageCollection) return ((PageCollection) content).getEditionGuid();
        if (content instanceof BaseReaderPage) return ((BaseReaderPage) content).getEditionGuid();
        return content.getParentId();
    }
}
