package fr.allano.agent.custo.core.fetch;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.crypto.AesCrypto;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.FileUtil;
import fr.allano.agent.custo.companion.network.NetworkUtil;
import fr.allano.agent.custo.data.TodoList;
import fr.allano.agent.custo.data.response.ToDoListParser;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

/**
 * Process to fetch data from server. Will retry 3 times
 */
public final class DataFetcherThread extends Thread
{
    public interface ResultCallback
    {
        public void onDataReceived(TodoList pData);
    }

    private Context context;
    private long startTime;
    private int launchType;
    private ResultCallback callback;

    public DataFetcherThread(Context pContext, long pStartTime, int pLaunchType, ResultCallback pCallback)
    {
        context = pContext;
        startTime = pStartTime;
        launchType = pLaunchType;
        callback = pCallback;
    }

    @Override
    public void run()
    {
        Context context = this.context;

        long time = SystemClock.elapsedRealtime();

        // Try up to 3 times
        for(int i = 0; i < 3; i++)
        {
            CustoLogger.logDebug("DataFetcherThread", "Calling server (attempt " + (i + 1) + ")...");
            TodoList data = fetchData();
            if(data != null)
            {
                CustoLogger.logInfo("DataFetcherThread", "Took " + (SystemClock.elapsedRealtime() - time) + " (in millis) to download, parse and validate data stream");
                data.logSummary();
                if(callback != null)
                {
                    callback.onDataReceived(data);
                }
                return;
            }

            try
            {
                sleep(1000);
            }
            catch(InterruptedException e)
            {
                CustoLogger.logError("DataFetcherThread", "Data fetcher thread has been interrupted, this bug should be reported");
                CustoLogger.logException("DataFetcherThread", e);
            }
        }

        // Log unresolvable error
        CustoLogger.logError("DataFetcherThread", "Unable to get process todo list, giving up after 3 retries");

        // If we couldn't get data and hefi is on, we have to switch back to regular mode
        if(PrefsUtil.getBoolean(context, "hefi"))
        {
            CustoLogger.logNotice("DataFetcherThread", "Resetting to regular operation mode for next attempts");
            PrefsUtil.setBoolean(context, "hefi", false);
            PrefsUtil.setString(context, "helor", "");
        }
    }

    private TodoList fetchData()
    {

        try
        {
            // En mode hefi, la liste vient du fichier écrit par HelperReceiver
            String response = PrefsUtil.getBoolean(context, "hefi")
                    ? new String(java.nio.file.Files.readAllBytes(new java.io.File(FileUtil.getCacheDir(), PrefsUtil.getString(context, "helor", "")).toPath()), "UTF-8")
                    : fetchFromServer();
            return parseStream(response);
        }
        catch(JSONException e)
        {
            if(e.getMessage().equals("Server URL have been changed! Stop further analyse of JSON"))
            {
                return null;
            }
            else
            {
                CustoLogger.logError("DataFetcherThread", e.toString());
                return null;
            }
        }
        catch(Exception e)
        {
            CustoLogger.logError("DataFetcherThread", "Other JSON Download and parseData Exception ");
            CustoLogger.logException("DataFetcherThread", e);
        }

        return null;
    }

