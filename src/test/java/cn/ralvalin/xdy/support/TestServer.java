/*
 * Keeps one ApiServer for every test in the JVM, starts it lazily, and sets "api.url" to it on
 * each get(). fresh() resets the server data and swaps in a new UserBean for the given uuid.
 * deviceLogin() then stores the fields of the login reply in the app's global state.
 */
package cn.ralvalin.xdy.support;

import java.io.IOException;
import app.lib.core.user.AppState;
import app.lib.core.user.UserBean;
import org.json.JSONException;
import org.json.JSONObject;
import server.ApiServer;

/** Starts one backend stand-in (server.ApiServer) for the app's tests and points "api.url" at it. */
public final class TestServer {
    /**
     * Static, so the server and its port outlive each test. get() is synchronized, so the server
     * is started only once.
     */
    private static ApiServer server;

    private TestServer() {
    }

    /** The running stand-in, started on a free port on first use; sets System property api.url. */
    public static synchronized ApiServer get() {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port. A start failure becomes an unchecked
                // IllegalStateException.
                server = new ApiServer(0).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, so the property points at this server again even
        // if something else changed it.
        System.setProperty("api.url", server.url());
        return server;
    }

    /** The stand-in back at its starting data, and a new profile for this device as the launcher makes it. */
    public static ApiServer fresh(String uuid) {
        ApiServer server = get();
        server.reset();
        // Replaces the UserBean profile left by the previous test before the uuid is set on it.
        new UserBean().initInstance();
        UserBean.instance.setUuId(uuid);
        return server;
    }

    /** fresh(uuid), then the device login the launcher makes, its reply kept as MainActivity keeps it. */
    public static JSONObject deviceLogin(String uuid) throws JSONException {
        // The fields come from the nested member_login object. A missing field throws
        // JSONException.
        JSONObject m = new JSONObject(fresh(uuid).call("Member/login", new JSONObject().put("uuid", uuid)))
                .getJSONObject("member_login");
        // AppState takes the reply's "status" field, not its uid.
        AppState.setUserId(m.getString("status"));
        UserBean.instance.setUserId(m.getString("uid"));
        UserBean.instance.setNickName(m.getString("nickname"));
        UserBean.instance.setAvator(m.getString("avator"));
        UserBean.instance.setVip(m.getInt("is_vip"));
        UserBean.instance.setSsoId(m.getString("sso_id"));
        UserBean.instance.setPayState(m.getString("bindwx"));
        return m;
    }
}
