package fr.allano.agent.custo.core.fetch;

import android.content.Context;
import android.os.AsyncTask;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.companion.network.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ConfFetchTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;

    public ConfFetchTask(Context context) {
        this.context = context;
    }

    protected Boolean doInBackground(Void... params) {
        Boolean cp = false;

        if (NetworkUtil.isConnected(context)) {

            URL url = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL("https://apps.box.example/agentcustoV2/conf/conf.json");

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");

                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
                String conf = out.toString();

                CustoLogger.logDebug("CanFetchCP", "conf : " + conf);
                try {
                    in.close();
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }


                JSONObject confResponse = new JSONObject(conf);
                cp = confResponse.optBoolean("zipCode2");

                DeviceUtil.setCpFetch(context, cp);

                PrefsUtil.setString(context, "alertDialog", confResponse.optString("alertDialog"));

                PrefsUtil.setString(context, "alertCheckBox", confResponse.optString("alertCheckBox"));


            } catch (Exception e) {
                e.printStackTrace();
                if (urlConnection != null) urlConnection.disconnect();
                return false;
            }
        }
        return cp;
    }

    @Override
    protected void onPostExecute(Boolean cp) {

        handleResult(cp);
    }

    protected void handleResult(Boolean cp) {
        DeviceUtil.setCanFetchRequested(context, true);
        DeviceUtil.setInfoAlarmDisabled(context, false);
        DeviceUtil.authenticate(context, PrefsUtil.getBoolean(context, "cpFetch"));
    }
}
