/*
 * Extends the edition collection with the columns Room stores for an edition (timestamp text,
 * popup list file and URL, publication name, sections) and with its articles as page groups. A
 * Parcel carries the stored values, with sections as JSON through Converters, but not the articles
 * or pages, which are @Ignore and transient. addContent and merge first let PageCollection merge
 * its values and pages, then take the other edition's articles: addContent whenever a same-id
 * edition brings a different group object, merge only while none are held.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import androidx.room.Entity;
import androidx.room.Ignore;

import com.sollario.reader_sdk.component.object.db.Converters;

import java.util.List;
import java.util.Objects;

/**
 * A stored edition (table ReaderEdition). Its articles (popup pages) are held in memory only.
 */
@Entity
public class ReaderEdition extends PageCollection {

    public static final Creator<ReaderEdition> CREATOR = new Creator<ReaderEdition>() {
        @Override
        public ReaderEdition createFromParcel(Parcel in) {
            return new ReaderEdition(in);
        }

        @Override
        public ReaderEdition[] newArray(int size) {
            return new ReaderEdition[size];
        }
    };

    public String lastModifiedString;
    public String popupListFileName;
    public String popupListUrl;
    public String publicationName;
    public List<ReaderSection> sections;

    @Ignore
    public transient PageGroups articles;

    public ReaderEdition() {
    }

    @Ignore
    protected ReaderEdition(Parcel in) {
        // Reads must follow the order of writeToParcel exactly: the PageCollection values first,
        // then these five. Sections come back from their JSON string, with null staying null.
        super(in);
        lastModifiedString = in.readString();
        popupListFileName = in.readString();
        popupListUrl = in.readString();
        publicationName = in.readString();
        sections = Converters.toSections(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(lastModifiedString);
        dest.writeString(popupListFileName);
        dest.writeString(popupListUrl);
        dest.writeString(publicationName);
        dest.writeString(Converters.fromSections(sections));
    }

    @Override
    public boolean addContent(IContent content) {
        boolean changed = super.addContent(content);
        // Runs after super.addContent, so the collection's values and pages are merged first. A
        // self-add or an edition with another id leaves the articles as they are.
        if (content instanceof ReaderEdition && content != this && id.equals(content.getId())) {
            PageGroups newArticles = ((ReaderEdition) content).articles;
            if (newArticles != null && newArticles != articles) {
                articles = newArticles;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected void merge(BaseContent from, Merger m) {
        super.merge(from, m);
        if (!(from instanceof ReaderEdition)) return;
        ReaderEdition edition = (ReaderEdition) from;
        lastModifiedString = m.s(lastModifiedString, edition.lastModifiedString);
        popupListFileName = m.s(popupListFileName, edition.popupListFileName);
        popupListUrl = m.s(popupListUrl, edition.popupListUrl);
        publicationName = m.s(publicationName, edition.publicationName);
        sections = m.o(sections, edition.sections);
        // An overwrite merge keeps the held articles, and a filling merge takes the other's only
        // when none are held, so merge never drops loaded articles.
        if (!m.overwrite && articles == null) {
            articles = edition.articles;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        ReaderEdition other = (ReaderEdition) obj;
        // The articles are not compared, so two editions with the same stored values are equal
        // whatever groups they hold.
        return Objects.equals(lastModifiedString, other.lastModifiedString)
                && Objects.equals(popupListFileName, other.popupListFileName)
                && Objects.equals(popupListUrl, other.popupListUrl)
                && Objects.equals(publicationName, other.publicationName)
                && Objects.equals(sections, other.sections);
    }

    public String getPublicationName() {
        return publicationName;
    }

    public List<ReaderSection> getSections() {
        return sections;
    }

    /**
     * The edition's articles grouped one per page, or null when they were not loaded.
     */
    public PageGroups getArticles() {
        return articles;
    }

    public void setArticles(PageGroups articles) {
        this.articles = articles;
    }
}
