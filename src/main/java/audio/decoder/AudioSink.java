/*
 * Native playback target driven by AudioRenderer: seek, play, pause, prime and reset return an
 * SVError for the caller to check, writes return counts, and setListener registers the callback
 * for position, end-of-stream, release and error reports.
 */
package audio.decoder;

import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

public interface AudioSink
{
  SVError seek(long timeUs);
  void setVolume(float volume);
  boolean hasPendingOutput();
  int getBufferState();
  int writeBuffer(ByteBuffer codecData, int channelCount, int sampleRate, long seekTime);
  SVError play();
  SVError primeBuffer(ByteBuffer codecData, int channelCount, int sampleRate);
  SVError pause();
  SVError reset();
  int writeSample(int sampleIdx, long timeUs, long sequenceNumber, ByteBuffer sampleBuffer, boolean draining);
  void setListener(RendererListener listener);
  void setCodecConfig(int cryptoMode, byte[] key, byte[] iv);
}
