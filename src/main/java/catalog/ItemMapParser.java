/*
 * Streams a JSON body with JsonReader instead of building a tree. It walks the top-level object,
 * descends into each "data" array and hands each object element to MediaJsonParser.parseResponse,
 * which must leave the shared reader just past that element for the loop to go on. Results collect
 * in one HashMap keyed by the group's id.
 */
package catalog;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import app.media.ItemGroup;
import app.media.MediaJsonParser;
import app.media.MediaParseException;

/**
 * Reads a catalog response, {"data":[resource, ...]}, into its resources keyed by resource id.
 */
public abstract class ItemMapParser {

    /**
     * A data element that is not an object is skipped. A body of the wrong shape fails with
     * MediaParseException.
     */
    public static Map<String, ItemGroup> parse(InputStream in) throws IOException {
        Map<String, ItemGroup> map = new HashMap<>();
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Any other top-level key is skipped whole, so key order does not matter; several
                // "data" keys would all feed the same map.
                if (!"data".equals(reader.nextName())) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    ItemGroup group = MediaJsonParser.parseResponse(reader);
                    // A repeated id overwrites the earlier group.
                    map.put(group.getId(), group);
                }
                reader.endArray();
            }
            reader.endObject();
        } catch (IllegalStateException | NumberFormatException | MalformedJsonException e) {
            throw new MediaParseException(e.getMessage());
        }
        // Empty when there is no "data" key or the array holds only non-object elements.
        return map;
    }
}