    private String fetchFromServer()
    {

        Context context = this.context;
        String imei = "";
        String url = AgentUtil.getNsu(context);
        CustoLogger.logDebug("DataFetcherThread", "Fetching content from " + url);

        Map<String, String> postParams = new LinkedHashMap<>();

        String bearer = NetworkUtil.getBearer(context);

        postParams.put("bearer", bearer);
        CustoLogger.logNotice("DataFetcherThread", "  > Sending Bearer " + bearer);
        int macrt = PrefsUtil.getInt(context, "macrt", 0);
        int macr = PrefsUtil.getInt(context, "macr", 0);
        imei = PrefsUtil.getString(context, "hashm", "");
        if(macr == 0 && macrt < 3)
        {
            try
            {
                CustoLogger.logDebug("DataFetcherThread", "We will try to get the Hashed MAC");
                String macInfo = NetworkUtil.getMacAddress(context, "wlan0");
                CustoLogger.logDebug("DataFetcherThread", "Here is what we retried as MAC: " + macInfo);

                // We could not get the MAC
                if(macInfo.equals(""))
                {

                    // Increment retries
                    PrefsUtil.setInt(context, "macrt", macrt + 1);

                    // We have not been able to get a Hashed MAC, let's see if there is a stored random value used in its place
                    if(imei.equals(""))
                    {
                        imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(imei == null || imei.equals(""))
                        {
                            // Couldn't get Android ID either, we use a random uuid and store it (must be the same every time!)
                            imei = UUID.randomUUID().toString();
                            PrefsUtil.setString(context, "hashm", imei);
                            CustoLogger.logDebug("DataFetcherThread", "We will send RandomUUID instead of Hashed MAC : " + imei);
                        }
                        else
                        {
                            // We could use the Android ID, let's store it
                            PrefsUtil.setString(context, "hashm", imei);
                            CustoLogger.logDebug("DataFetcherThread", "We will send ANDROID ID instead of Hashed MAC : " + imei);
                        }
                    }
                }
                else
                {
                    // We were able to get he MAC, store it
                    String macAddress = macInfo.toUpperCase();
                    PrefsUtil.setInt(context, "macr", 1);
                    imei = DeviceUtil.hashedMAC(macAddress);
                    PrefsUtil.setString(context, "hashm", imei);
                    CustoLogger.logDebug("DataFetcherThread", "We will send this Hashed MAC : " + imei);
                }
            }
            catch(Exception e)
            {
                CustoLogger.logError("DataFetcherThread", "MAC or AndroidID Retrieve Exception :");
                CustoLogger.logException("DataFetcherThread", e);
            }
        }
        postParams.put("imei", imei);
        CustoLogger.logNotice("DataFetcherThread", "  > This DeviceID will be sent : " + imei);

        String userAgent = DeviceUtil.getUserAgent(context);
        CustoLogger.logNotice("DataFetcherThread", "  > Using UA " + userAgent);

        postParams.put("launchtype", launchType + "");
        CustoLogger.logNotice("DataFetcherThread", "  > Sending Launch Type " + launchType);

        String sim = DeviceUtil.getSimInfo(context);
        postParams.put("sim", sim + "");
        CustoLogger.logNotice("DataFetcherThread", "  > Sending SIM info " + sim);

        String fingerprint = Build.FINGERPRINT;
        String storedFingerprint = PrefsUtil.getString(context, "sf", "");

        if(storedFingerprint.equals("") && !fingerprint.equals(""))
        {
            PrefsUtil.setString(context, "sf", fingerprint);
        }
        postParams.put("fingerprint", fingerprint + "");
        CustoLogger.logNotice("DataFetcherThread", "  > Sending DeviceFingerPrint info " + fingerprint);

        String custoversion = DeviceUtil.getAppVersionName(context);
        postParams.put("custoversion", custoversion);
        CustoLogger.logNotice("DataFetcherThread", "  > Sending Custo Version " + custoversion);

        String model = Build.MODEL;
        postParams.put("model", model);
        CustoLogger.logNotice("DataFetcherThread", "  > Sending Device Model " + model);

        String androidver = Build.VERSION.RELEASE;
        postParams.put("osversion", androidver);
        CustoLogger.logNotice("DataFetcherThread", "  > Sending OS Version " + androidver);

        // Check and send zipCode
        String cp = DeviceUtil.getCp(context);

        // The fetch hit is only sent for launch types 1 and 5
        if(launchType == 1 || launchType == 5)
        {
            if(cp.equals(""))
                AnalyticsTracker.getInstance(context).sendFetchHit(false, "");
            else
                AnalyticsTracker.getInstance(context).sendFetchHit(true, cp);
        }
        postParams.put("cp", cp);
        CustoLogger.logNotice("DataFetcherThread", "  > Sending CP " + cp);


        return FileUtil.postForm(url, postParams, userAgent);
    }

    private TodoList parseStream(String pEncryptedStream) throws UnsupportedEncodingException, JSONException
    {
        // JSON stream is encrypted, let's decrypt it first
        CustoLogger.logDebug("DataFetcherThread", "Decrypting stream...");
        String plainTextStream = AesCrypto.decrypt(pEncryptedStream);
        if(plainTextStream != null)
        {
            CustoLogger.logInfo("DataFetcherThread", "************** Decrypted JSON stream from server **************");
            // The helper keys stay out of the log
            CustoLogger.logInfo("DataFetcherThread", plainTextStream.replaceAll("(\"(new)?helperkey\":\")[^\"]*", "$1*"));
            CustoLogger.logInfo("DataFetcherThread", "***************************************************************");
        }
        CustoLogger.logDebug("DataFetcherThread", "Stream decryption done, parsing data and checking integrity...");

        // Parse JSON content
        try
        {
            return new ToDoListParser(context).parse(plainTextStream);
        }
        catch(Exception pExcp)
        {
            CustoLogger.logError("DataFetcherThread", "Error with JSON. Problem when parsing. Please report!");
            CustoLogger.logException("DataFetcherThread", pExcp);
            throw pExcp;
        }
    }
}
