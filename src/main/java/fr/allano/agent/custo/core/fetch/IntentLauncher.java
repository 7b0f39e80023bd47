package fr.allano.agent.custo.core.fetch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.MainApplication;
import fr.allano.agent.custo.stats.AnalyticsTracker;
import fr.allano.agent.custo.core.fetch.launcher.LaunchRequest;
import fr.allano.agent.custo.crypto.AgentUtil;
import fr.allano.agent.custo.crypto.DeviceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cette classe est chargée de lancer les intents qui lui sont envoyées. Elle lance
 * telle quelle l'intent qui lui sera donnée.
 * Elle s'occupe également de gérer les intents qu'elle doit lancer et qui ne peuvent
 * être lancée avant la fin du wizard. Dans ce cas là, si cela n'est pas autorisé,
 * elle met l'intent en attente. Elle se charge de les lancer une fois le wizard terminé.
 * En cas d'échec de lancement ou d'un problème avec l'intent, l'information est journalisée.
 *
 */
public final class IntentLauncher {
    /**
     * Created once by getInstance() and then reused. getInstance() returns null if no usable
     * Context was found or creation threw, so callers must handle a null result.
     */
    private static IntentLauncher instance;
	/**
	 * Keys are compared by identity, since LaunchRequest does not define equals/hashCode. Putting
	 * the same request object twice keeps one entry, but two requests with the same content are
	 * kept as two entries.
	 */
	private static Map<LaunchRequest, String> pendingIntents = new HashMap<LaunchRequest, String>();
    private Context context;

	/*
	 * Le constructeur est volontairement privé afin d'empêcher une instanciation "instintuée"
	 * La classe suit donc le pattern de conception Singleton, cette manière nous garantit que
	 * l'on a bien une seule HashMap pour la gestion des intents en attente.
	 */
	public static IntentLauncher getInstance(Context context) {
		if (instance == null) {
            try {
                // The Context is tried from three sources in order: the caller's application
                // context, then MainApplication, then AgentUtil. The instance is created only if
                // one of them is non-null; otherwise instance stays null and the next call tries
                // again.
                Context hostContext = context.getApplicationContext();
                if (hostContext == null) {
                	hostContext = MainApplication.getAppContext();
                    if (hostContext == null) {
                    	hostContext = AgentUtil.getCurrentApplication();
                    }
                }
                if (hostContext != null) {
                    instance = new IntentLauncher(hostContext);
                }
            } catch (Exception e) {
                CustoLogger.logError("IntentLauncher", "IntentLauncher Exception");
                CustoLogger.logException("IntentLauncher", e);
            }
        }

		return instance;
	}

	/**
	 * Constructeur privé pour tout les laucher Intents
	 */
	private IntentLauncher(Context context) {
		this.context = context;
		IntentLauncher.pendingIntents = new HashMap<LaunchRequest, String>();
	}

