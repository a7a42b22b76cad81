/*
 * Callbacks a sink makes into its renderer; AudioRenderer implements them and registers through
 * setListener.
 */
package audio.decoder;

public interface RendererListener
{
  void markEndOfStream();
  void releaseBuffer(int idx);
  void updatePlaybackPosition(long timeUs);
  void reportError(int errorCode, String errorDomain, int errorSubCode);
}
