// Stand-in for the listener interface of the operator sign-in SDK's PFS proxy.
package com.byt.pfsproxy;

public interface PfsProxyListener {
    void onAuthenticated(int mode, boolean success);

    void onResponse(int requestId, int status, String body);
}
