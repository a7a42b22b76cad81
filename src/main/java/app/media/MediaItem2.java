/*
 * Holds one catalog media entry as public mutable fields and exposes them through the MediaItem
 * getters. It can be carried three ways, each with its own fixed field order: Java externalization
 * (writeExternal and readExternal), an Android Parcel (writeToParcel, the Parcel constructor and
 * CREATOR), and the database row mapping in MediaItemTable. A few answers are derived rather than
 * stored. isExplicit compares the rating with 500, isSong and isPlayable switch on type, and
 * getLocalPath reads the asset URL. Any field added here must be added at the same position in
 * every one of these paths.
 */
package app.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.regex.Pattern;

public final class MediaItem2 implements MediaItem, Externalizable {

    public String storeId = null;
    public int type = 0;
    public String title = null;
    public String albumId = null;
    public String albumTitle = null;
    public String artistId = null;
    public String artistName = null;
    public String albumArtistName = null;
    public String url = null;
    public String artworkUrl = null;
    public String assetUrl = null;
    public String genreName = null;
    public String composerName = null;
    public boolean available = false;
    /**
     * Starts at -1 and keeps that value unless a parser or a database row supplies a duration.
     */
    public long durationMillis = -1L;
    public Date releaseDate = null;
    public int trackNumber = 0;
    public int trackCount = 0;
    public int discNumber = 0;
    public int discCount = 0;
    /**
     * Defaults to 100, which isExplicit reads as not explicit. Any value of 500 or more counts as
     * explicit, so a JSON rating of "explicit" parsed as 500 makes isExplicit true.
     */
    public int contentRating = 100;
    public boolean lyricsAvailable = false;
    public boolean bookmarkable = false;

    @Override
    public boolean isExplicit() {
        return contentRating >= 500;
    }

    @Override
    public String getAlbumTitle() {
        return albumTitle;
    }

    @Override
    public String getStoreId() {
        return storeId;
    }

