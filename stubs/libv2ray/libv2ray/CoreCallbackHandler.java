/*
 * Part of the stand-in of libv2ray (see Libv2ray): the callbacks a core controller reports to.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String msg);
}
