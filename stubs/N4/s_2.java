// Stand-in for the media engine's renderer interface (obfuscated dialect); media.base.BaseRenderer implements it.
package N4;

/**
 * A renderer the player drives. j() is its track type: 1 audio, 2 video, 3 text, 4 metadata.
 */
public interface s_2 {
    int j();

    /**
     * Receives a renderer message (e_2.b_2) on the playback thread.
     */
    void handleMessage(int type, Object payload) throws d_2;
}
