// Stand-in for the operator sign-in SDK's PFS proxy, which can't be had here.
// Authenticate succeeds and tells the listener; SendRequest does the request on the base URL
// given by the system property "pfsproxy.url" and hands status and body to the listener.
// Both answer on a thread of their own, as the SDK does.
package com.byt.pfsproxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PfsProxy {
    private final PfsProxyListener listener;
    private String userAgent = "";
    private int networkLine;
    private int mode;
    private boolean authenticated;

    public PfsProxy(PfsProxyListener listener) {
        this.listener = listener;
    }

    public void SetUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void SetNetworkLine(int networkLine) {
        this.networkLine = networkLine;
    }

    public void SetMode(int mode) {
        this.mode = mode;
    }

    public void ResetToken(int mode) {
        authenticated = false;
    }

    public void Authenticate(final int mode, String[] args, int flags) {
        new Thread(() -> {
            authenticated = true;
            listener.onAuthenticated(mode, true);
        }).start();
    }

    public boolean IsAuthenticated(int mode, int flags) {
        return authenticated;
    }

    public void SendRequest(final int requestId, final String method, final String path, final String[] headers,
                            final String body, int flags, int mode) {
        new Thread(() -> {
            int status = -1;
            String answer = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("pfsproxy.url") + path).openConnection();
                connection.setRequestMethod(method.toUpperCase());
                connection.setRequestProperty("User-Agent", userAgent);
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    connection.setRequestProperty(headers[i], headers[i + 1]);
                }
                status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(out);
                }
                answer = out.toString("UTF-8");
            } catch (Exception e) {
                answer = String.valueOf(e.getMessage());
            }
            listener.onResponse(requestId, status, answer);
        }).start();
    }
}
