/*
 * Part of the stand-in of libv2ray (see Libv2ray): checks what a core checks before it runs,
 * reports to its handler, and routes no traffic.
 */
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Refuses a descriptor of 0 or less, and a config without a tun inbound or a whole vless outbound. */
    public synchronized void startLoop(String configContent, int tunFd) throws Exception {
        if (running) throw new Exception("core is already running");
        if (tunFd <= 0) throw new Exception("invalid tun fd " + tunFd);
        JSONObject json = new JSONObject(configContent);
        if (!has(json.optJSONArray("inbounds"), "tun")) throw new Exception("config has no tun inbound");
        if (!has(json.optJSONArray("outbounds"), "vless")) throw new Exception("config has no whole vless outbound");
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "started");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    public synchronized boolean getIsRunning() {
        return running;
    }

    /** True when [list] holds an entry of [protocol]; for vless, one with a server address, port and user id. */
    private static boolean has(JSONArray list, String protocol) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null || !protocol.equals(entry.optString("protocol"))) continue;
            if (!"vless".equals(protocol)) return true;
            JSONObject settings = entry.optJSONObject("settings");
            JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
            for (int j = 0; vnext != null && j < vnext.length(); j++) {
                JSONObject server = vnext.optJSONObject(j);
                JSONArray users = server == null ? null : server.optJSONArray("users");
                JSONObject user = users == null ? null : users.optJSONObject(0);
                if (user != null && !server.optString("address").isEmpty() && server.optInt("port") > 0
                        && !user.optString("id").isEmpty()) return true;
            }
        }
        return false;
    }
}
