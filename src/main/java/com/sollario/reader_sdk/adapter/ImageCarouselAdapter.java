/*
 * Binds a list of PageBrowserPage items to thumbnail rows in a RecyclerView, with an optional page
 * label and a popup variant that also shows a headline. getItemViewType turns the popup flag into
 * view type 2 or 1, and getLayout and getViewHolder map that type to a layout and a holder class.
 * onBindViewHolder then fills the label, loads the image through the reader manager's image
 * manager, and sizes the headline after layout. The flags are read on each bind and on recycle, so
 * a flag change shows only on rows bound after it.
 */
package com.sollario.reader_sdk.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;
import com.sollario.reader_sdk.util.PSUtils;

@SuppressWarnings("JavaDoc")
public class ImageCarouselAdapter extends BaseRecyclerViewAdapter<PageBrowserPage, ImageCarouselAdapter.ImageViewHolder> {

    private boolean mShowPageNumbers = false;
    private boolean mUsePageDisplayName = false;
    private boolean mIsPopup = false;

    /**
     * -1 means no page is selected; setSelectedPage skips refreshing a -1 position.
     */
    private int mSelectedPage = -1;

    /**
     * Shared base options; onBindViewHolder copies them per row so a page's encryption flag never
     * leaks into other rows.
     */
    private ImageOptions mImageOptions;

    /**
     * Constructor
     * @param options the image loading options to use when loading images
     */
    public ImageCarouselAdapter(ImageOptions options) {
        initImageOptions(options);
    }

    /**
     * Constructor
     * @param options the image loading options to use when loading images
     * @param listener a listener for click events on the adapter
     */
    public ImageCarouselAdapter(ImageOptions options, View.OnClickListener listener) {
        super(listener);
        initImageOptions(options);
    }

    /**
     * Initialise image options for image loading
     */
    protected void initImageOptions(ImageOptions options){
        // A null argument falls back to default options using cover_placeholder as the placeholder
        // image.
        if(options==null){
            mImageOptions = new ImageOptions();
            mImageOptions.placeholderResource = R.drawable.cover_placeholder;
        }else{
            mImageOptions = options;
        }
    }