    @Override
    public String getId() {
        // Returns the same storeId as getStoreId, so these items have no separate local
        // identifier.
        return storeId;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    @Override
    public int getContentRatingValue() {
        return contentRating;
    }

    @Override
    public boolean isSong() {
        // The JSON parser maps the "songs" resource type to 1 and "music-videos" to 2, so music
        // videos are not songs here.
        return type == 1;
    }

    /**
     * The downloaded file's path, taken from the local asset URL; null when there is none.
     */
    @Override
    public String getLocalPath() {
        // A null assetUrl short-circuits to a null Uri before parsing. The validator then decides
        // whether the path is returned.
        android.net.Uri uri = assetUrl == null ? null : android.net.Uri.parse(assetUrl);
        return app.util.UriValidator.isValid(uri) ? uri.getPath() : null;
    }

    /**
     * Store items carry no redownload parameters.
     */
    @Override
    public String getParams() {
        return null;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    @Override
    public long getDuration() {
        return durationMillis;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads fields in exactly the order writeExternal wrote them, with the same primitive or
        // object call for each. A field moved or added in only one of the two methods shifts every
        // later read.
        storeId = (String) in.readObject();
        type = in.readInt();
        title = (String) in.readObject();
        albumId = (String) in.readObject();
        albumTitle = (String) in.readObject();
        artistId = (String) in.readObject();
        artistName = (String) in.readObject();
        albumArtistName = (String) in.readObject();
        url = (String) in.readObject();
        artworkUrl = (String) in.readObject();
        assetUrl = (String) in.readObject();
        genreName = (String) in.readObject();
        composerName = (String) in.readObject();
        available = in.readBoolean();
        durationMillis = in.readLong();
        // The Date travels as a serialized object, so a null releaseDate round-trips as null.
        releaseDate = (Date) in.readObject();
        trackNumber = in.readInt();
        trackCount = in.readInt();
        discNumber = in.readInt();
        discCount = in.readInt();
        contentRating = in.readInt();
        lyricsAvailable = in.readBoolean();
        bookmarkable = in.readBoolean();
    }

    @Override
    public int getTrackNumber() {
        return trackNumber;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(storeId);
        out.writeInt(type);
        out.writeObject(title);
        out.writeObject(albumId);
        out.writeObject(albumTitle);
        out.writeObject(artistId);
        out.writeObject(artistName);
        out.writeObject(albumArtistName);
        out.writeObject(url);
        out.writeObject(artworkUrl);
        out.writeObject(assetUrl);
        out.writeObject(genreName);
        out.writeObject(composerName);
        out.writeBoolean(available);
        out.writeLong(durationMillis);
        // Written in the same slot that readExternal reads releaseDate from.
        out.writeObject(releaseDate);
        out.writeInt(trackNumber);
        out.writeInt(trackCount);
        out.writeInt(discNumber);
        out.writeInt(discCount);
        out.writeInt(contentRating);
        out.writeBoolean(lyricsAvailable);
        out.writeBoolean(bookmarkable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor field for field. available and lyricsAvailable go out
        // as bytes, but bookmarkable goes out as an int, and the constructor reads each one back
        // with the matching call.
        dest.writeString(storeId);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(albumId);
        dest.writeString(albumTitle);
        dest.writeString(artistId);
        dest.writeString(artistName);
        dest.writeString(albumArtistName);
        dest.writeString(url);
        dest.writeString(artworkUrl);
        dest.writeString(assetUrl);
        dest.writeString(genreName);
        dest.writeString(composerName);
        dest.writeByte(available ? (byte) 1 : (byte) 0);
        dest.writeLong(durationMillis);
        // The Date is written as a Serializable, so null stays null and the constructor casts it
        // back.
        dest.writeSerializable(releaseDate);
        dest.writeInt(trackNumber);
        dest.writeInt(trackCount);
        dest.writeInt(discNumber);
        dest.writeInt(discCount);
        dest.writeInt(contentRating);
        dest.writeByte(lyricsAvailable ? (byte) 1 : (byte) 0);
        dest.writeInt(bookmarkable ? 1 : 0);
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    @Override
    public boolean isPlayable() {
        // Types 1 to 4 play only when available is set, which the parser sets when playParams has
        // an id. Types 5 to 7 always play, and any other type, including the default 0, never
        // does.
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                return available;
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getDiscNumber() {
        return discNumber;
    }

    /**
     * Android uses this to rebuild items from a Parcel. It delegates to the Parcel constructor, so
     * both depend on the field order used by writeToParcel.
     */
    public static final Parcelable.Creator<MediaItem2> CREATOR = new Parcelable.Creator<MediaItem2>() {
        @Override
        public MediaItem2 createFromParcel(Parcel source) {
            return new MediaItem2(source);
        }

        @Override
        public MediaItem2[] newArray(int size) {
            return new MediaItem2[size];
        }
    };

    /**
     * Externalizable needs a public no-arg constructor to create the instance before readExternal
     * fills it. MediaItemTable and MediaJsonParser also start from this empty, default-valued
     * item.
     */
    public MediaItem2() {
    }

    public MediaItem2(Parcel source) {
        storeId = source.readString();
        type = source.readInt();
        title = source.readString();
        albumId = source.readString();
        albumTitle = source.readString();
        artistId = source.readString();
        artistName = source.readString();
        albumArtistName = source.readString();
        url = source.readString();
        artworkUrl = source.readString();
        assetUrl = source.readString();
        genreName = source.readString();
        composerName = source.readString();
        // Only a byte of exactly 1 gives true, matching the 1/0 written for this flag.
        available = source.readByte() == 1;
        durationMillis = source.readLong();
        releaseDate = (Date) source.readSerializable();
        trackNumber = source.readInt();
        trackCount = source.readInt();
        discNumber = source.readInt();
        discCount = source.readInt();
        contentRating = source.readInt();
        lyricsAvailable = source.readByte() == 1;
        // Read as an int, because writeToParcel writes this one flag with writeInt rather than
        // writeByte.
        bookmarkable = source.readInt() == 1;
    }

    /**
     * Matches any one of the four brace tokens {w}, {h}, {c} or {f}, each in its own capture
     * group.
     */
    public static final Pattern PLACEHOLDER_PATTERN
            = Pattern.compile("(\\{w\\})|(\\{h\\})|(\\{c\\})|(\\{f\\})");
}