	/**
	 * Programme le lancement de l'intent dans le temps donné.
	 * Si l'intent ne peut pas être lancé pendant le wizard et que celui-ci n'est pas terminé,
	 * le lanceur met l'intent en file d'attente et il sera lancé une fois le wizard terminé.
	 * Sinon, le lanceur lance l'intent une fois le délai écoulé.
	 *
	 * @param launchRequest
	 *     Requête pour le lanceur.
	 * @param packageName
	 *     nom du package concerné.
	 */
	public void launch(LaunchRequest launchRequest, String packageName) {
		Intent intent = null;

		// A null request is reported as a failed hit and nothing is queued or launched.
		if(launchRequest == null){
			//rapporter les informations
			AnalyticsTracker.getInstance(context).sendIntentHit(packageName, false);
			CustoLogger.logError("IntentLauncher", "Intent for App " + packageName + " is wrong and can't be launched. Please report!");
			return;
		} else {
			intent = launchRequest.getIntent();
		}

		//Juste pour savoir si le Setup Wizard est déjà terminé
		if (DeviceUtil.isWizardEnded(context)) {
			CustoLogger.logNotice("IntentLauncher", "Setup wizard is ended");
		} else {
			CustoLogger.logNotice("IntentLauncher", "Setup wizard is NOT ended");
		}

		//Juste pour savoir si l'Intent peut être lancé durant le Setup Wizard
		if (launchRequest.isLaunchableDuringWizard()) {
			CustoLogger.logNotice("IntentLauncher", "Intent can be launched during wizard");
		} else {
			CustoLogger.logNotice("IntentLauncher", "Intent cannot be launched during wizard");
		}

		//Si l'Intent ne peut pas être lancé pendant le Setup Wizard ET que celui-ci n'est pas terminé
		//alors il faut garder l'intent et l'envoyer quand le Setup Wizard sera terminé
		if ((!launchRequest.isLaunchableDuringWizard()) && (!DeviceUtil.isWizardEnded(context))) {
			//Mettre l'Intent en Pending List
			pendingIntents.put(launchRequest, packageName);
			CustoLogger.logDebug("IntentLauncher", "Intent for app " + packageName + " has been added to pending list (setup wizard is still running)");
		} else {
			long timing = launchRequest.getDelay();
			/* ----------------------------------------------
			 * Cas spécial pour l'envoi de l'Intent PushApps V2
			 * Ils utilisent un Receiver et non un Service
			 * ---------------------------------------------- */
			if(packageName.equals("fr.allano.agent.pushappsV2")) {
				//Inclure aussi les packages arrêtés
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				// Every broadcast uses request code 2 with FLAG_CANCEL_CURRENT. A new schedule
				// with an equal intent cancels the earlier one, so only the latest alarm of that
				// kind fires.
				PendingIntent alarmSender = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				//Config AlarmManager pour X secondes
				if(timing > 0){
					CustoLogger.logDebug("IntentLauncher", "Intent launch will be launched in " + AgentUtil.formatDuration(timing) + " for app " + packageName);
					// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device. For
					// example, a timing of 30000 fires 30 s from now.
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + timing), alarmSender);
					AnalyticsTracker.getInstance(context).sendIntentHit(packageName, true);
				} else {
					CustoLogger.logDebug("IntentLauncher", "Intent launch will be launched NOW for app " + packageName);
					// A delay of zero or less still goes through the alarm, firing 5000 ms (5 s)
					// from now.
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + 5000), alarmSender);
					AnalyticsTracker.getInstance(context).sendIntentHit(packageName, true);
				}

			} else { //Sinon on est dans le cas d'un Service normal
				//Si l'Intent a un timing spécifique, il faut le respecter
				if (timing > 0) {
					CustoLogger.logDebug("IntentLauncher", "Intent launch will be launched in " + AgentUtil.formatDuration(timing));
					// This blocks the calling thread for at least timing ms, in 500 ms steps. For
					// example, a timing of 1200 takes three sleeps before startService runs.
					long now = SystemClock.elapsedRealtime();
					while (SystemClock.elapsedRealtime() < now + timing) {
						SystemClock.sleep(500);
					}
				}
				//Envoyer l'Intent
				try {
					//Lancer directement l'intent comme un Service
					context.startService(intent);
					//Signaler le lancement de l'intent
					AnalyticsTracker.getInstance(context).sendIntentHit(packageName, true);

					CustoLogger.logDebug("IntentLauncher", "Intent launched as Service for app " + packageName + " has just been launched");
				} catch (Exception e) {
					CustoLogger.logError("IntentLauncher", "Intent Launch as Service Exception for app " + packageName + "Detail :");
					CustoLogger.logException("IntentLauncher", e);
				}
			} //Fin du If else if
		} //Fin du if else
	}//End launch()

	/**
	 * Lance toutes les intents en attente, si le wizard est terminé.
	 */
	public void flushPendingIntents() {
		// Each request is launched through launch() again, which reads the wizard state once more
		// before sending.
		if(DeviceUtil.isWizardEnded(context) && !pendingIntents.isEmpty()){
			CustoLogger.logDebug("IntentLauncher", "Flushing pending intents list...");

			Iterator<LaunchRequest> it = pendingIntents.keySet().iterator();

			// HashMap iteration order is not defined, so pending requests are not sent in the
			// order they were added.
			while(it.hasNext()) {
				// There is a 2000 ms pause before each launch, so n pending requests take at least
				// 2n seconds, plus any Service delay inside launch().
				long now = SystemClock.elapsedRealtime();
				while (SystemClock.elapsedRealtime() < (now + 2000)) {
					SystemClock.sleep(500);
				}
				LaunchRequest entry = it.next();
				launch(entry, pendingIntents.get(entry));
				it.remove();
			}

			CustoLogger.logDebug("IntentLauncher", "All pending intents have been sent");

		} else if(!pendingIntents.isEmpty()){
			// Il y a bien des intents en attente mais le wizard n'est pas terminé
			// On signale qu'il y a une erreur et on sort.
			CustoLogger.logError("IntentLauncher", "Unable to flush pending INTENTS, the setup wizard is still running. Wizard Timed Out");
		} else {
			//rien à lancer
			CustoLogger.logNotice("IntentLauncher", "No intents to be sent");
		}
	}//end flushPendingIntents()
}//Fin de la classe IntentLauncher