    // View type 2 is the popup item, 1 the plain image item
    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so toggling the popup flag changes the type of the
        // whole list at once.
        return (mIsPopup)? 2 : 1;
    }

    /**
     * Any view type other than 2 gets the plain holder, matching the fallback in getLayout.
     */
    @Override
    protected ImageViewHolder getViewHolder(View view, int viewType) {
        switch (viewType){
            case 2:
                return new PopupImageVH(view, mItemClickListener);
            default:
                return new ImageViewHolder(view, mItemClickListener);
        }
    }

    @Override
    public int getLayout(int viewType) {
        switch (viewType){
            case 2:
                return R.layout.item_popup;
            default:
                return R.layout.item_image;
        }
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder viewHolder, int position) {

        // Any failure while binding is printed and the holder stays partly bound rather than
        // crashing the list.
        try{
            if(mList != null){
                // An out-of-range position throws here and is caught by the outer handler.
                PageBrowserPage pageInfo = mList.get(position);
                if(viewHolder.pageNumber != null){
                    if(mShowPageNumbers){
                        // Shown again on a holder whose label an earlier bind hid.
                        viewHolder.pageNumber.setVisibility(View.VISIBLE);
                        Resources res = viewHolder.imageView.getContext().getResources();
                        String page = res.getString(R.string.Page);
                        if(mIsPopup){
                            page = res.getString(R.string.Article);
                        }

                        // Example: display names off or empty, position 4 gives "5", padded to
                        // "05", so the label reads the Page string then "05"; position 9 gives
                        // "10" with no padding.
                        String displayNumber = "";
                        if(mUsePageDisplayName){
                            displayNumber = pageInfo.displayName;
                        }

                        // If there's no display number
                        if(TextUtils.isEmpty(displayNumber)){
                            // Show the page number
                            displayNumber = Integer.toString(position + 1);

                            // If the number is less than 10 add in a 0 e.g. 01
                            if((position + 1) < 10){
                                displayNumber = "0" + displayNumber;
                            }
                        }

                        viewHolder.pageNumber.setText(page + " " + displayNumber);

                        // Typeface is set in both branches because holders are reused and could
                        // keep bold from another row.
                        if(mSelectedPage == position){
                            viewHolder.pageNumber.setTypeface(viewHolder.pageNumber.getTypeface(), Typeface.BOLD);
                        }else{
                            viewHolder.pageNumber.setTypeface(viewHolder.pageNumber.getTypeface(), Typeface.NORMAL);
                        }
                    }else{
                        // With page numbers off the label is hidden instead of cleared.
                        if(viewHolder.pageNumber.getVisibility() != View.GONE){
                            viewHolder.pageNumber.setVisibility(View.GONE);
                        }
                    }
                }

                String imageUrl = pageInfo.url;
                if(viewHolder.imageView != null){
                    // Copy per bind so setting isEncrypted does not change mImageOptions.
                    ImageOptions options = new ImageOptions(mImageOptions);
                    options.isEncrypted = pageInfo.isEncrypted;
                    loadImage(viewHolder.imageView, imageUrl, options);
                }

                if (viewHolder instanceof PopupImageVH) {
                    final PopupImageVH popupHolder = (PopupImageVH) viewHolder;
                    String headline = pageInfo.name;
                    if(!TextUtils.isEmpty(headline)){
                        // The listener is added before setText so it runs on the layout pass
                        // caused by the new text.
                        popupHolder.headline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try{
                                    if(popupHolder.headline != null && !TextUtils.isEmpty(popupHolder.headline.getText())){
                                        int parentHeight = popupHolder.headline.getHeight();
                                        int textHeight = popupHolder.headline.getLineHeight();
                                        int parentPadding = popupHolder.headline.getPaddingTop() + popupHolder.headline.getPaddingBottom();
                                        // Whole lines that fit inside the padding; for example
                                        // height 70, padding 10 and line height 30 give 2, so max
                                        // lines becomes 2, while height 100 gives 3 and leaves it
                                        // unchanged.
                                        int lines = (parentHeight - parentPadding) / textHeight;

                                        // 3 matches the max-lines value PopupImageVH restores on
                                        // recycle.
                                        if(lines < 3){
                                            popupHolder.headline.setMaxLines(lines);
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                // Removed outside the try so the listener runs only once even if
                                // the measurement throws.
                                popupHolder.headline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                        popupHolder.headline.setText(headline);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads an image into an ImageView for display
     *
     * @param iv the image view to load the image into
     * @param url the URL of the image to load
     * @param imageOptions options to be used when loading the images
     */
    public void loadImage(ImageView iv, String url, ImageOptions imageOptions) {

        try {
            // An invalid URL or null view skips loading, leaving whatever image the view already
            // shows, such as the placeholder set on recycle.
            if (PSUtils.isValidUrl(url) && iv != null) {
                // Records the requested URL on the view under tag_imageUrl before the load starts.
                iv.setTag(R.id.tag_imageUrl, url);
                mReaderManager.getImageManager().loadImage(iv, url, imageOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewRecycled(ImageViewHolder holder) {
        super.onViewRecycled(holder);
        // Lets the holder reset its own views so the next bind starts from the placeholder and an
        // empty label.
        holder.recycleViewHolder();
    }

    public class ImageViewHolder extends BaseRecyclerViewVH {

        public ImageView imageView;
        public TextView pageNumber;
        public CardView cardView;
        

        public ImageViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);

            try {
                imageView = itemView.findViewById(R.id.imageView);
                pageNumber = itemView.findViewById(R.id.pageNumber);
                cardView = itemView.findViewById(R.id.cardView);

                if (cardView != null) {
                    // Flat design removes the card's rounded corners.
                    if (isFlatDesign()) {
                        cardView.setRadius(0);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void recycleViewHolder() {
            super.recycleViewHolder();

            if (imageView != null) {
                imageView.setImageResource(R.drawable.cover_placeholder);
            }

            if (pageNumber != null) {
                // The label is only cleared while page numbers are on; when they are off, the next
                // bind hides it.
                if (mShowPageNumbers) {
                    pageNumber.setText("");
                    pageNumber.setTypeface(null, Typeface.NORMAL);
                }
            }

        }

        protected boolean isFlatDesign() {

            // Any missing level of the config chain yields false, so cards keep their default
            // radius.
            if (mReaderManager != null) {

                PSConfig config = mReaderManager.getConfigManager().getConfig();
                if (config != null && config.getReader() != null &&
                        config.getReader().getSettings() != null) {
                    return config.getReader().getSettings().isFlatDesign;
                }
            }

            return false;
        }
    }

    public class PopupImageVH extends ImageViewHolder {

        public TextView headline;

        public PopupImageVH(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);

            try {
                headline = itemView.findViewById(R.id.headline);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void recycleViewHolder() {
            super.recycleViewHolder();

            try {
                if (headline != null) {
                    headline.setText("");
                    // Restores the three-line limit that the headline layout listener may have
                    // lowered for the previous item.
                    headline.setMaxLines(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPopup() {
        return mIsPopup;
    }

    /**
     * No notify here; existing rows keep their view type until they are rebound.
     */
    public void setPopup(boolean popup) {
        mIsPopup = popup;
    }

    public boolean isShowPageNumbers() {
        return mShowPageNumbers;
    }

    /**
     * No notify here; the new setting appears on rows bound afterwards.
     */
    public void setShowPageNumbers(boolean showPageNumbers) {
        mShowPageNumbers = showPageNumbers;
    }

    /**
     * Refreshes both the old and the new row so the bold label moves; for example 2 then 5 rebinds
     * rows 2 and 5, and passing -1 only rebinds the old row.
     */
    public void setSelectedPage(int selectedPage) {

        try {
            int prevPosition = mSelectedPage;
            mSelectedPage = selectedPage;

            if (prevPosition != -1) {
                notifyItemChanged(prevPosition);
            }

            if (mSelectedPage != -1) {
                notifyItemChanged(mSelectedPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike initImageOptions, a null argument is stored as is, and every row is rebound with the
     * new options.
     */
    public void setImageOptions(ImageOptions imageOptions) {
        mImageOptions = imageOptions;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so labels switch between display names and padded numbers.
     */
    public void setUsePageDisplayName(boolean usePageDisplayName) {
        mUsePageDisplayName  = usePageDisplayName;
        notifyDataSetChanged();
    }
}
