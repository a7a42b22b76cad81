/*
 * Feeds AAC samples read from the source into a native OpenSL ES audio sink, and serves the sink's
 * reported playback position as the media clock. render() reads formats and samples into a ring of
 * five preallocated slots. Each sample written to the sink marks its slot pending until the sink
 * calls releaseBuffer, which frees the slot on the handler thread. Sink callbacks for position,
 * end of stream and errors arrive through the RendererListener methods; errors become pendingError
 * and are thrown by the next render or lifecycle call. onEnabled must run before the sink reports
 * anything, since it creates the handler that releaseBuffer and reportError post to.
 */
package audio.decoder;

import app.media.AudioSinkException;
import app.media.AudioSinkInitException;

import lombok.SneakyThrows;

import media.base.BaseRenderer;
import media.base.Format;
import media.base.FormatHolder;
import media.base.PlaybackException;
import media.base.PlaybackParameters;
import media.listener.AudioRendererEventListener;
import media.sample.CryptoInfo;
import media.sample.SampleBuffer;
import media.sample.SampleCounter;
import media.util.Assertions;
import media.util.MediaClock;
import media.util.MimeTypes;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AudioRenderer extends BaseRenderer implements Handler.Callback, MediaClock, RendererListener
{
  /**
   * Byte capacity each slot's SampleBuffer is made to hold when it is built.
   */
  private static final int AUDIO_CAPACITY = 5760;

  /**
   * Number of slots; slotIndex wraps modulo this value, so the sample index given to the sink runs
   * from 0 to 4.
   */
  private static final int maxNumInputBuffers = 5;
  /**
   * Computed once at class load and used as the buffer size of the AudioTrack created in
   * onEnabled, which has the same 44.1 kHz stereo 16-bit settings.
   */
  public static final int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT);

  /**
   * The sink is created here already; the engine is kept only through a weak reference, which
   * onEnabled uses if it must build a new sink.
   */
  public AudioRenderer(Handler handler, AudioRendererEventListener listener,
      SVOpenSLESEngine$SVOpenSLESEnginePtr openSLESEngine)
  {
    super(TRACK_TYPE_AUDIO);
    this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(handler, listener);
    this.positionUs = new AtomicLong();
    this.formatHolder = new FormatHolder();
    // setFormat puts every initialization array in here, so their combined length must fit in 64
    // bytes or the put throws BufferOverflowException.
    this.codecData = ByteBuffer.allocateDirect(64);
    this.slots = new ArrayList<>(maxNumInputBuffers);

    for (int i = 0; i < maxNumInputBuffers; ++i)
    {
      this.slots.add(i, new SampleSlot(AUDIO_CAPACITY));
    }

    slotIndex = 0;

    this.decoderInput = new SampleBuffer(0);
    this.sequence = new SampleCounter();
    this.inputEnded = false;
    this.drained = new AtomicBoolean();
    this.enginePtrRef = new WeakReference<>(openSLESEngine);
    this.audioSink = RendererFactory.createSink(openSLESEngine);
    this.audioSink.setListener(this);
    this.lastCryptoInfo = null;
    this.pendingError = null;
    this.errorReported = false;
    this.positionBeforeReset = 0;
    this.positionErrorLogged = false;
  }

  /**
   * Ready while the sink still has output to play, or once a format is known and the source has
   * data available.
   */
  @Override
  public boolean isReady()
  {
    boolean hasPendingOutput = audioSink.hasPendingOutput();
    boolean hasFormat = format != null;
    boolean sourceReady = isSourceReady();
    boolean readyToInitialize = hasFormat && sourceReady;

    return hasPendingOutput
        || (readyToInitialize);
  }

  @Override
  public MediaClock getMediaClock()
  {
    return this;
  }

  /**
   * Holds the last value from updatePlaybackPosition or onPositionReset; the AtomicLong lets sink
   * callbacks and the playback thread share it.
   */
  @Override
  public long getPositionUs()
  {
    return positionUs.get();
  }

  /**
   * Requires a non-null handler, so this works only between onEnabled and onDisabled; the slot
   * itself is freed when the message is handled.
   */
  @Override
  public void releaseBuffer(int idx)
  {
    handler.sendMessage(handler.obtainMessage(MSG_RELEASE_SAMPLE_BUFFER, idx, 0));
  }

  /**
   * Counts only after renderSample has written the end-of-stream sample and set inputEnded; an
   * earlier call is ignored, so isEnded stays false.
   */
  @Override
  public void markEndOfStream()
  {
    if (inputEnded)
    {
      drained.set(true);
    }
  }

  /**
   * Frozen once the stream has fully ended, so the clock keeps its final value. A backward step is
   * still taken: for example, old 5,000,000 and new 1,200,000 store 5,000,000 in
   * positionBeforeReset and set positionUs to 1,200,000. It is logged only once until a reset,
   * start, stop or stream change clears positionErrorLogged.
   */
  @Override
  public void updatePlaybackPosition(long newPlaybackPos)
  {
    if (!inputEnded || !drained.get())
    {
      long oldPlaybackPos = positionUs.get();

      if (newPlaybackPos < oldPlaybackPos)
      {
        if (!positionErrorLogged)
        {
          logMessage("updatePlaybackPosition() ERROR oldPlaybackPos: " + oldPlaybackPos + " newPlaybackPos: " +
              newPlaybackPos);
          positionErrorLogged = true;
        }
        positionBeforeReset = oldPlaybackPos;
      }
      positionUs.set(newPlaybackPos);
    }
  }

  @Override
  public void reportError(int errorCode, String errorDomain, int errorSubCode)
  {
    //propagate audio sink errors on the handler's thread
    handler.sendMessage(handler.obtainMessage(MSG_REPORT_AUDIO_SINK_ERROR, errorCode, errorSubCode, errorDomain));
  }

  /**
   * Loops until nothing more can be read, a slot is still held by the sink, or input has ended.
   */
  @Override
  public void render(long timeUs, long elapsedRealtimeUs)
  {
    //keep reading while the source delivers formats or samples
    while (true)
    {
      throwPendingError();

      if (inputEnded)
      {
        return;
      }

      if (format == null)
      {
        decoderInput.clear();
        int result = readSource(formatHolder, decoderInput, true);

        if (result == RESULT_FORMAT_READ)
        {
          setFormat(formatHolder.format);
          eventDispatcher.inputFormatChanged(format);
          continue;
        }

        if (result == RESULT_BUFFER_READ)
        {
          // Before any format is known, the only sample accepted is the end-of-stream marker; any
          // other sample fails this state check.
          Assertions.checkState(decoderInput.isEndOfStream());
          inputEnded = true;
        }
      } else
      {
        // Slots are filled in ring order; if the current one is still pending, the loop returns
        // and waits for the sink to release it.
        SampleSlot slot = slots.get(slotIndex);

        if (!slot.isPending())
        {
          int result = readSource(formatHolder, slot.getBuffer(), false);

          if (result == RESULT_FORMAT_READ)
          {
            // An equal format is skipped; a changed one replaces codecData and writes it to the
            // sink with Long.MAX_VALUE as the seek time and a non-positive channel count or sample
            // rate sent as 0.
            if (!format.equals(formatHolder.format))
            {
              setFormat(formatHolder.format);
              eventDispatcher.inputFormatChanged(format);

              //prime audio sink
              AudioSink audioSink = this.audioSink;
              ByteBuffer codecData = this.codecData;
              Format format = this.format;
              audioSink.writeBuffer(codecData,
                                    format.channelCount > 0 ? format.channelCount : 0,
                                    format.sampleRate > 0 ? format.sampleRate : 0,
                                    Long.MAX_VALUE);
            }

            continue;
          }

          if (result == RESULT_BUFFER_READ)
          {
            this.renderSample(slot);
            continue;
          }

          // Any unexpected result code reads again; only RESULT_NOTHING_READ, or a pending slot,
          // reaches the return below.
          if (result != RESULT_NOTHING_READ)
          {
            continue;
          }
        }
      }

      return;
    }
  }

  public static class RendererException extends Exception {
    public RendererException(String message) {
      super(message);
    }
  }

  public final void logMessage(String message)
  {
    Exception exception = new RendererException(message);
  }

  /**
   * Reports FORMAT_HANDLED only for the AAC MIME type; a pending sink error is thrown first.
   */
  @Override
  public int supportsFormat(Format format)
  {
    String mimeType = format.sampleMimeType;

    throwPendingError();

    int formatSupportLevel = MimeTypes.isAudio(mimeType) &&
        MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.sampleMimeType) ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;

    return formatSupportLevel;
  }

  @Override
  public boolean isEnded()
  {
    return inputEnded && drained.get();
  }

  /**
   * Input is reread from the new position, so the end flags and the backward-position log state
   * are cleared before the sink seeks; a failed seek throws through checkError.
   */
  @Override
  public void onPositionReset(long positionUs, boolean joining)
  {
    throwPendingError();

    this.positionUs.set(positionUs);

    // The sink drops what it holds, the end of stream included, so input is read again from here.
    inputEnded = false;
    drained.set(false);

    this.positionBeforeReset = 0;
    this.positionErrorLogged = false;

    SVError error = this.audioSink.seek(positionUs);

    checkError(error);
  }

  /**
   * The handler is bound to the calling thread's looper, so slot releases and error reports are
   * handled on the thread that enabled the renderer.
   */
  @Override
  public void onEnabled(boolean joining) throws PlaybackException
  {
    int bufferSizeInBytes = minBufferSize;

    throwPendingError();

    if (handler == null)
    {
      handler = new Handler(Looper.myLooper(), this);
    }

    if (audioTrack == null)
    {
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
          44100,
          AudioFormat.CHANNEL_OUT_STEREO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSizeInBytes,
          AudioTrack.MODE_STREAM);
    }

    if (this.audioSink == null)
    {
      SVOpenSLESEngine$SVOpenSLESEnginePtr openSLESEngine = enginePtrRef.get();

      if (openSLESEngine == null || openSLESEngine.get() == null)
      {
        throw PlaybackException.createForRenderer(new RuntimeException("invalid openSLESEngine"), getIndex());
      }

      this.audioSink = RendererFactory.createSink(openSLESEngine);
      this.audioSink.setListener(this);
    }
  }

  /**
   * Takes the first format only, so an empty array throws. If the sink's buffer state is 0, it is
   * primed with the codec data; otherwise the codec data is written with offsetUs as the seek
   * time.
   */
  @Override
  public void onStreamChanged(Format[] formats, long offsetUs)
  {
    throwPendingError();

    this.setFormat(formats[0]);

    formatHolder.format = format;

    inputEnded = false;
    drained.set(false);

    positionErrorLogged = false;
    lastCryptoInfo = null;

    if (audioSink != null)
    {
      if (audioSink.getBufferState() == 0)
      {
        ByteBuffer buffer = codecData;
        int channelCount = (format.channelCount > 0) ? format.channelCount : 0;
        int sampleRate = (format.sampleRate > 0) ? format.sampleRate : 0;
        SVError error = audioSink.primeBuffer(buffer, channelCount, sampleRate);

        // The error is recorded and thrown at once; throwPendingError sets errorReported, so later
        // calls do not throw it again.
        if (error != null && error.errorCode() != 0)
        {
          String errorMessage = error.errorDescription();
          pendingError = PlaybackException.createForRenderer(new RuntimeException(errorMessage), getIndex());
          throwPendingError();
        }
      } else
      {
        ByteBuffer buffer = codecData;
        int channelCount = (format.channelCount > 0) ? format.channelCount : 0;
        int sampleRate = (format.sampleRate > 0) ? format.sampleRate : 0;

        audioSink.writeBuffer(buffer, channelCount, sampleRate, offsetUs);
      }
    }
  }

  /**
   * The sink starts before the AudioTrack; an IllegalStateException from AudioTrack.play is
   * ignored, so the sink keeps playing.
   */
  @Override
  public void onStarted()
  {
    throwPendingError();

    inputEnded = false;
    drained.set(false);
    positionErrorLogged = false;

    SVError error = this.audioSink.play();

    checkError(error);

    if (audioTrack != null)
    {
      try
      {
        audioTrack.play();
      } catch (IllegalStateException e)
      {

      }
    }
  }

  /**
   * positionErrorLogged is cleared before the pending-error check, so it resets even when that
   * check throws.
   */
  @Override
  public void onStopped()
  {
    positionErrorLogged = false;

    throwPendingError();

    SVError error = this.audioSink.pause();

    checkError(error);

    if (audioTrack != null)
    {
      try
      {
        audioTrack.pause();
      } catch (IllegalStateException e)
      {

      }
    }
  }

  /**
   * Returns the renderer to its constructed state, but keeps the sink after resetting it and drops
   * the handler; releaseBuffer and reportError then need onEnabled again.
   */
  @Override
  public void onDisabled()
  {
    sequence.inputBufferCount = 0;
    lastCryptoInfo = null;
    pendingError = null;
    errorReported = false;

    audioSink.reset();

    //free sample slots
    for (int i = 0; i < slots.size(); ++i)
    {
      slots.get(i).clear();
    }

    //free audio track
    if (audioTrack != null)
    {
      audioTrack.release();
      audioTrack = null;
    }

    format = null;
    inputEnded = false;
    drained.set(false);
    slotIndex = 0;
    // Queued slot releases and error reports are dropped here; the slots were already cleared
    // above, so none stays pending.
    handler.removeCallbacksAndMessages(null);

    handler = null;

    positionBeforeReset = 0;
    positionUs.set(0);
  }

  /**
   * Only MSG_SET_VOLUME is acted on, and its payload must be a Float; other types just surface a
   * pending error.
   */
  @Override
  public void handleMessage(int messageType, Object messagePayload)
  {
    if (messageType == MSG_SET_VOLUME)
    {
      Float volume = (Float)messagePayload;

      audioSink.setVolume(volume);
    }

    throwPendingError();
  }

  /**
   * Replaces the current format and rebuilds codecData from its initialization arrays,
   * concatenated in order.
   */
  private void setFormat(Format newFormat)
  {
    this.format = newFormat;

    //collect the codec specific data for the audio sink
    codecData.clear();

    for (byte[] csd : format.initializationData)
    {
      codecData.put(csd);
    }
  }

  @SneakyThrows
  private void throwPendingError()
  {
    if (!errorReported && pendingError != null)
    {
      errorReported = true;
      throw pendingError;
    }
  }

  /**
   * Codes -28 to -20 map to AudioSinkInitException, with the sub code passed first; for example
   * -22 gives AudioSinkInitException(sub, -22), while -5 gives AudioSinkException(domain, -5,
   * sub).
   */
  public final PlaybackException createError(String errorDomain, int errorCode, int errorSubCode)
  {
    Exception exception;

    switch (errorCode)
    {
      case -28:
      case -27:
      case -26:
      case -25:
      case -24:
      case -23:
      case -22:
      case -21:
      case -20:
        exception = new AudioSinkInitException(errorSubCode, errorCode);
        break;
      default:
        exception = new AudioSinkException(errorDomain, errorCode, errorSubCode);
        break;
    }

    return PlaybackException.createForRenderer(exception, getIndex());
  }

  /**
   * An end-of-stream sample sets inputEnded and is still written, with the draining flag true, so
   * the sink can call markEndOfStream. A decode-only sample frees its slot and writes nothing.
   */
  public final void renderSample(SampleSlot slot)
  {
    if (slot.getBuffer().isEndOfStream())
    {
      inputEnded = true;
    } else
    if (slot.getBuffer().isDecodeOnly())
    {
      //not rendered, hand the slot back
      slot.setPending(false);
      slot.getBuffer().clear();
      return;
    }

    //forward a changed crypto configuration to the audio sink
    if(this.lastCryptoInfo == null || !this.lastCryptoInfo.equals(slot.getBuffer().cryptoInfo))
    {
      this.lastCryptoInfo = new CryptoInfo(slot.getBuffer().cryptoInfo);

      // Mode 3 passes the IV, modes 2 and 6 an empty array, and modes 5 and 7 null; any other mode
      // is recorded but sends no config.
      if(lastCryptoInfo.mode == 3)
      {
        audioSink.setCodecConfig(lastCryptoInfo.mode, lastCryptoInfo.key, lastCryptoInfo.iv);
      }
      else if(lastCryptoInfo.mode == 2 || lastCryptoInfo.mode == 6)
      {
        audioSink.setCodecConfig(lastCryptoInfo.mode, lastCryptoInfo.key, new byte[]{});
      }
      else if(lastCryptoInfo.mode == 5 || lastCryptoInfo.mode == 7)
      {
        audioSink.setCodecConfig(lastCryptoInfo.mode, lastCryptoInfo.key, null);
      }
    }
    // Sequence numbers start at 1 after onDisabled and are not reset by seeks or stream changes.
    ++this.sequence.inputBufferCount;

    // Set before the write; only the release message for this index, or onDisabled, clears it.
    slot.setPending(true);

    int numBytesWritten = audioSink.writeSample(slotIndex,
        slot.getBuffer().timeUs,
        this.sequence.inputBufferCount,
        slot.getBuffer().data,
        this.inputEnded);

    //the next slot is used whether or not bytes were written
    if (numBytesWritten != 0)
    {
      // For example, slotIndex 4 wraps to 0.
      slotIndex = (slotIndex + 1) % maxNumInputBuffers;
    } else
    {
      slotIndex = (slotIndex + 1) % maxNumInputBuffers;
    }
  }

  /**
   * Null, 0 and -2 are accepted. Otherwise it throws only if no error is pending or has been
   * reported; if one is already pending, this error is dropped and the earlier one surfaces later.
   */
  @SneakyThrows
  public final void checkError(SVError error)
  {
    if (error != null && error.errorCode() != 0 && error.errorCode() != -2)
    {
      if (!errorReported && pendingError == null)
      {
        errorReported = true;
        String errorMessage = error.errorDescription();
        pendingError = PlaybackException.createForRenderer(new RuntimeException(errorMessage), getIndex());
        throw pendingError;
      }
    }
  }

  /**
   * A release frees slot arg1 so render can refill it. An error report builds pendingError from
   * arg1 (code), arg2 (sub code) and obj (domain), and it is thrown by the next render or
   * lifecycle call. Other messages return false.
   */
  @Override
  public boolean handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case MSG_RELEASE_SAMPLE_BUFFER:
      {
        int idx = msg.arg1;
        SampleSlot slot = slots.get(idx);

        slot.setPending(false);
        slot.getBuffer().clear();
      }
      break;

      case MSG_REPORT_AUDIO_SINK_ERROR:
      {
        pendingError = createError((String)msg.obj, msg.arg1, msg.arg2);
      }
      break;

      default:
        return false;
    }

    return true;
  }

  @Override
  public PlaybackParameters getPlaybackParameters()
  {
    return PlaybackParameters.DEFAULT;
  }

  @Override
  public PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters)
  {
    return null;
  }

  private static final int TRACK_TYPE_AUDIO = 1;

  /**
   * Result codes of readSource that render branches on.
   */
  private static final int RESULT_NOTHING_READ = -3;
  private static final int RESULT_BUFFER_READ = -4;
  private static final int RESULT_FORMAT_READ = -5;

  private static final int FORMAT_HANDLED = 4;
  private static final int FORMAT_UNSUPPORTED_TYPE = 0;

  /**
   * Message type read by handleMessage(int, Object).
   */
  private static final int MSG_SET_VOLUME = 2;

  /**
   * Message types posted to this renderer's own handler.
   */
  private static final int MSG_RELEASE_SAMPLE_BUFFER = 1;
  private static final int MSG_REPORT_AUDIO_SINK_ERROR = 3;

  public Handler handler;
  public AudioRendererEventListener.EventDispatcher eventDispatcher;
  /**
   * Position held just before the sink last reported an earlier one; cleared to 0 on position
   * reset and on disable.
   */
  public long positionBeforeReset;

  public AudioSink audioSink;
  public AtomicLong positionUs;
  public Format format;
  public AudioTrack audioTrack;
  public ByteBuffer codecData;

  public final FormatHolder formatHolder;
  public ArrayList<SampleSlot> slots;
  public int slotIndex;
  public final SampleBuffer decoderInput;
  public boolean inputEnded;
  /**
   * Set only through markEndOfStream, and only after inputEnded.
   */
  public AtomicBoolean drained;
  public SampleCounter sequence;

  /**
   * pendingError waits to be thrown by throwPendingError; errorReported stops the same or later
   * errors from being thrown again until onDisabled.
   */
  public PlaybackException pendingError;
  public boolean errorReported;
  public WeakReference<SVOpenSLESEngine$SVOpenSLESEnginePtr> enginePtrRef;

  public boolean positionErrorLogged;
  public CryptoInfo lastCryptoInfo;
}
