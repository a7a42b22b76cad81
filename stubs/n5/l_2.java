// Stand-in for the media engine's transfer listener: a(source, spec) start, b(source, bytes) progress, a(source) end.
package n5;

public interface l_2 {
    void a(Object source);

    void a(Object source, e_2 dataSpec);

    void b(Object source, int bytesTransferred);
}
