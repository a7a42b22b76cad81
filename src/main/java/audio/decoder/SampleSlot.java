/*
 * Pairs one reusable SampleBuffer with a pending flag that is true while the sink holds the
 * buffer's sample. The buffer is sized once at construction, and clear resets the flag, crypto
 * info and contents so the slot can be refilled.
 */
package audio.decoder;

import media.sample.SampleBuffer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SampleSlot
{
  public SampleSlot(int capacity)
  {
    this.pending = new AtomicBoolean();

    this.buffer = new SampleBuffer(2);
    this.buffer.ensureSpaceForWrite(capacity);
  }

  public void clear()
  {
    this.pending.set(false);
    this.buffer.cryptoInfo.clear();
    this.buffer.clear();
  }

  public void setPending(boolean pending)
  {
    this.pending.set(pending);
  }

  public boolean isPending()
  {
    return pending.get();
  }

  public SampleBuffer getBuffer()
  {
    return this.buffer;
  }

  public SampleBuffer buffer;
  public AtomicBoolean pending;
}
