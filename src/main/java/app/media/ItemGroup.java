package app.media;

import java.util.List;

/**
 * One catalog resource as MediaJsonParser reads it: its kind (0 song or video, 1 album,
 * 2 playlist), its catalog id and the items it holds.
 */
public final class ItemGroup {
    private final int state;
    private final String name;
    private final List<MediaItem> items;

    @SuppressWarnings("unchecked")
    public ItemGroup(int state, String name, List<? extends MediaItem> items) {
        this.state = state;
        this.name = name;
        this.items = (List<MediaItem>) items;
    }

    public int getState() {
        return this.state;
    }

    public String getName() {
        return this.name;
    }

    public List<MediaItem> getItems() {
        return this.items;
    }
}
