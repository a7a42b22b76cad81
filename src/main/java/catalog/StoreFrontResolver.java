package catalog;

import app.playback2.PlaybackEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * Turns the environment's storefront header ("143441-1,31 t:music31") into the country segment
 * of catalog paths.
 */
public abstract class StoreFrontResolver {
    private static final Map<String, String> COUNTRIES = Collections.singletonMap("143441", "us");

    /**
     * The country code for the leading storefront number, or null when it is unknown.
     */
    public static String resolve(PlaybackEnvironment environment) {
        String storefrontId = environment.getStorefrontId();
        if (storefrontId == null) {
            return null;
        }
        int end = 0;
        while (end < storefrontId.length() && Character.isDigit(storefrontId.charAt(end))) {
            end++;
        }
        return COUNTRIES.get(storefrontId.substring(0, end));
    }
}
