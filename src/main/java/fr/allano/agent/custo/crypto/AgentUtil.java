package fr.allano.agent.custo.crypto;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import fr.allano.agent.custo.CustoConfig;
import fr.allano.agent.custo.PrefsUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AgentUtil {

    // Clé AES embarquée : chiffre la liste, les logs et les listes stockées ; clé helper par défaut
    private static final String APP_KEY = "5b0d9c3e71a24f86b3e8d2c4a9f17e60";
    private static String helperKey = APP_KEY;

    private AgentUtil() {
    }

    /**
     * The running Application, read from the platform's ActivityThread; null when there is none.
     */
    public static Application getCurrentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptText(String text) {
        return encryptWithKey(APP_KEY, text);
    }

    public static String decryptText(String text) {
        return decryptWithKey(APP_KEY, text);
    }

    /**
     * AES/ECB: the same key and text always give the same Base64 text. Null when it can't.
     */
    public static String encryptWithKey(String hexKey, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(hexKey), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptWithKey(String hexKey, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(hexKey), "AES"));
            return new String(cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getHelperKey() {
        return helperKey;
    }

    public static void setHelperKey(String key) {
        helperKey = key;
    }

    public static String getNsu(Context context) {
        return PrefsUtil.getString(context, "nsu", CustoConfig.ENVIRONMENT.updateUrl);
    }

    public static void setNsu(Context context, String url) {
        PrefsUtil.setString(context, "nsu", url);
    }

    /**
     * Readies the cache dir for the run.
     */
    public static void prepare() {
        new File(FileUtil.getCacheDir()).mkdirs();
    }

    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m " + (seconds % 60) + "s";
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String stackTraceElementsToString(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : elements) {
            builder.append(element).append('\n');
        }
        return builder.toString();
    }

    public static String sha1(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The name App.getApkTempFileName gives to the APK of this URL.
     */
    public static String tempApkName(String url) {
        return Math.abs(url.hashCode()) + "_temp.apk";
    }
}
