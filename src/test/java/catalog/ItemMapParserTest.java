/*
 * Parses a catalog JSON body with ItemMapParser and checks the resulting map from id to ItemGroup.
 * Songs, albums and playlists become groups of kinds 0, 1 and 2. Their items take fields from
 * attributes and from the ids in relationships. Bodies with wrongly typed, null or malformed
 * values fail with MediaParseException.
 */
package catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.ItemGroup;
import app.media.MediaItem2;
import app.media.MediaParseException;

@RunWith(RobolectricTestRunner.class)
public class ItemMapParserTest {
    /**
     * Written with single quotes and turned into JSON by the replace at the end. The bare 42 and
     * the 'library-songs' track are entries the parser has to pass over.
     */
    private static final String BODY = ("{'meta':{},'data':["
            + "{'id':'11','type':'songs','attributes':{'name':'Song','artistName':null,"
            + "'durationInMillis':1000,'contentRating':'explicit','playParams':{'id':'11'},"
            + "'genreNames':['','Pop'],'artwork':{'url':'a/{w}x{h}.jpg'}},"
            + "'relationships':{'albums':{'data':[{'id':'20'}]}}},"
            + "42,"
            + "{'id':'20','type':'albums','attributes':{'artistName':'Band','trackCount':9},"
            + "'relationships':{'artists':{'data':[{'id':'30'}]},'tracks':{'data':["
            + "{'id':'21','type':'songs','attributes':{'name':'T1','trackNumber':1}},"
            + "{'id':'22','type':'library-songs'}]}}},"
            + "{'id':'p.1','type':'playlists','relationships':{'tracks':{'data':["
            + "{'id':'41','type':'music-videos','attributes':{'albumName':null}}]}}}]}")
            .replace('\'', '"');

    private static Map<String, ItemGroup> parse(String body) throws IOException {
        // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException, which the
        // throws clause covers.
        return ItemMapParser.parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
    }

    @Test
    public void parsesSongAlbumAndPlaylistKeyedById() throws IOException {
        Map<String, ItemGroup> map = parse(BODY);
        // Four entries in data give three groups; the number 42 yields none.
        assertEquals(3, map.size());

        ItemGroup song = map.get("11");
        assertEquals(0, song.getKind());
        MediaItem2 s = (MediaItem2) song.getItems().get(0);
        assertEquals("Song", s.getTitle());
        // A JSON null artist name stays null.
        assertNull(s.getArtistName());
        assertEquals(1000, s.getDuration());
        assertTrue(s.isExplicit() && s.isPlayable());
        // From ['', 'Pop'] the empty first name is passed over.
        assertEquals("Pop", s.genreName);
        // The album id comes from relationships.albums, not from attributes.
        assertEquals("20", s.albumId);
        assertEquals("a/{w}x{h}.jpg", s.artworkUrl);

        ItemGroup album = map.get("20");
        assertEquals(1, album.getKind());
        // The album lists two tracks but holds one item: the 'library-songs' track, which also has
        // no attributes, is left out.
        assertEquals(1, album.getItems().size());
        MediaItem2 t = (MediaItem2) album.getItems().get(0);
        assertEquals("20", t.albumId);
        // The track takes its artist id from the album's artists relationship, and the album
        // artist name and track count from the album's attributes.
        assertEquals("30", t.artistId);
        assertEquals("Band", t.albumArtistName);
        assertEquals(9, t.trackCount);
        assertEquals(1, t.getTrackNumber());

        ItemGroup playlist = map.get("p.1");
        assertEquals(2, playlist.getKind());
        MediaItem2 v = (MediaItem2) playlist.getItems().get(0);
        // A 'music-videos' entry gives item type 2; its null albumName leaves the album title
        // null.
        assertEquals(2, v.getType());
        assertNull(v.albumId);
        assertNull(v.getAlbumTitle());
    }

    @Test
    public void malformedBodiesFailAsMediaParseException() throws IOException {
        // The cases are a string where trackNumber needs a number, a null discNumber, and broken
        // JSON syntax.
        String[] bodies = {
                "{\"data\":[{\"id\":\"1\",\"attributes\":{\"trackNumber\":\"x\"}}]}",
                "{\"data\":[{\"id\":\"1\",\"attributes\":{\"discNumber\":null}}]}",
                "{\"data\":[{]}",
        };
        for (String body : bodies) {
            try {
                parse(body);
                // Reached only if parsing succeeded; the body is the failure message. Any
                // exception other than MediaParseException escapes and fails the test too.
                fail(body);
            } catch (MediaParseException expected) {
            }
        }
    }
}
