package app.media;

import java.util.List;

/**
 * One catalog resource as MediaJsonParser reads it: its kind (0 song or video, 1 album,
 * 2 playlist), its catalog id and the items it holds.
 */
public final class ItemGroup {
    private final int kind;
    private final String id;
    private final List<MediaItem> items;

    @SuppressWarnings("unchecked")
    public ItemGroup(int kind, String id, List<? extends MediaItem> items) {
        this.kind = kind;
        this.id = id;
        this.items = (List<MediaItem>) items;
    }

    public int getKind() {
        return this.kind;
    }

    public String getId() {
        return this.id;
    }

    public List<MediaItem> getItems() {
        return this.items;
    }
}
