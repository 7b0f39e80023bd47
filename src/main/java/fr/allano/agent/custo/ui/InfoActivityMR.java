/*
 * Shows a full-screen consent notice whose checkbox label and body text can be replaced from
 * stored preferences. When the screen is destroyed, the user's choice is turned into a stored
 * consent flag and analytics hits. The flag is true only when the exit button was pressed with the
 * box ticked. Any other way of leaving, including a pause, which closes the task, counts as a
 * refusal. Resuming cancels the alarm broadcast aimed at InfoActivityReceiver, and destruction
 * starts a fetch thread when the stored startBearerMobile flag is set.
 */
package fr.allano.agent.custo.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.allano.agent.custo.R;
import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.core.fetch.CpFetchThread;
import fr.allano.agent.custo.core.receiver.InfoActivityReceiver;

public class InfoActivityMR extends c {

    private ProgressBar progressBar;
    private Button btnExit;
    private CheckBox checkBox;
    /**
     * Set only by the exit button; onPause and onDestroy read it to tell a deliberate exit from
     * the screen simply being left.
     */
    private boolean isBtnExitClicked = false;
    private TextView customTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustoLogger.logDebug("InfoActivityMR", "onCreate() - isBtnExitClicked : " + isBtnExitClicked);
        setContentView(R.layout.activity_info);
        this.setFinishOnTouchOutside(false);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        btnExit = findViewById(R.id.btnExit);
        checkBox = findViewById(R.id.checkBox);

        checkBox = findViewById(R.id.checkBox);
        // An empty stored string keeps the layout's default label.
        if (!PrefsUtil.getString(getApplicationContext(), "alertCheckBox", "").equals("")) {
            checkBox.setText(PrefsUtil.getString(getApplicationContext(), "alertCheckBox", ""));
        }

        customTextView = findViewById(R.id.custom_text_view);
        if (!PrefsUtil.getString(getApplicationContext(), "alertDialog", "").equals("")) {
            customTextView.setText(PrefsUtil.getString(getApplicationContext(), "alertDialog", ""));
        }

    }

    public void btnExitClicked(View view) {
        progressBar.setVisibility(View.VISIBLE);
        btnExit.setVisibility(View.INVISIBLE);
        // Set before finishAndRemoveTask so the onPause it triggers does not close the task again,
        // and so onDestroy can record consent.
        isBtnExitClicked = true;
        finishAndRemoveTask();
        CustoLogger.logDebug("InfoActivityMR","onbtnExitClicked() - isBtnExitClicked : " + isBtnExitClicked);
    }

    @Override
    public void onPause() {
        super.onPause();
        CustoLogger.logDebug("InfoActivityMR","onPause() - isBtnExitClicked : " + isBtnExitClicked);
        // Marked as displayed on every pause, whichever way the screen is left.
        DeviceUtil.setInfoPopupDisplayed(getApplicationContext(), true);
        // Leaving without the button closes the task, so the notice cannot wait in the background;
        // onDestroy then records a refusal.
        if (!isBtnExitClicked){
            finishAndRemoveTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CustoLogger.logDebug("InfoActivityMR","onResume() - InfoActivityReceiver Alarm stop");
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent receiverIntent = new Intent(getApplication(), InfoActivityReceiver.class);
        // Request code 1 and an intent for the same receiver must match those used when the alarm
        // was set, or cancel finds nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplication(), 1, receiverIntent, 0);
        alarmMgr.cancel(pendingIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CustoLogger.logDebug("InfoActivityMR","onDestroy() - isBtnExitClicked: " + isBtnExitClicked);
        // Consent needs both the button press and the tick; for example, a ticked box left by a
        // pause still records false.
        if (isBtnExitClicked && checkBox.isChecked()) {
            DeviceUtil.setCpOk(getApplicationContext(), true);
            //gestion stats
            AnalyticsTracker.getInstance(getApplicationContext()).sendOptInHit(true);

        } else {
            DeviceUtil.setCpOk(getApplicationContext(), false);
            //gestion stats
            AnalyticsTracker.getInstance(getApplicationContext()).sendOptInHit(false);
        }
        // An unticked box sends an opt-out hit on top of the false opt-in hit above.
        if(!checkBox.isChecked() ) {
            AnalyticsTracker.getInstance(getApplicationContext()).sendOptOutHit();
        }

        if (PrefsUtil.getBoolean(getApplicationContext(), "startBearerMobile")) {
            CustoLogger.logDebug("InfoActivityMR","onDestroy() MOBILE");
            final CpFetchThread cpFetchThread = new CpFetchThread(getApplicationContext());
            cpFetchThread.start();
            CustoLogger.logDebug("InfoActivityMR","FetchCPThread Started");
        }
    }
    /**
     * Back is swallowed so the only exits are the button or leaving the screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }
}
