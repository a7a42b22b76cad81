// Stand-in for the media engine's load error policy; the stand-in source reads its data once.
package policy;

public final class DefaultLoadErrorPolicy {
}
