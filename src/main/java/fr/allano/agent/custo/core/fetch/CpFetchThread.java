package fr.allano.agent.custo.core.fetch;

import android.content.Context;

import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;

public class CpFetchThread extends Thread
{
    private Context context;

    public CpFetchThread(Context pContext)
    {
        context = pContext;
    }

    @Override public void run()
    {
        DeviceUtil.authenticate(context, PrefsUtil.getBoolean(context, "cpFetch"));
    }
}
