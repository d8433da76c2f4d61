// Stand-in for the uni-app runtime (a host program no registry serves): a JavaScript callback
// that the host hands to a module method. invokeAndKeepAlive passes a value to the page and keeps
// the callback usable for later calls.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
