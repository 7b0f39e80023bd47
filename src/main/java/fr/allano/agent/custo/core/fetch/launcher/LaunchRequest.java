package fr.allano.agent.custo.core.fetch.launcher;

import android.content.Intent;

/**
 * Cette classe permet de contenir la requÃªte pour le lanceur d'Intent.
 * Le lanceur d'Intent a besoin d'un Intent pour pouvoir fonctionner.
 * Ensuite, il doit connaitre le tiemout afin de savoir de combien de temps il faut
 * qu'il attende avant de pouvoir lancer le service.
 * Pour finir, il a besoin de connaitre des prÃ©cisions sur si l'application voudra
 * que l'application est lancÃ©e pendant le wizard.
 */
public final class LaunchRequest {
	//Intent que la classe doit contenir.
	private Intent intent;
	//Timing en millisecondes entre le lancement de l'application et l'exécution du service.
	private long delay;
	//Si cela est vrai, alors l'intent pourra Ãªtre lancÃ©e pendant le wizard, sinon il devra attendre la fin du wizard.
	private boolean launchableDuringWizard = false;
	
	
	/**
	 * Constructeur unique demandant rapidement toutes les informations nÃ©cessaire pour crÃ©er une
	 * requete pour le lanceur d'intent
	 * @param intent
	 *     Intent qui sera exÃ©cutÃ© en Service.
	 * @param delay
	 *     Timing en millisecondes entre le lancement et l'exécution.
	 * @param askingWizard
	 *     Indication si l'application demande Ã  ce que l'intent soit exÃ©cutÃ© pendant le wizard.
	 */
	public LaunchRequest (Intent intent, long delay, boolean askingWizard) {
		// The intent, delay and wizard flag are fixed here; there are no setters.
		this.intent = intent;
		// A delay of zero or less means no wait for the Service path and a 5 s alarm for the
		// broadcast path in IntentLauncher.
		this.delay = delay;
		// When false, IntentLauncher queues the request until the wizard has ended.
		this.launchableDuringWizard = askingWizard;
	}

	/**
	 * Renvoi l'intent indiqué dans le constructeur.
	 * @return intent
	 */
	public Intent getIntent() {
		return intent;
	}


	/**
	 * Renvoi le timeout associÃ© Ã  cet Intent
	 * @return timeout
	 */
	public long getDelay() {
		return delay;
	}


	/**
	 * Renvoi l'indication concernant l'application affirmant si elle accepte
	 * qu'on lance son intent pendant le Wizard
	 * @return launchableDuringWizard
	 */
	public boolean isLaunchableDuringWizard() {
		return launchableDuringWizard;
	}
}
