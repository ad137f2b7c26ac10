/*
 * Fills one row of a bookmark or saved-page list from a BaseReaderPage: bind picks the title text
 * by page type and, for a valid thumbnail URL, tags the ImageView with that URL and asks the
 * reader's image manager to load it. recycleViewHolder undoes all of this, clearing the tag, the
 * title and the image, so a reused row does not keep the previous page's text or thumbnail.
 * Contents that are not a BaseReaderPage leave the row untouched.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.reader.PSPageBrowserFragment;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Row of the bookmarks and saved pages lists: the page thumbnail and a title ("Page 3", or the
 * article name for popups).
 */
public class BookmarkVH extends BaseRecyclerViewVH {

    public ImageView thumbnail;
    public TextView title;

    public BookmarkVH(View itemView, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        super(itemView, onClickListener);
        // findViewById gives null when the layout lacks an id, which is why bind and
        // recycleViewHolder check both views before use.
        thumbnail = itemView.findViewById(R.id.bookmarkThumbnail);
        title = itemView.findViewById(R.id.bookmarkTitle);
        // The long-click listener is optional and set only when given, as the base class does for
        // the click listener.
        if (onLongClickListener != null) {
            itemView.setOnLongClickListener(onLongClickListener);
        }
    }

    public void bind(IContent content) {
        try {
            if (content instanceof BaseReaderPage) {
                BaseReaderPage page = (BaseReaderPage) content;
                Resources res = itemView.getResources();
                if (title != null) {
                    String text;
                    // Normal pages show the Page string and the display name, or the page number
                    // when the display name is empty; for example, an empty display name and page
                    // number 3 give the Page string followed by " 3".
                    if ("normal".equals(page.getPageType())) {
                        String number = page.getDisplayName();
                        if (TextUtils.isEmpty(number)) {
                            number = Integer.toString(page.getPageNum());
                        }
                        text = res.getString(R.string.Page) + " " + number;
                    } else {
                        // Other page types show the article name, or the Article string when the
                        // name is empty.
                        text = !TextUtils.isEmpty(page.getName()) ? page.getName() : res.getString(R.string.Article);
                    }
                    title.setText(text);
                }

                String url = PSPageBrowserFragment.getThumbnailUrl(page);
                // An invalid URL starts no load, so the view keeps its current image, which is the
                // placeholder after recycling.
                if (thumbnail != null && PSUtils.isValidUrl(url)) {
                    ImageOptions options = new ImageOptions();
                    options.placeholderResource = R.drawable.cover_placeholder;
                    options.isEncrypted = page.isEncrypted();
                    // The tag is set before the load starts; recycleViewHolder clears it when the
                    // row is reused.
                    thumbnail.setTag(R.id.tag_imageUrl, url);
                    ReaderManager.getInstance().getImageManager().loadImage(thumbnail, url, options);
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, so the row can be left partly bound.
            e.printStackTrace();
        }
    }

    @Override
    public void recycleViewHolder() {
        super.recycleViewHolder();
        if (thumbnail != null) {
            // Clearing the tag and restoring the placeholder stops the next position from showing
            // this page's thumbnail.
            thumbnail.setTag(R.id.tag_imageUrl, null);
            thumbnail.setImageResource(R.drawable.cover_placeholder);
        }
        if (title != null) {
            title.setText("");
        }
    }
}
