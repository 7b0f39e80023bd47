/*
 * Downloads the APK of each queued app on a background thread and tells a listener about each
 * result. The list is sorted, then drained from the front. Each app gets a precondition check
 * through Checker and is recorded in PendingApps before its download starts. A failed download is
 * put back at the end of the list after a five-second pause while the app allows retries.
 * Otherwise the app is reported as failed and dropped from PendingApps. The listener gets
 * onFinishDownload only once the list is empty.
 */
package fr.allano.agent.custo.core.installer;

import android.content.Context;
import android.os.SystemClock;

import fr.allano.agent.custo.stats.Stopwatch;
import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.crypto.FileUtil;
import fr.allano.agent.custo.core.installer.util.Checker;
import fr.allano.agent.custo.core.installer.util.PendingApps;
import fr.allano.agent.custo.data.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class AppDownloaderThread extends Thread {

	private static final String TAG = "AppDownloaderThread";

	/**
	 * Internal decision codes returned by checkPreconditions; REFUSED is the only code that makes
	 * run skip an app without downloading it.
	 */
	private static final byte GRANTED 			= 0x00000001;
	
	private static final byte REFUSED 			= 0x00000000;
	
	private static final byte PENDING 			= 0x00000002;
	
	private static final byte GRANTED_INSTALL	= 0x00000003;
	
	private static final byte GRANTED_UPDATE	= 0x00000004;
	
	private static final byte PENDING_INSTALL	= 0x00000005;
	
	private static final byte PENDING_UPDATE	= 0x00000006;
	
	
	
	private Context 				context;
	
	private ArrayList<App> 			applications;
	
	private DownloadListener 		listener;
	
	private boolean					ignoreChecks;
	
	
	
	/**
	 * The listener is required because every outcome, including the final onFinishDownload, is
	 * reported only through it.
	 */
	public AppDownloaderThread(Context context, ArrayList<App> applications, DownloadListener listener, boolean ignoreChecks) {
		
		if(listener == null) {
			
			throw new IllegalArgumentException("DownloadListener cannot be null in this case");
		}
		
		this.ignoreChecks = ignoreChecks;
		
		this.applications = applications;
		
		this.listener = listener;
		
		this.context = context;
	}
	
	
	
	@Override
	public void run() {
		
		CustoLogger.logInfo(TAG, "Downloader thread has started !");

		// Sorts the caller's list in place by App's natural ordering, so the list passed in is
		// reordered and then emptied by this loop.
		Collections.sort(this.applications);
	
		while(this.applications.size() > 0) {
			
			// Taking from index 0 while retries are appended at the end means a failed app is
			// tried again only after every app still waiting.
			App app = this.applications.remove(0);	
			
			int checkResult = this.checkPreconditions(app);
			
			// The update flag is set before downloading so the app object handed to the listener
			// already carries it.
			if(checkResult == GRANTED_UPDATE || checkResult == PENDING_UPDATE) {
				
				app.appFlaggedForUpdate();
			}
			
			if(checkResult == GRANTED || checkResult == PENDING || checkResult == GRANTED_UPDATE || 
					checkResult == PENDING_UPDATE || checkResult == GRANTED_INSTALL || checkResult == PENDING_INSTALL) {				
			
				CustoLogger.logNotice(TAG, "Adding " + app.getName() + " to pending apps list...");
				
				// Registering the app as INSERTED before the download makes it count as pending.
				// Consumers that wait on PendingApps therefore see it even while the download is
				// still running.
				PendingApps.addPendingApp(app, PendingApps.INSERTED);
				
				boolean result = this.downloadApp(app);

				if(result) {

					CustoLogger.logNotice(TAG, "Updating " + app.getName() + " status in pending apps list to downloading...");
					
					PendingApps.updateStatusPendingApp(app, PendingApps.DOWNLOADING);
					
					listener.onAppDownloaded(app);
				} else {

					// app.retry() decides whether another attempt is allowed. When it returns
					// false, the app is reported failed and removed from PendingApps so it no
					// longer counts as pending.
					if(app.retry()) {
						
						CustoLogger.logError(TAG, "An error occurred while downloading " + app.getName() + 
								", adding it to retry list...");
						
				        // Waits about 5000 ms of elapsed-realtime in 500 ms sleeps before
				        // requeueing. This blocks the whole thread, so no other app downloads
				        // during the pause.
				        long t = SystemClock.elapsedRealtime();
						while(SystemClock.elapsedRealtime() < t + 5000) {
							SystemClock.sleep(500);
						}

						this.applications.add(app);
						
					} else {
						listener.onDownloadFailed(app);
						
						CustoLogger.logNotice(TAG, "Removing " + app.getName() + " to pending apps list...");
						
						PendingApps.removePendingApp(app);
						
						CustoLogger.logError(TAG, "An error occurred while downloading " + app.getName() + " after " + app.getMaxTries() +
								", removing it from list...");
						
						this.applications.remove(app);
					}
				}
			}
		}

		listener.onFinishDownload();
		
		CustoLogger.logInfo(TAG, "Downloader thread is now shutting down");
		
	}
	
	
	
	// Maps the checker's operation code to a download decision.
	private int checkPreconditions(App app) {
		
		// Only the update, install and two pending outcomes allow a download; mismatch, conflict,
		// remove and any unknown code all map to REFUSED.
		switch(Checker.getOperation(this.context, app, this.ignoreChecks)) {
		
			case Checker.PROCESS_UPDATE: {
				
				CustoLogger.logDebug(TAG, "Download preconditions matched, " + app.getName() + 
										 "'s apk file is going to be downloaded...");
				
				return GRANTED_UPDATE;
			}
			
			case Checker.PROCESS_CONDITION_MISMATCH: {
				
				CustoLogger.logWarning(TAG, "Download preconditions mismatch, " + app.getName() + 
										    "'s package won't be downloaded");
				
				return REFUSED;
			}
			
			case Checker.PROCESS_CONDITION_CONFLICT: {
				
				CustoLogger.logWarning(TAG, "Download preconditions conflict, " + app.getName() + 
										    "'s package won't be downloaded, please check server configuration");
				
				return REFUSED;
			}
			
			case Checker.PROCESS_INSTALL: {
				
				CustoLogger.logDebug(TAG, "Download preconditions matched, " + app.getName() + 
						 				  "'s apk file is going to be downloaded...");
				
				return GRANTED_INSTALL;
			}
			
			case Checker.PROCESS_PENDING_INSTALL: {
				
				CustoLogger.logDebug(TAG, "Download preconditions matched, but " + app.getName() + 
						  				  " relay on pending install or update... So, apk file is going to be downloaded...");
				
				return PENDING_INSTALL;
			}
			
			case Checker.PROCESS_PENDING_UPDATE: {
				
				CustoLogger.logDebug(TAG, "Download preconditions matched, but " + app.getName() + 
										 " relay on pending install or update... So, apk file is going to be downloaded...");
				
				return PENDING_UPDATE;
			}
			
			case Checker.PROCESS_REMOVE: {
				
				CustoLogger.logError(TAG, app.getName() + " has been flagged for removing and should not appear here, this bug should be reported");
				
				return REFUSED; 
			}
			
			default: {
				
				CustoLogger.logError(TAG, "Error while checking " + app.getName() + " preconditions, this bug should be reported");
				
				return REFUSED;
			}
		}
		
	}
	
	
	
	private boolean downloadApp(App app) {

		try {
			// Creates the hard-coded cache directory if it is absent. mkdir makes only the last
			// path level. The directory is left executable and readable by everyone but writable
			// only by the owner. Permission errors are swallowed so the download still proceeds.
			File cacheDir = new File("/data/data/fr.allano.agent.custo/cache");
			
			if(!cacheDir.exists() || !cacheDir.isDirectory()) {
				
				CustoLogger.logDebug(TAG, "Custo Cache Directory did not exist, probably because first start or user uninstalled updates");
				
				if(cacheDir.mkdir()) {
					try {
						cacheDir.setExecutable(true, false);
						cacheDir.setReadable(true, false);
						cacheDir.setWritable(true, true);
					}
					catch(Exception e) {
					}
				}
			}
			else {
				CustoLogger.logDebug(TAG, "Custo Cache Directory exists, proceeding");
			}
			
			
			File file = new File(FileUtil.getCacheDir(), app.getApkTempFileName());
			
			String path = file.getAbsolutePath();
			
			Stopwatch sw = new Stopwatch();
			
			sw.start();
			
			CustoLogger.logDebug(TAG, "Attempting to download " + app.getName() + "'s apk file from " + app.getApkUrl());
			
			// Returns the computed SHA1 of the downloaded file, or an error marker
			String result = FileUtil.downloadFile(app.getApkUrl(), path);
			
			// Success needs a result that is not empty and is not one of the two error markers. It
			// must also equal the expected SHA1, ignoring case and after trimming the expected
			// value. With ignoreChecks, any non-marker result counts as success without the hash
			// comparison.
			if(!result.equals("") && !result.equals("connectionERROR") && !result.equals("downloadException") && (result.equalsIgnoreCase(app.getSha1().trim()) || ignoreChecks)) {

				if(!ignoreChecks) {
					CustoLogger.logDebug(TAG, "Successfully downloaded " + app.getName() + " from " + app.getApkUrl() + " (" + 
												sw.elapsedMillis() + "), notifying installer thread...");
																		
					CustoLogger.logDebug(TAG, app.getName() + "'s apk file integrity done !");		
				}
				
				return true;
			}
			
			// Every failure branch below falls through to deleting the temp file, so a retry
			// writes a fresh file instead of reusing a partial or corrupt one.
			if(result.equals("connectionERROR")) {
				
				CustoLogger.logError(TAG, "Connection Error for  " + app.getApkUrl() + " . Please report!");
			}
			else if(result.equals("downloadException")) {
				
				CustoLogger.logError(TAG, "Download Exception for : " + app.getApkUrl() + " . Please report!");
			}
			else if(result.equals("")) {
				
				CustoLogger.logError(TAG, "Could not Download : " + app.getApkUrl());
			}
			else {

				CustoLogger.logError(TAG, app.getName() + "'s apk file is corrupted. Expected SHA1: '" + app.getSha1() + 
										  "' instead of computed SHA1: '" + result + "'. Please report!");
				CustoLogger.logDebug(TAG, "Removing temp APK '" + FileUtil.getCacheDir() + app.getApkTempFileName() +
										  "' for " + app.getName());
			}
			
			try {
				file.delete();
			}
			catch(Exception e) {
				
				CustoLogger.logError(TAG, "deleting file exception : ");
				CustoLogger.logException(TAG, e);
				
			}
		}
		catch(Exception e) {

			// An unexpected exception returns false straight away, skipping the temp-file deletion
			// done for the other failures.
			CustoLogger.logError(TAG, app.getName() + "'s apk file download unknown error. Please report!");
			CustoLogger.logException(TAG, e);
			return false;
		}
		
		return false; 
		
	}
	
	
	
	/**
	 * Callbacks run on the downloader thread itself, so implementations must hand work to other
	 * threads themselves.
	 */
	public interface DownloadListener {
		
		public void onAppDownloaded(App app);

		
		public void onDownloadFailed(App app);

		
		public void onFinishDownload();
	}

}
