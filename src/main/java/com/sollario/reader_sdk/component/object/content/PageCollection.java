package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.text.TextUtils;

import androidx.room.Ignore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A collection of pages, such as an edition. Its id is the edition guid. The pages and their
 * groups are held in memory only; the page groups are built from the pages when first asked for.
 */
public class PageCollection extends BaseContent {

    public static final Creator<PageCollection> CREATOR = new Creator<PageCollection>() {
        @Override
        public PageCollection createFromParcel(Parcel in) {
            return new PageCollection(in);
        }

        @Override
        public PageCollection[] newArray(int size) {
            return new PageCollection[size];
        }
    };

    public String date;
    public long lastModified;
    public String name;
    public int pageCount;
    public String publicationId;
    public String zipUrl;

    @Ignore
    public transient List<BaseReaderPage> pages;
    @Ignore
    public transient PageGroups pageGroups;

    public PageCollection() {
    }

    @Ignore
    protected PageCollection(Parcel in) {
        super(in);
        date = in.readString();
        lastModified = in.readLong();
        name = in.readString();
        pageCount = in.readInt();
        publicationId = in.readString();
        zipUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(date);
        dest.writeLong(lastModified);
        dest.writeString(name);
        dest.writeInt(pageCount);
        dest.writeString(publicationId);
        dest.writeString(zipUrl);
    }

    /**
     * Merges a newer collection with the same id (its values, then its pages: a page with a known
     * id is merged into the held one, others are appended), or a single page into the held page
     * with its id.
     */
    @Override
    public boolean addContent(IContent content) {
        if (content instanceof BaseReaderPage) {
            BaseReaderPage page = getPageById(content.getId());
            return page != null && page.addContent(content);
        }
        if (!(content instanceof PageCollection) || !isRelated((PageCollection) content)
                || !(TextUtils.isEmpty(id) || id.equals(content.getId()))) {
            return false;
        }
        boolean changed = super.addContent(content);
        return addPages(((PageCollection) content).pages) | changed;
    }

    protected boolean addPages(List<BaseReaderPage> newPages) {
        if (newPages == null || newPages.isEmpty() || newPages == pages) {
            return false;
        }
        if (pages == null || pages.isEmpty()) {
            setPages(newPages);
            return true;
        }
        boolean changed = false;
        boolean added = false;
        for (BaseReaderPage newPage : newPages) {
            BaseReaderPage page = getPageById(newPage.getId());
            if (page == null) {
                pages.add(newPage);
                added = true;
            } else if (page != newPage) {
                changed |= page.addContent(newPage);
            }
        }
        if (added) {
            pageGroups = null;
        }
        return changed || added;
    }

    protected BaseReaderPage getPageById(String pageId) {
        if (pages != null && !TextUtils.isEmpty(pageId)) {
            for (BaseReaderPage page : pages) {
                if (pageId.equals(page.getId())) {
                    return page;
                }
            }
        }
        return null;
    }

    @Override
    protected void merge(BaseContent from, Merger m) {
        super.merge(from, m);
        if (!(from instanceof PageCollection)) return;
        PageCollection collection = (PageCollection) from;
        date = m.s(date, collection.date);
        lastModified = m.l(lastModified, collection.lastModified);
        name = m.s(name, collection.name);
        pageCount = m.i(pageCount, collection.pageCount);
        publicationId = m.s(publicationId, collection.publicationId);
        zipUrl = m.s(zipUrl, collection.zipUrl);
        if (!m.overwrite && (pages == null || pages.isEmpty()) && collection.pages != null) {
            pages = collection.pages;
            pageGroups = collection.pageGroups;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        PageCollection other = (PageCollection) obj;
        return lastModified == other.lastModified && pageCount == other.pageCount
                && Objects.equals(date, other.date) && Objects.equals(name, other.name)
                && Objects.equals(publicationId, other.publicationId) && Objects.equals(zipUrl, other.zipUrl);
    }

    /**
     * A collection has content once it holds pages.
     */
    @Override
    public boolean hasContent() {
        return pages != null && !pages.isEmpty();
    }

    /**
     * An edition belongs to its publication.
     */
    @Override
    public String getParentId() {
        return publicationId;
    }

    public String getEditionGuid() {
        return id;
    }

    public void setEditionGuid(String editionGuid) {
        setId(editionGuid);
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getName() {
        return name;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    /**
     * The stored page count, or the number of held pages when none is stored.
     */
    public int getPageCount() {
        if (pageCount > 0) {
            return pageCount;
        }
        return pages != null ? pages.size() : 0;
    }

    public List<BaseReaderPage> getPages() {
        return pages;
    }

    /**
     * Holds the pages in a new list (so later merges do not change the caller's list) and drops
     * the page groups built from the previous pages.
     */
    public void setPages(List<? extends BaseReaderPage> pages) {
        this.pages = pages != null ? new ArrayList<BaseReaderPage>(pages) : null;
        pageGroups = null;
    }

    /**
     * The groups set by the reader, or single-page groups built from the held pages; null without
     * pages.
     */
    public PageGroups getPageGroups() {
        if (pageGroups == null && hasContent()) {
            pageGroups = new PageGroups(pages);
        }
        return pageGroups;
    }

    public void setPageGroups(PageGroups pageGroups) {
        this.pageGroups = pageGroups;
    }
}
