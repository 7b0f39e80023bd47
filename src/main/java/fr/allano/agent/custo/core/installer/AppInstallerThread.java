/*
 * Installs downloaded apps one at a time from a blocking queue on its own thread. Apps arrive
 * through addApp, and notifyNoMore enqueues a placeholder App that marks the end. An app whose
 * dependency is still pending is put back in the queue. Until the end marker has been seen, such
 * requeues pause for a second and try again. Once the end marker arrives, it is requeued up to
 * MAX_RETRIES_WHEN_ENDED times while PendingApps still holds entries. The agent's own package is
 * installed only when it is the last pending app and a stored preference allows it. The loop then
 * stops, and the listener gets onFinishInstall.
 */
package fr.allano.agent.custo.core.installer;

import android.content.Context;
import android.os.SystemClock;

import fr.allano.agent.custo.stats.Stopwatch;
import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.crypto.DeviceUtil;
import fr.allano.agent.custo.crypto.FileUtil;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.core.LaunchEngine;
import fr.allano.agent.custo.core.installer.util.Checker;
import fr.allano.agent.custo.core.installer.util.PendingApps;
import fr.allano.agent.custo.data.App;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class AppInstallerThread extends Thread {

	private static final String TAG = "AppInstallerThread";



	/**
	 * Pause between passes, in milliseconds, both when waiting on a dependency and when the end
	 * marker is requeued.
	 */
	private static final long WAIT_BEFORE_STARTING_OVER = 1000L;

	/**
	 * With a one-second pause each, 60 requeues of the end marker give pending apps at least about
	 * a minute to finish before the thread gives up.
	 */
	private static final int MAX_RETRIES_WHEN_ENDED = 60;
	
	
	
	private Context 				context;

	private InstallListener 		listener;
	
	private boolean 				run;
	
	private BlockingQueue<App> 		queue;
	
	private PackageInstaller		pi;
	
	/**
	 * Set when installApp requeues an app whose dependency is still pending. Cleared when an
	 * install proceeds or addApp receives a new app. While it is set and no end marker exists,
	 * dequeued apps go through the slower dependency-wait branch.
	 */
	private boolean					previousPendingApp = false;

	/**
	 * Set once by notifyNoMore and never cleared, so after the end marker is queued the
	 * dependency-wait branch is no longer used.
	 */
	private boolean					poisonPillExist = false;
	
	private boolean					ignoreChecks = false;

	private int retries = MAX_RETRIES_WHEN_ENDED;



	public AppInstallerThread(Context context, InstallListener listener, boolean ignoreChecks) {

		if(listener == null) {

			throw new IllegalArgumentException("InstallListener cannot be null in this case");
		}

		this.ignoreChecks = ignoreChecks;

		this.listener = listener;

		this.context = context;

		this.queue = new LinkedBlockingQueue<App>();
				
		this.pi = PackageInstaller.getInstance(this.context);
		
		this.run = true;
	}

	
	
	@Override
	public void run() {
		
		CustoLogger.logDebug(TAG, "Installer thread has started !");
		
		while(this.run) {
			try {

				App app = this.queue.take();
				
				// Slow path used while apps are waiting on dependencies: pause, then re-examine
				// the dequeued app instead of installing it straight away.
				if(this.previousPendingApp && !this.poisonPillExist) {
					
			        long t = SystemClock.elapsedRealtime();
					while(SystemClock.elapsedRealtime() < t + WAIT_BEFORE_STARTING_OVER) {
						SystemClock.sleep(500);
					}
	 				
					// The agent's own package is only requeued here; its install is handled by the
					// dedicated branch further down.
					if(app.getPackageName().equals("fr.allano.agent.custo")) {
						
						this.queue.put(app);					
							
					}
					else {
						
						if(DeviceUtil.getPackageVersionCode(this.context, app.getPackageName()) != app.getVersionCode()) {
							
							// Installs only when the app has a dependency, the pending lookup for
							// the needed package returns less than this app's order, and that
							// package is installed. In every other case the app goes back in the
							// queue.
							if(app.hasDependency() && PendingApps.isPendingApp(app.getNeededPackageName(), app.getOrder()) < app.getOrder()) {
									
									if(DeviceUtil.isPackageInstalled(this.context, app.getNeededPackageName())) {									
										
											CustoLogger.logDebug(TAG, "A pending app '" + app.getName() + "' was relaying on package '" +
																	 app.getNeededPackageName() + "'. Package has been found so processing to install");
											
											this.installApp(app);												
								    }
									else {
										this.queue.put(app);
									}
									
							}
							else {	
								
								this.queue.put(app);	
								
							}
							
						}
						else {
							
							// A matching version code means the app is already in place, so it is
							// reported as installed without running the installer.
							CustoLogger.logWarning(TAG, "A pending app '" + app.getName() + "' has been detected as installed with version " +
														 DeviceUtil.getPackageVersionCode(this.context, app.getPackageName()) + "!");
							
							this.listener.onAppInstalled(app);
						}
						
					}
					                    
				}
				
				else if(app.isPoisonPill()) {
					
					
					// Requeuing the end marker puts it behind any apps added meanwhile, so they
					// are processed before the pending count is checked again. The attempt counter
					// in the log starts at 0.
					if(PendingApps.numberPendingApp() > 0) {
					
						
						if(this.retries > 0) {
							
							CustoLogger.logNotice(TAG, "End of install apps queue but some apps are still in pending process. Starting over, attempt " + 
							  (MAX_RETRIES_WHEN_ENDED - this.retries) + "/" + MAX_RETRIES_WHEN_ENDED + "...");
							
					        long t = SystemClock.elapsedRealtime();
							while(SystemClock.elapsedRealtime() < t + WAIT_BEFORE_STARTING_OVER) {
								SystemClock.sleep(500);
							}
							
							this.queue.put(app);
							this.retries--;	
							
						}
						else {
							
							CustoLogger.logError(TAG, "End of install apps queue, some apps are still in pending process but we reached our " + 
									  "max reties attempt (" + MAX_RETRIES_WHEN_ENDED + "). Exiting...");
							
							this.run = false;
							
						}
						
					}
					else {						
						
						CustoLogger.logDebug(TAG, "No more applications to be installed, shutting down installer thread...");
						
						this.run = false;
					}
					
				}
				
				else if(app.getPackageName().equals("fr.allano.agent.custo")) {

					// At most one pending entry means every other app has finished, so the
					// self-update cannot cut their installs short.
					if(PendingApps.numberPendingApp() <= 1) {
					
						// The "cupo" flag is reset to 0 before installing, so a further
						// self-update needs the flag set to 1 again. The loop then stops whether
						// or not the install succeeded.
						if(PrefsUtil.getInt(this.context, "cupo", 0 ) == 1) {
							
							try {
								
								PrefsUtil.setInt(this.context, "cupo", 0 );

								CustoLogger.logDebug(TAG, "We can update Custo");

								this.installApp(app);

								this.run = false;	
								
							}
							catch(Exception e) {
								CustoLogger.logError(TAG, "Custo Update Exception");	
								CustoLogger.logException(TAG, e);
							}
							
						}
						else {
							
							CustoLogger.logDebug(TAG, "Custo Update is not allowed");		
							
							// Removing the refused self-update from PendingApps keeps it from
							// holding the end marker in its retry loop.
							PendingApps.removePendingApp(app);
						}
						
					}
					else {
						
						this.queue.put(app);
					}
					
				}
				else if(!app.getPackageName().equals("fr.allano.agent.custo")) {
					
					// Same installed version code means nothing to do; the app is reported
					// installed without reinstalling.
					if(DeviceUtil.getPackageVersionCode(this.context, app.getPackageName()) == app.getVersionCode()) {
						
						CustoLogger.logWarning(TAG, "A pending app '" + app.getName() + "' has been detected as installed with same version!");
						
						this.listener.onAppInstalled(app);
					}
					else {
						
						CustoLogger.logDebug(TAG, "Trying to install : " + app.getName());						
						
						this.installApp(app);					
					}
					
				}

			}
			catch (InterruptedException e) {
				CustoLogger.logError(TAG, "Installer Interrupted Exception");	
				CustoLogger.logException(TAG, e);
			}
			catch(Exception e) {
				CustoLogger.logError(TAG, "Installer Exception");	
				CustoLogger.logException(TAG, e);
			}
			
		}
		
		this.listener.onFinishInstall();
		
		CustoLogger.logDebug(TAG, "Installer thread has terminated");
		
	}
	
	
	
	public void notifyNoMore() {

		try {
			this.poisonPillExist = true;

			// A fresh App from the no-argument constructor is used as the end marker, which run
			// recognises through isPoisonPill.
			this.queue.put(new App());
					
			CustoLogger.logDebug(TAG, "Received 'poison pill' fake app from downloader thread, " +
									   "installer thread will shut down after processing the list...");
			
		}
		catch (InterruptedException e) {
			CustoLogger.logError(TAG, "Stack Put Exception");	
			CustoLogger.logException(TAG, e);
		}

	}
	
	
	
	public void addApp(App app) {
		
		try {
			CustoLogger.logNotice(TAG, app.getName() + " has been added to install list");
			// Clearing the flag lets a newly added app go through the normal install branch
			// instead of the dependency-wait pause.
			previousPendingApp = false;
			this.queue.put(app);
		}
		catch (InterruptedException e) {
			CustoLogger.logError(TAG, "AddApp Exception");	
			CustoLogger.logException(TAG, e);
		}
		
	}
	
	
	
	/**
	 * Tries the branches in order: install granted, install pending, update with GRANTED_INSTALL,
	 * pending, update granted, pending. Pending cases requeue the app and set previousPendingApp.
	 * If no branch matches, the app is neither requeued nor reported to the listener.
	 */
	private void installApp(App app) {

		if(app.isInstall()) {
			
			if(Checker.checkInstall(this.context, app) == Checker.GRANTED) {

				CustoLogger.logNotice(TAG, "Installing package " + app.getPackageName() + "...");
				this.previousPendingApp = false;
				
				this.doInstall(app);
			}
			else if(Checker.checkInstall(this.context, app) == Checker.PENDING) {

				CustoLogger.logNotice(TAG, "Package " + app.getPackageName() + " still relay on a pending app, putting it again in queue...");
				
				try {
					this.queue.put(app);
					this.previousPendingApp = true;
				}
				catch (InterruptedException e) {
					CustoLogger.logError(TAG, "Stack Put Exception");	
					CustoLogger.logException(TAG, e);
				}
			}
			
		}
		else if(app.isUpdate() && Checker.checkUpdate(this.context, app, this.ignoreChecks) == Checker.GRANTED_INSTALL) {

			CustoLogger.logNotice(TAG, "Installing package " + app.getPackageName() + "...");
			this.previousPendingApp = false;
			
			this.doInstall(app);
		}
		else if(Checker.checkInstall(this.context, app) == Checker.PENDING) {

			 CustoLogger.logNotice(TAG, "Package " + app.getPackageName() + " still relay on a pending app, putting it again in queue...");
			
	        try {
				this.queue.put(app);
				this.previousPendingApp = true;
			}
			catch (InterruptedException e) {
				CustoLogger.logError(TAG, "Stack Put Exception");	
				CustoLogger.logException(TAG, e);
			}
		}
		else if(app.isUpdate() && Checker.checkUpdate(this.context, app, this.ignoreChecks) == Checker.GRANTED) {

			CustoLogger.logNotice(TAG, "Updating package " + app.getPackageName() + "...");
			
			// Apps flagged as not killable are skipped and removed from PendingApps so they stop
			// counting as pending.
			if(!app.cantBeKilled()) {
				
				this.previousPendingApp = false;
				
				this.doInstall(app);
			}
			else {
				
				CustoLogger.logWarning(TAG, "Can't update app " + app.getName() + 
										    " since it is currently being used and 'noKill' flag is set, skipping...");
				
				this.previousPendingApp = false;
				PendingApps.removePendingApp(app);
			}
		}
		else if(Checker.checkInstall(this.context, app) == Checker.PENDING) {

			 CustoLogger.logNotice(TAG, "Package " + app.getPackageName() + " still relay on a pending app, putting it again in queue...");
			
	        try {
				this.queue.put(app);
				this.previousPendingApp = true;
			}
			catch (InterruptedException e) {
				CustoLogger.logError(TAG, "Stack Put Exception");	
				CustoLogger.logException(TAG, e);
			}
		}

	}



	private void doInstall(App app) {

		// For the agent's own package, the after-update check is scheduled and the anti-kill is
		// cancelled before installCusto starts. No listener callback is made on this path.
		if(app.getPackageName().equals("fr.allano.agent.custo")) {
			try {
			
				File file = new File(FileUtil.getCacheDir(), app.getApkTempFileName());
				
				String path = file.getAbsolutePath();

				LaunchEngine.getInstance(this.context).scheduleAuCheck();
				LaunchEngine.getInstance(this.context).cancelAntiKill();

				CustoLogger.logDebug(TAG, "Custo Wakeup After-Update Intent Launched");
				
				this.pi.installCusto(path);
			}
			catch(Exception e) {
				CustoLogger.logError(TAG, "DoInstall Exception Custo");
				CustoLogger.logException(TAG, e);
			}
			
		}
		else {

			try {

				File file = new File(FileUtil.getCacheDir(), app.getApkTempFileName());

				String path = file.getAbsolutePath();

				Stopwatch sw = new Stopwatch();

				CustoLogger.logNotice(TAG, "Found APK file " + path + " for " + app.getName() + "'s deployment");
				
				sw.start();

				if(this.pi.installPackage(path, app.getPackageName())) {
					
					CustoLogger.logDebug(TAG, "Successfully installed " + app.getName() + " (" + sw.elapsedMillis() + ") ! " +
							 					  "Deleting temporary apk file...");					
					
					// The temp APK is deleted on both success and failure. After an exception, the
					// file is left in place and the failure is still reported.
					file.delete();
					
					CustoLogger.logNotice(TAG, app.getApkTempFileName() + " has been deleted from working directory !");
					
					listener.onAppInstalled(app);
				}
				else {

					file.delete();
					
					listener.onInstallFailed(app);
				}
								
			}
			catch(Exception e) {
				CustoLogger.logError(TAG, "DoInstall Exception non Custo App");
				CustoLogger.logException(TAG, e);
				listener.onInstallFailed(app);
			}
			
		}

	}



	/**
	 * Called on the installer thread; onFinishInstall comes exactly once, after the run loop
	 * exits.
	 */
	public interface InstallListener {

		public void onAppInstalled(App app);
		
		
		public void onInstallFailed(App app);
		
		
		public void onFinishInstall();

	}

}
