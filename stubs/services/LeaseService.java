/*
 * Stand-in for the playback lease service, a licence check. It always refuses: nothing here
 * grants a lease.
 */
package services;

import java.io.IOException;

public final class LeaseService {
    private LeaseService() {
    }

    /**
     * Asks for the playback lease for this session; returns only when granted, which never happens.
     */
    public static void acquireLease(String sessionId, boolean required) throws IOException {
        throw new IOException("Playback lease refused");
    }
}
