package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import app.media.MediaItem2;

/**
 * What the tests and the example set up around the library: items, the network, the
 * captive-portal probe on this machine, and asset files.
 */
public final class Fixtures {
    private Fixtures() {
    }

    /**
     * The object with one method answering the given value; every other call goes to the real one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T override(Class<T> type, T real, String method, Object value) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, m, args) -> m.getName().equals(method) ? value : m.invoke(real, args));
    }

    public static MediaItem2 item(int type, int rating) {
        MediaItem2 item = new MediaItem2();
        item.type = type;
        item.contentRating = rating;
        return item;
    }

    /**
     * Connects the device to a network of this ConnectivityManager type, or disconnects it when
     * the type is negative.
     */
    public static void connect(Context context, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Answers the captive-portal probe on this machine once hold (if any) has run, and points the
     * captive.portal.url setting at it.
     */
    public static HttpServer startPortal(Runnable hold) throws IOException {
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            if (hold != null) {
                hold.run();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        portal.start();
        System.setProperty("captive.portal.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/");
        return portal;
    }

    public static void stopPortal(HttpServer portal) {
        System.clearProperty("captive.portal.url");
        if (portal != null) {
            portal.stop(0);
        }
    }

    public static byte[] box(String type, byte[]... parts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int size = 8;
            for (byte[] part : parts) {
                size += part.length;
            }
            out.writeInt(size);
            out.writeBytes(type);
            for (byte[] part : parts) {
                out.write(part);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static File write(File file, byte[]... parts) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    /**
     * A song's asset: an MP4 file of the given number of 4096-byte samples, each played as 1024
     * frames at 44.1 kHz (about 23 ms); its header gives the same duration.
     */
    public static File song(File file, int samples) throws IOException {
        byte[] header = ByteBuffer.allocate(20).putInt(12, 600).putInt(16, samples * 1024 * 600 / 44100).array();
        return write(file, box("moov", box("mvhd", header)), box("mdat", new byte[samples * 4096]));
    }
}
