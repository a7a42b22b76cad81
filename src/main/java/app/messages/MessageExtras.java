package app.messages;

import android.os.Message;

/**
 * Carries a long that does not fit in a Message's int args, in the message's data bundle.
 */
public abstract class MessageExtras {
    private static final String KEY = "value";

    public static void put(Message message, long value) {
        message.getData().putLong(KEY, value);
    }

    public static long get(Message message) {
        return message.getData().getLong(KEY);
    }
}
