package dev.bririlor;

import dev.bririlor.client.ClientApi;
import dev.bririlor.util.Platform;

/**
 * Loads the {@link ClientApi} implementation and <b>only</b> on the physical client.
 *
 * <p>Client-only classes are absent on a dedicated server, so touching them directly would fail
 * there as soon as this class loaded. Hence the reflective load, behind the
 * {@link Platform#isClient()} guard.</p>
 */
public final class ClientSupport {

    /**
     * Resolved once, in the static initialiser. It stays null for the process lifetime on a server
     * or after a failed load.
     */
    private static final ClientApi API = load();

    private ClientSupport() {}

    private static ClientApi load() {
        if (!Platform.isClient()) return null;
        try {
            // Loading by name keeps a direct reference to the client class out of this class, so
            // it still loads on a server.
            return (ClientApi) Class.forName("dev.bririlor.client.ClientApiImpl")
                .getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            // The mod keeps running without its client half.
            BririLor.LOG.warn("[bririlor] client bridge unavailable: {}", t.toString());
            return null;
        }
    }

    public static ClientApi get() {
        return API;
    }

    public static boolean available() {
        return API != null;
    }
}
