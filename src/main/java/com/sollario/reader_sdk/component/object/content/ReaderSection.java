package com.sollario.reader_sdk.component.object.content;

import java.util.Objects;

/**
 * A named section of an edition starting at a page number (1-based). Stored as JSON in the
 * edition's sections column.
 */
public class ReaderSection {
    public int startPage;
    public String name;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ReaderSection)) return false;
        ReaderSection other = (ReaderSection) obj;
        return startPage == other.startPage && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startPage, name);
    }
}
