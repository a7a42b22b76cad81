/*
 * Declares a decoder-style renderer with lifecycle calls returning SVError, input queueing and
 * output-buffer access, plus the same writeSample, setListener and setCodecConfig signatures that
 * AudioSink has.
 */
package audio.decoder;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

public interface MediaRenderer
{
  int getCapacity();
  void setQuality(int i);
  boolean isReady();
  boolean isEnded();
  SVError start();
  SVError stop();
  SVError flush();
  SVError reset();
  SVError release();
  SVBuffer getOutputBuffer();
  int getInputSize();
  int getChannelCount();
  SVError queueInput(ByteBuffer byteBuffer);
  int getBufferCount();
  int getLatency();
  void drain();
  int writeSample(int sampleIdx, long timeUs, long sequenceNumber, ByteBuffer sampleBuffer, boolean draining);
  void setListener(RendererListener listener);
  void setCodecConfig(int codecType, byte[] configBytes, byte[] param);
  boolean writeAll(ByteBuffer... buffers);
  int decodeInto(int i, ByteBuffer byteBuffer);
}
