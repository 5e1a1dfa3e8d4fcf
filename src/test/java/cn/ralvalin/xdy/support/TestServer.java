package cn.ralvalin.xdy.support;

import java.io.IOException;
import server.ApiServer;

/** Starts one backend stand-in (server.ApiServer) for the app's tests and points "api.url" at it. */
public final class TestServer {
    private static ApiServer server;

    private TestServer() {
    }

    /** The running stand-in, started on a free port on first use; sets System property api.url. */
    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                server = new ApiServer(0).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("api.url", server.url());
        return server;
    }
}
