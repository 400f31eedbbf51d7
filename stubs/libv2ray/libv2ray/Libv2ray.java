/*
 * A stand-in of libv2ray, the gomobile build of the Xray core, for builds and tests: no registry
 * serves the real library. It has only the members that XrayCore calls; its controller checks the
 * descriptor and config it is handed, reports to its handler and keeps its running state, and
 * routes no traffic.
 */
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        // The real library creates this controller in native Go code; this stub only builds a Java
        // object.
        return new CoreController(handler);
    }
}
