/*
 * Pairs up to two reader pages as the left and right halves of one displayed spread and presents
 * them as a single content item. Most string properties are the two pages' values joined by
 * PSUtils.insertSeparator when both sides are set, and otherwise the value of the one page getPage
 * returns, which prefers the left side. Most flags are true when either side's flag is, while
 * hasContent instead requires both sides. An empty group yields null strings and false flags.
 * Lookups by id or page number try the left side before the right, and PageGroups builds these
 * groups from a flat page list.
 */
package com.sollario.reader_sdk.component.object.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.util.PSUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PageGroup implements IContent, Serializable {

    /**
     * Left side of the spread; null when the group holds only a right page or is empty. getPage
     * falls back to the right side only when this is null.
     */
    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    /**
     * Builds a single-page group on the left side, the form PageGroups uses for every group in
     * single-page mode and for the leading page in dual mode.
     */
    public PageGroup(BaseReaderPage left) {
        mLeft = left;
    }

    /**
     * Builds a two-page spread; with both arguments set, hasBoth and isDualPage return true.
     */
    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
    }

    /**
     * Places one page on a chosen side; passing false yields a right-only group, which PageGroups
     * uses for the trailing page of an even-length list in dual mode.
     */
    public PageGroup(BaseReaderPage page, boolean isLeft) {
        if (isLeft) {
            mLeft = page;
        } else {
            mRight = page;
        }
    }

    @Override
    public String getDisplayName() {
        String name = null;

        // With both sides set, pages named A and B give insertSeparator(A, B). With one side set,
        // that page's name is returned unchanged, and an empty group returns null. The getters
        // below follow the same pattern.
        if (hasBoth()) {
            name = PSUtils.insertSeparator(mLeft.getDisplayName(), mRight.getDisplayName());
        } else if (getPage() != null) {
            name = getPage().getDisplayName();
        }

        return name;
    }

    @Override
    public String getContentDir() {
        String dir = null;

        if (hasBoth()) {
            dir = PSUtils.insertSeparator(mLeft.getContentDir(), mRight.getContentDir());
        } else if (getPage() != null) {
            dir = getPage().getContentDir();
        }

        return dir;
    }

    @Override
    public String getFileName() {
        String filename = null;

        if (hasBoth()) {
            filename = PSUtils.insertSeparator(mLeft.getFileName(), mRight.getFileName());
        } else if (getPage() != null) {
            filename = getPage().getFileName();
        }

        return filename;
    }

    @Override
    public String getFullPath() {
        String path = null;

        if (hasBoth()) {
            path = PSUtils.insertSeparator(mLeft.getFullPath(), mRight.getFullPath());
        } else if (getPage() != null) {
            path = getPage().getFullPath();
        }

        return path;
    }

    public String getContentType() {
        String type = null;

        if (hasBoth()) {
            type = PSUtils.insertSeparator(mLeft.getContentType(), mRight.getContentType());
        } else if (getPage() != null) {
            type = getPage().getContentType();
        }

        return type;
    }

    @Override
    public String getId() {
        String id = null;

        if (hasBoth()) {
            id = PSUtils.insertSeparator(mLeft.getId(), mRight.getId());
        } else if (getPage() != null) {
            id = getPage().getId();
        }

        return id;
    }

    public String getPageType() {
        String type = null;

        if (hasBoth()) {
            type = PSUtils.insertSeparator(mLeft.getPageType(), mRight.getPageType());
        } else if (getPage() != null) {
            type = getPage().getPageType();
        }

        return type;
    }

    @Override
    public String getUrl() {
        String url = null;

        if (hasBoth()) {
            url = PSUtils.insertSeparator(mLeft.getUrl(), mRight.getUrl());
        } else if (getPage() != null) {
            url = getPage().getUrl();
        }

        return url;
    }

    @Override
    public boolean isBookmarked() {
        boolean isBookmarked = false;

        if (hasBoth()) {
            // A spread counts as bookmarked if either page is, so a bookmark on one half shows for
            // the whole spread.
            isBookmarked = mLeft.isBookmarked() || mRight.isBookmarked();
        } else if (getPage() != null) {
            isBookmarked = getPage().isBookmarked();
        }

        return isBookmarked;
    }

    @Override
    public boolean isDownloaded() {
        boolean isDownloaded = false;

        if (hasBoth()) {
            isDownloaded = mLeft.isDownloaded() || mRight.isDownloaded();
        } else if (getPage() != null) {
            isDownloaded = getPage().isDownloaded();
        }

        return isDownloaded;
    }

    @Override
    public String getKey() {
        String key = null;

        if (hasBoth()) {
            key = PSUtils.insertSeparator(mLeft.getKey(), mRight.getKey());
        } else if (getPage() != null) {
            key = getPage().getKey();
        }

        return key;
    }

    @Override
    public boolean isFromCache() {
        boolean fromCache = false;

        if (hasBoth()) {
            fromCache = mLeft.isFromCache() || mRight.isFromCache();
        } else if (getPage() != null) {
            fromCache = getPage().isFromCache();
        }

        return fromCache;
    }

    @Override
    public boolean isFromZip() {
        boolean fromZip = false;

        if (hasBoth()) {
            fromZip = mLeft.isFromZip() || mRight.isFromZip();
        } else if (getPage() != null) {
            fromZip = getPage().isFromZip();
        }

        return fromZip;
    }

    /**
     * A group holding one page compares by that page alone, so a left-only and a right-only group
     * holding the same page are equal. Two-sided groups match only when each side matches in
     * place. Groups of different page counts never match, and an empty group equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj instanceof PageGroup) {
            PageGroup compareObj = (PageGroup) obj;
            if (!compareObj.hasBoth()) {
                result = compareObj.getPage() != null && !hasBoth() ? compareObj.getPage().equals(getPage()) : super.equals(obj);
            } else {
                BaseReaderPage left = compareObj.getLeft();
                BaseReaderPage right = compareObj.getRight();

                if (hasBoth()) {
                    result = left.equals(mLeft) && right.equals(mRight);
                } else {
                    result = super.equals(obj);
                }
            }
        } else {
            result = super.equals(obj);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result;
        // Mirrors equals: a one-page group hashes as its page, whichever side it sits on, so equal
        // single-page groups share a hash. An empty group falls back to identity, as equals does.
        if (hasBoth()) {
            result = Objects.hash(mLeft, mRight);
        } else if (getPage() != null) {
            result = getPage().hashCode();
        } else {
            result = super.hashCode();
        }
        return result;
    }

    @Override
    public boolean hasContent() {
        boolean hasContent = false;

        try {
            // Unlike the other flags, a spread has content only when both pages report it; one
            // loaded half is not enough.
            if (isDualPage()) {
                boolean leftHasContent = false;
                boolean rightHasContent = false;

                if (hasLeft()) {
                    leftHasContent = mLeft.hasContent();
                }

                if (hasRight()) {
                    rightHasContent = mRight.hasContent();
                }

                if (leftHasContent && rightHasContent) {
                    hasContent = true;
                }
            } else {
                // For a single or empty group. In an empty group getPage returns null, the call
                // throws NullPointerException, and the catch below leaves the result false.
                hasContent = getPage().hasContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasContent;
    }

    @Override
    public boolean addContent(IContent content) {
        boolean isUpdated = false;
        try {
            // When merging another group, an empty side here takes the other group's page as is. A
            // filled side asks its own page to merge the matching incoming page.
            if (content instanceof PageGroup) {
                PageGroup contentGroup = (PageGroup) content;

                if (contentGroup.hasLeft()) {

                    if (mLeft == null) {
                        mLeft = contentGroup.getLeft();
                        isUpdated = true;
                    } else {
                        isUpdated = mLeft.addContent(contentGroup.getLeft());
                    }
                }

                if (contentGroup.hasRight()){
                    if (mRight == null) {
                        mRight = contentGroup.getRight();
                        isUpdated = true;
                    } else {
                        // OR-assigned so an update on the left side is kept when the right side
                        // reports no change.
                        isUpdated |= mRight.addContent(contentGroup.getRight());
                    }
                }
            } else {
                // Any other content is routed by id to the page with the same id, left first. Null
                // content or an empty id changes nothing and returns false.
                if (content != null) {
                    String id = content.getId();
                    if (!TextUtils.isEmpty(id)) {
                        if (hasLeft() && id.equals(mLeft.getId())) {
                            isUpdated = mLeft.addContent(content);
                        } else if (hasRight() && id.equals(mRight.getId())) {
                            isUpdated = mRight.addContent(content);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isUpdated;
    }

    @Override
    public boolean isEncrypted() {
        boolean isEncrypted = false;

        if (hasBoth()) {
            isEncrypted = mLeft.isEncrypted() || mRight.isEncrypted();
        } else if (getPage() != null) {
            isEncrypted = getPage().isEncrypted();
        }

        return isEncrypted;
    }

    @Override
    public String getParentId() {
        String parentId = null;
        // Only the page getPage returns is asked, so a spread reports the left page's parent and
        // ignores the right page's.
        BaseReaderPage page = getPage();

        if (page != null) {
            parentId = page.getParentId();
        }

        return parentId;
    }

    /**
     * True when either side has the given page number; the right side is checked only when the
     * left did not match.
     */
    public boolean isPageNum(int pnum) {
        boolean matches = false;

        if (hasLeft() && mLeft.getPageNum() == pnum) {
            matches = true;
        }

        if (hasRight() && !matches) {
            if (mRight.getPageNum() == pnum) {
                matches = true;
            }
        }

        return matches;
    }

    /**
     * A null argument matches nothing. Each present side must have a non-null id, since its getId
     * result is dereferenced.
     */
    public boolean isPageId(String id) {
        boolean matches = false;

        if (hasLeft()) {
            matches = mLeft.getId().equals(id);
        }

        if (hasRight() && !matches) {
            matches = mRight.getId().equals(id);
        }

        return matches;
    }

    /**
     * Compares with the pages' equals rather than by identity or id.
     */
    public boolean contains(BaseReaderPage page) {
        boolean contains = false;

        if (hasLeft()) {
            contains = mLeft.equals(page);
        }

        if (hasRight() && !contains) {
            contains = mRight.equals(page);
        }

        return contains;
    }

    /**
     * Gives 0, 1 or 2; isDualPage builds on this, so a right-only group still counts as a single
     * page.
     */
    public int getPageCount() {
        int count = 0;

        if (hasLeft()) {
            count++;
        }

        if (hasRight()) {
            count++;
        }

        return count;
    }

    public boolean isDualPage() {
        return getPageCount() > 1;
    }

    public boolean hasLeft() {
        return mLeft != null;
    }

    public boolean hasRight() {
        return mRight != null;
    }

    public boolean hasBoth() {
        return hasLeft() && hasRight();
    }

    public BaseReaderPage getLeft() {
        return mLeft;
    }

    public void setLeft(BaseReaderPage left) {
        this.mLeft = left;
    }

    public BaseReaderPage getRight() {
        return mRight;
    }

    public void setRight(BaseReaderPage right) {
        this.mRight = right;
    }

    public void setPageById(BaseReaderPage readerPage) {
        if (readerPage != null) {
            String id = readerPage.getId();

            // Both sides are checked independently, so if left and right share the id, both are
            // replaced by the same page. The incoming page must have a non-null id when any side
            // is set.
            if (hasLeft() && id.equals(mLeft.getId())) {
                mLeft = readerPage;
            }

            if (hasRight() && id.equals(mRight.getId())) {
                mRight = readerPage;
            }
        }
    }

    /**
     * Returns the left page when set, else the right, else null; the single-page branches above
     * rely on this preference.
     */
    public BaseReaderPage getPage() {
        BaseReaderPage result = null;

        if (hasLeft()) {
            result = mLeft;
        } else if (hasRight()) {
            result = mRight;
        }

        return result;
    }

    /**
     * Index 0 gives the left side and any other value gives the right side, with no range check;
     * either result may be null.
     */
    public BaseReaderPage getPage(int index) {
        BaseReaderPage result = null;

        if (index == 0) {
            result = mLeft;
        } else {
            result = mRight;
        }

        return result;
    }

    /**
     * Fresh list of the set sides in left-to-right order, sized as getPageCount.
     */
    public List<BaseReaderPage> getPages () {
        List<BaseReaderPage> pages = new ArrayList<>();

        if (hasLeft()) {
            pages.add(mLeft);
        }

        if (hasRight()) {
            pages.add(mRight);
        }

        return pages;
    }

    /**
     * A null id returns null at once; the right side is tried only when the left did not match.
     */
    public BaseReaderPage getPageById(String id) {
        BaseReaderPage result = null;

        if (id != null) {
            if (hasLeft() && id.equals(mLeft.getId())) {
                result = mLeft;
            }

            if (hasRight() && result == null && id.equals(mRight.getId())) {
                result = mRight;
            }
        }

        return result;
    }

    /**
     * Only positive page numbers are looked up; zero or a negative value returns null.
     */
    public BaseReaderPage getPageByPnum(int pnum) {
        BaseReaderPage result = null;

        if (pnum > 0) {
            if (hasLeft() && pnum == mLeft.getPageNum()) {
                result = mLeft;
            }

            if (hasRight() && result == null && pnum == mRight.getPageNum()) {
                result = mRight;
            }
        }

        return result;
    }
}
