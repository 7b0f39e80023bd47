package fr.allano.agent.custo.crypto;

import android.content.Context;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The app's cache dir path, ending with a separator.
     */
    public static String getCacheDir() {
        Context context = MainApplication.getAppContext();
        if (context == null) {
            context = AgentUtil.getCurrentApplication();
        }
        return context.getCacheDir().getAbsolutePath() + File.separator;
    }

    /**
     * Saves the file at url to path and returns its SHA-1 hex; "connectionERROR" when the server
     * doesn't answer 200, "downloadException" when the transfer fails.
     */
    public static String downloadFile(String url, String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "connectionERROR";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, c);
                    out.write(buffer, 0, c);
                }
            }
            return AgentUtil.toHex(digest.digest());
        } catch (Exception e) {
            CustoLogger.logException("FileUtil", e);
            return "downloadException";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Form POST; returns the body of the answer, null when there is none.
     */
    public static String postForm(String url, Map<String, String> params, String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = post(url, params, userAgent);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int c;
            while ((c = in.read(buffer)) != -1) {
                body.write(buffer, 0, c);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            CustoLogger.logException("FileUtil", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Form POST; true when the server answers 200.
     */
    public static boolean postFormAndStoreResult(Context context, String url, Map<String, Object> params, String userAgent) {
        try {
            HttpURLConnection connection = post(url, params, userAgent);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            CustoLogger.logException("FileUtil", e);
            return false;
        }
    }

    private static HttpURLConnection post(String url, Map<String, ?> params, String userAgent) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        return connection;
    }
}
