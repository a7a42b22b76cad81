// Stand-in for the media engine's audio renderer event listener (obfuscated dialect).
package O4;

import media.listener.AudioRendererEventListener;

public interface e_2 extends AudioRendererEventListener {
}
