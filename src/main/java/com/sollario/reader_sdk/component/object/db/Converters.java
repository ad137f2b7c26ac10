/*
 * The same converters also serve the Parcel code of ReaderEdition and ReaderPage, so a column and
 * its parceled form share one JSON shape.
 */
package com.sollario.reader_sdk.component.object.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.ReaderSection;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Room converters of the non-primitive columns: lists and options as Gson JSON, the download
 * state by name. null stays null both ways.
 */
public class Converters {
    private static final Gson GSON = new Gson();
    /**
     * The full generic types are kept in tokens because the element type of List is erased at
     * runtime. Without them Gson would build maps instead of ReaderSection or MediaObject
     * elements.
     */
    private static final Type SECTIONS = new TypeToken<List<ReaderSection>>() {}.getType();
    private static final Type MEDIA_OBJECTS = new TypeToken<List<MediaObject>>() {}.getType();

    @TypeConverter
    public static String fromSections(List<ReaderSection> sections) {
        return sections != null ? GSON.toJson(sections, SECTIONS) : null;
    }

    @TypeConverter
    public static List<ReaderSection> toSections(String json) {
        return json != null ? GSON.fromJson(json, SECTIONS) : null;
    }

    @TypeConverter
    public static String fromMediaObjects(List<MediaObject> mediaObjects) {
        return mediaObjects != null ? GSON.toJson(mediaObjects, MEDIA_OBJECTS) : null;
    }

    @TypeConverter
    public static List<MediaObject> toMediaObjects(String json) {
        return json != null ? GSON.fromJson(json, MEDIA_OBJECTS) : null;
    }

    @TypeConverter
    public static String fromState(PSDownloadState state) {
        return state != null ? state.name() : null;
    }

    @TypeConverter
    public static PSDownloadState toState(String name) {
        // Enum.valueOf throws IllegalArgumentException on a name that is not a constant of
        // PSDownloadState.
        return name != null ? PSDownloadState.valueOf(name) : null;
    }

    @TypeConverter
    public static String fromContentOptions(ContentOptions options) {
        // toJson(Object) writes the fields of the runtime class, so a subclass of ContentOptions
        // writes fields that toContentOptions then ignores.
        return options != null ? GSON.toJson(options) : null;
    }

    @TypeConverter
    public static ContentOptions toContentOptions(String json) {
        return json != null ? GSON.fromJson(json, ContentOptions.class) : null;
    }
}
