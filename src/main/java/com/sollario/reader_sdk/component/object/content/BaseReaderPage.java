/*
 * Adds edition-page fields to BaseContent and extends its parcelling and merging with them.
 * addContent has two paths. Loaded file content is attached as pageContent and moves its file
 * location onto the page. Another page goes through BaseContent's merge, which this class extends
 * with the page fields. Parcel reading and writing both handle the base fields first and must keep
 * the page fields in the same order.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.text.TextUtils;

import androidx.room.Ignore;

import java.util.Objects;

/**
 * A page of an edition (pageType "normal") or an article (pageType "popup"). The loaded file
 * content is held in memory only (getPageContent), never stored or parcelled.
 */
public abstract class BaseReaderPage extends BaseContent {

    public String editionGuid;
    public String name;
    public int pageCount;
    public int pageNum;
    public int parentPage;
    public String uniqueId;
    public String iosPid;

    @Ignore
    public transient SimpleContent<?> pageContent;

    public BaseReaderPage() {
    }

    /**
     * Reads the base fields first through super, then the page fields in exactly the order
     * writeToParcel writes them; changing one side means changing the other.
     */
    protected BaseReaderPage(Parcel in) {
        super(in);
        editionGuid = in.readString();
        name = in.readString();
        pageCount = in.readInt();
        pageNum = in.readInt();
        parentPage = in.readInt();
        uniqueId = in.readString();
        iosPid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(editionGuid);
        dest.writeString(name);
        dest.writeInt(pageCount);
        dest.writeInt(pageNum);
        dest.writeInt(parentPage);
        dest.writeString(uniqueId);
        dest.writeString(iosPid);
    }

    /**
     * Loaded content (a SimpleContent whose id is this page's id) becomes the page content, and
     * its file location becomes the page's. A page of the same type and id is merged as in
     * BaseContent.addContent. Anything else changes nothing.
     */
    @Override
    public boolean addContent(IContent content) {
        if (content instanceof SimpleContent) {
            // Content without an id is accepted for any page, and content with another page's id
            // is refused. For example, content id "p2" offered to page "p1" returns false and
            // changes nothing.
            if (!TextUtils.isEmpty(content.getId()) && !content.getId().equals(id)) {
                return false;
            }
            // Counts as a change only when a different object is attached, even if its data equals
            // the old one's.
            boolean changed = pageContent != content;
            pageContent = (SimpleContent<?>) content;
            // The location is taken only when both directory and file name are set, so a half
            // location never replaces a whole one.
            if (!TextUtils.isEmpty(content.getContentDir()) && !TextUtils.isEmpty(content.getFileName())) {
                // In overwrite mode the content's non-empty values replace the page's, and
                // isFromZip is always taken.
                Merger merger = new Merger(true);
                contentDir = merger.s(contentDir, content.getContentDir());
                fileName = merger.s(fileName, content.getFileName());
                key = merger.s(key, content.getKey());
                isFromZip = merger.b(isFromZip, content.isFromZip());
                changed |= merger.changed;
            }
            return changed;
        }
        return super.addContent(content);
    }

    @Override
    protected void merge(BaseContent from, Merger m) {
        super.merge(from, m);
        // A plain BaseContent source fills only the base fields.
        if (!(from instanceof BaseReaderPage)) return;
        BaseReaderPage page = (BaseReaderPage) from;
        editionGuid = m.s(editionGuid, page.editionGuid);
        name = m.s(name, page.name);
        // Merger.i treats 0 as unset. Without overwrite, mine 0 and theirs 3 gives 3, and mine 5
        // and theirs 0 stays 5. With overwrite, mine 5 and theirs 3 gives 3, but theirs 0 still
        // leaves 5.
        pageCount = m.i(pageCount, page.pageCount);
        pageNum = m.i(pageNum, page.pageNum);
        parentPage = m.i(parentPage, page.parentPage);
        uniqueId = m.s(uniqueId, page.uniqueId);
        iosPid = m.s(iosPid, page.iosPid);
        // With overwrite, any non-null content of the source replaces this page's; without it,
        // content is taken only when this page has none.
        pageContent = m.o(pageContent, page.pageContent);
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals already required the same class, so this cast cannot fail. pageContent is
        // not compared, so loaded and unloaded copies of a page are equal.
        if (!super.equals(obj)) return false;
        BaseReaderPage other = (BaseReaderPage) obj;
        return pageCount == other.pageCount && pageNum == other.pageNum && parentPage == other.parentPage
                && Objects.equals(editionGuid, other.editionGuid) && Objects.equals(name, other.name)
                && Objects.equals(uniqueId, other.uniqueId) && Objects.equals(iosPid, other.iosPid);
    }

    /**
     * A page belongs to its edition.
     */
    @Override
    public String getParentId() {
        return editionGuid;
    }

    @Override
    public boolean hasContent() {
        // True once content has been attached; the file on disk is not checked.
        return pageContent != null;
    }

    public SimpleContent<?> getPageContent() {
        return pageContent;
    }

    public void setPageContent(SimpleContent<?> pageContent) {
        this.pageContent = pageContent;
    }

    public String getPageId() {
        return id;
    }

    public String getEditionGuid() {
        return editionGuid;
    }

    public String getName() {
        return name;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getParentPage() {
        return parentPage;
    }

    public String getIosPid() {
        return iosPid;
    }
}
