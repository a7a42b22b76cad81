/*
 * Streams a JSON resource object through an Android JsonReader and builds MediaItem2 objects plus
 * an ItemGroup that describes them. parseResponse reads the top-level id, type, attributes and
 * relationships. Its type string decides both the item's media type and whether the response is a
 * collection: albums and playlists return their tracks, and anything else returns the single item.
 * The helpers each consume exactly one JSON value, recognised keys or not, so the reader is always
 * left at the next name. Album tracks get the album's id, artist and track count copied in once
 * the whole object has been read.
 */
package app.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class MediaJsonParser {
    /**
     * Parses release dates given in year-month-day form, using the US locale so parsing does not
     * depend on the device language.
     */
    public static final DateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Returns an ItemGroup of kind 0, 1 or 2 with the top-level id and a list of items. Keys may
     * arrive in any order, because all grouping decisions wait until endObject.
     */
    public static ItemGroup parseResponse(JsonReader reader) throws IOException {
        // Anything other than an object, such as an array or null, yields an empty kind-0 group
        // with a null id, and the reader is left at that token.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            return new ItemGroup(0,
                    null, Collections.emptyList());
        }

        MediaItem2 item = new MediaItem2();
        List<MediaItem2> tracks = new ArrayList<>();
        int groupKind = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("id".equals(name)) {
                item.storeId = readNullableString(reader);
            } else if ("type".equals(name)) {
                String type = readNullableString(reader);
                item.type = mediaTypeOf(type);
                // One type string feeds two mappings. "songs" gives item type 1 and group kind 0,
                // while "albums" gives item type 0 and group kind 1. The item type of an album or
                // playlist therefore stays 0.
                groupKind = relationshipKindOf(type);
            } else if ("attributes".equals(name)) {
                parseAttributes(reader, item);
            } else if ("relationships".equals(name)) {
                parseRelationships(reader, item, tracks);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // A single item rather than a collection
        if (groupKind == 0) {
            // A song or music video comes back as a one-element list holding the top-level item
            // itself.
            return new ItemGroup(0,
                    item.storeId, Collections.singletonList(item));
        }

        // Album tracks inherit the album's id, artist and track count
        if (groupKind == 1) {
            // Only album tracks are touched. The album's top-level artistName becomes each track's
            // albumArtistName, and its artistId comes from the album's relationships data.
            for (MediaItem2 t : tracks) {
                t.albumId = item.storeId;
                t.artistId = item.artistId;
                t.trackCount = item.trackCount;
                t.albumArtistName = item.artistName;
            }
        }

        // For playlists (kind 2) the tracks are returned as parsed, with no fields copied from the
        // playlist.
        return new ItemGroup(groupKind, item.storeId, tracks);
    }

    /**
     * Any other string, including null, gives 0, which parseDataArray treats as an entry to drop.
     */
    public static int mediaTypeOf(String type) {
        if ("songs".equals(type)) {
            return 1;
        } else if ("music-videos".equals(type)) {
            return 2;
        }
        return 0;
    }

    public static int relationshipKindOf(String type) {
        if ("albums".equals(type)) {
            return 1;
        } else if ("playlists".equals(type)) {
            return 2;
        }
        return 0;
    }

    /**
     * Fills matching attributes of the item in place and skips unknown keys. Numeric fields use
     * nextInt and nextLong directly, so these attributes are read as numbers rather than through
     * the null-aware string reader.
     */
    public static void parseAttributes(JsonReader reader, MediaItem2 item)
            throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("artwork".equals(name)) {
                item.artworkUrl = parseArtworkUrl(reader);
            } else if ("artistName".equals(name)) {
                item.artistName = readNullableString(reader);
            } else if ("url".equals(name)) {
                item.url = readNullableString(reader);
            } else if ("discNumber".equals(name)) {
                item.discNumber = reader.nextInt();
            } else if ("genreNames".equals(name)) {
                item.genreName = parseGenreNames(reader);
            } else if ("durationInMillis".equals(name)) {
                item.durationMillis = reader.nextLong();
            } else if ("releaseDate".equals(name)) {
                item.releaseDate = parseReleaseDate(reader);
            } else if ("name".equals(name)) {
                item.title = readNullableString(reader);
            } else if ("albumName".equals(name)) {
                item.albumTitle = readNullableString(reader);
            } else if ("playParams".equals(name)) {
                parsePlayParams(reader, item);
            } else if ("trackNumber".equals(name)) {
                item.trackNumber = reader.nextInt();
            } else if ("trackCount".equals(name)) {
                item.trackCount = reader.nextInt();
            } else if ("composerName".equals(name)) {
                item.composerName = readNullableString(reader);
            } else if ("contentRating".equals(name)) {
                // Only the exact string "explicit" sets 500. Any other rating, or a JSON null,
                // resets it to 100, and if the key is absent the default of 100 stays.
                String rating = readNullableString(reader);
                if ("explicit".equals(rating)) {
                    item.contentRating = 500;
                } else {
                    item.contentRating = 100;
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads the artwork object and returns only its url string, which is kept unchanged as the
     * item's artworkUrl. A JSON null artwork gives null.
     */
    public static String parseArtworkUrl(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String url = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("url".equals(name)) {
                url = readNullableString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return url;
    }

    /**
     * albums and artists set the item's albumId and artistId, and tracks appends to the caller's
     * list. Any other relationship is skipped whole.
     */
    public static void parseRelationships(
            JsonReader reader, MediaItem2 item, List<MediaItem2> tracks)
            throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("albums".equals(name)) {
                parseAlbums(reader, item);
            } else if ("artists".equals(name)) {
                parseArtists(reader, item);
            } else if ("tracks".equals(name)) {
                parseTracks(reader, tracks);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static void parseAlbums(JsonReader reader, MediaItem2 item) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("data".equals(name)) {
                parseAlbumIds(reader, item);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static void parseArtists(JsonReader reader, MediaItem2 item) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("data".equals(name)) {
                parseArtistIds(reader, item);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static void parseTracks(JsonReader reader, List<MediaItem2> tracks)
            throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("data".equals(name)) {
                parseDataArray(reader, tracks);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Each array element gets a fresh item with only id, type and attributes read, and the
     * element's own relationships are skipped. An element is kept only when its type maps to a
     * non-zero media type, so an entry typed "albums" inside tracks is dropped.
     */
    public static void parseDataArray(JsonReader reader, List<MediaItem2> items)
            throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            MediaItem2 item = new MediaItem2();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("id".equals(name)) {
                    item.storeId = readNullableString(reader);
                } else if ("type".equals(name)) {
                    item.type = mediaTypeOf(readNullableString(reader));
                } else if ("attributes".equals(name)) {
                    parseAttributes(reader, item);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (item.type != 0) {
                items.add(item);
            }
        }
        reader.endArray();
    }

    /**
     * Null elements come back as null and empty strings fail the non-empty check, so both let the
     * next element be tried. For example, ["", "Pop", "Rock"] gives "Pop", and an empty array
     * gives null.
     */
    public static String parseGenreNames(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String s = null;

        reader.beginArray();
        while (reader.hasNext()) {
            if (s == null || s.isEmpty()) {
                s = readNullableString(reader);
            } else {
                // Only the first non-empty element is kept; the rest are skipped.
                reader.skipValue();
            }
        }
        reader.endArray();

        return s;
    }

    /**
     * Keeps the first non-null id found across all objects in the data array and skips the rest.
     * The result is always assigned, so an empty array sets albumId to null.
     */
    public static void parseAlbumIds(JsonReader reader, MediaItem2 item) throws IOException {
        String id = null;

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("id".equals(name) && id == null) {
                    id = readNullableString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();

        item.albumId = id;
    }

    /**
     * Works like parseAlbumIds but writes artistId, so the first non-null artist id wins.
     */
    public static void parseArtistIds(JsonReader reader, MediaItem2 item) throws IOException {
        String id = null;

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("id".equals(name) && id == null) {
                    id = readNullableString(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();

        item.artistId = id;
    }

    /**
     * The item counts as available when playParams has an "id" key at all. Its value is skipped,
     * never checked.
     */
    public static void parsePlayParams(JsonReader reader, MediaItem2 item) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("id".equals(name)) {
                item.available = true;
                reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Missing, empty or unparseable dates all give null instead of an exception. Only a
     * ParseException is caught, and IOExceptions from the reader still propagate.
     */
    public static Date parseReleaseDate(JsonReader reader) throws IOException {
        String s = readNullableString(reader);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return dateFormat.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Consumes a JSON null and returns Java null, where a plain nextString call would throw.
     * nextString also returns numbers in their string form, so a numeric id becomes its string.
     */
    public static String readNullableString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            return reader.nextString();
        }
    }
}
