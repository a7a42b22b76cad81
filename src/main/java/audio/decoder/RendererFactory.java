/*
 * Builds the sink AudioRenderer uses: always an OpenSL ES sink bound to the given engine.
 */
package audio.decoder;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import media.audio.OpenSLESAudioSink;

public abstract class RendererFactory
{
  public static AudioSink createSink(SVOpenSLESEngine$SVOpenSLESEnginePtr openSLESEngine)
  {
    return new OpenSLESAudioSink(openSLESEngine);
  }
}
