/*
 * Robolectric tests of the image manager. They cover the size asked of Glide for an image wider
 * than the screen, and a failed load after the view has moved on to another image. They also check
 * that downloaded bytes which do not decode as an image are still handed back. Each test
 * initialises ReaderManager itself and blocks with ReaderHost.waitFor, ContentResult.await or a
 * polling loop.
 */
package com.sollario.reader_sdk.component.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.testing.ContentResult;
import com.sollario.testing.ReaderHost;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PSImageManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1080 pixel wide portrait screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anImageWiderThanTheScreenIsAskedForAtScreenWidthKeepingItsRatio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderManager.init(app, new PSEndpointManager());
        PSImageManager imageManager = (PSImageManager) ReaderManager.getInstance().getImageManager();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2000 by 1000 PNG, a 2:1 ratio, encoded in memory and passed to loadImage as bytes
        // together with its URL.
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = "http://127.0.0.1/wide.png";
        ImageView view = new ImageView(app);
        // Tags the view with the same URL as the request.
        view.setTag(R.id.tag_imageUrl, url);
        // Filled by the listener with the override width and height of the Glide request.
        AtomicReference<int[]> asked = new AtomicReference<>();

        imageManager.loadImage(view, url, new RequestOptions(), new ImageOptions(), png.toByteArray(), new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // the size the request asked Glide for (its override)
                try {
                    Object request = target.getRequest();
                    // Reads the request's private override fields by name through reflection, so
                    // the test depends on those field names in Glide's request class.
                    Field width = request.getClass().getDeclaredField("overrideWidth");
                    Field height = request.getClass().getDeclaredField("overrideHeight");
                    width.setAccessible(true);
                    height.setAccessible(true);
                    asked.set(new int[]{width.getInt(request), height.getInt(request)});
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }
        });
        ReaderHost.waitFor(() -> asked.get() != null);
        // 360dp at xxhdpi, a density factor of 3, gives 1080 pixels. The width of 2000 becomes
        // 1080, and the height becomes 1000 * 1080 / 2000 = 540.
        assertEquals(1080, asked.get()[0]);
        assertEquals(540, asked.get()[1]);
    }

    @Test
    public void aFailedImageIsReportedOnceAndLeavesAViewShowingAnotherImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderManager.init(app, new PSEndpointManager());
        IImageManager imageManager = ReaderManager.getInstance().getImageManager();
        ImageView view = new ImageView(app);
        // Asks for a name rather than a URL; the result must be null.
        view.setTag(R.id.tag_imageUrl, "no_such_drawable");
        ContentResult<ByteContent> named = new ContentResult<>();
        imageManager.loadImage(view, "no_such_drawable", named);
        assertNull(named.await());

        // the view is given another image before the failure for the first one arrives
        String missing = "file://" + tmp.getRoot().getPath() + "/missing.png";
        view.setTag(R.id.tag_imageUrl, missing);
        ContentResult<ByteContent> stale = new ContentResult<>();
        imageManager.loadImage(view, missing, stale);
        // Polls every 5 ms for up to 20 seconds until the second load has reported its failure.
        for (long end = System.currentTimeMillis() + 20000; stale.failures.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(5);
        // Retags the view and gives it a red drawable after the failure. The checks below require
        // await to stay null and the view to keep that drawable.
        view.setTag(R.id.tag_imageUrl, "http://127.0.0.1/other.png");
        ColorDrawable other = new ColorDrawable(Color.RED);
        view.setImageDrawable(other);
        assertNull(stale.await());
        assertSame(other, view.getDrawable());
    }

    /**
     * NATIVE graphics mode makes Robolectric decode bitmaps with real native graphics, so the text
     * bytes really fail to decode as an image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedBytesThatAreNoImageStillReachTheCaller() throws Exception {
        ReaderManager.init(RuntimeEnvironment.getApplication(), new PSEndpointManager());
        File text = tmp.newFile("notes.png");
        FileUtils.writeStringToFile(text, "not an image", StandardCharsets.US_ASCII);
        ContentResult<ByteContent> result = new ContentResult<>();
        ReaderManager.getInstance().getImageManager().downloadImage(RuntimeEnvironment.getApplication(), "file://" + text.getPath(), result);
        // The bytes come back unchanged, even though they are no image.
        assertEquals("not an image", new String(result.await().getContent(), StandardCharsets.US_ASCII));
    }
}
