/*
 * Part of the stand-in of libv2ray (see Libv2ray): runs no core, routes no traffic.
 */
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private boolean running;

    /** Accepts a JSON config with at least one inbound and one outbound, and counts as running. */
    public synchronized void startLoop(String config) throws Exception {
        if (running) throw new Exception("core is already running");
        JSONObject json = new JSONObject(config);
        JSONArray inbounds = json.optJSONArray("inbounds");
        JSONArray outbounds = json.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0 || outbounds == null || outbounds.length() == 0) {
            throw new Exception("config needs inbounds and outbounds");
        }
        running = true;
    }

    public synchronized void stopLoop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
