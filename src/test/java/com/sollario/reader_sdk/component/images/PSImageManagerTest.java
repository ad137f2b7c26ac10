package com.sollario.reader_sdk.component.images;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.testing.ReaderHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PSImageManagerTest {

    /** A 1080 pixel wide portrait screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anImageWiderThanTheScreenIsAskedForAtScreenWidthKeepingItsRatio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderManager.init(app, new PSEndpointManager());
        PSImageManager imageManager = (PSImageManager) ReaderManager.getInstance().getImageManager();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = "http://127.0.0.1/wide.png";
        ImageView view = new ImageView(app);
        view.setTag(R.id.tag_imageUrl, url);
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
        assertEquals(1080, asked.get()[0]);
        assertEquals(540, asked.get()[1]);
    }
}
