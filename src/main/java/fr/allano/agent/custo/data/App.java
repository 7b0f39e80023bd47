/*
 * Holds one app entry: action flags (install, update, remove, force and others), APK and icon
 * URLs, a sha1 string, a sort order used by compareTo, a retry budget and an optional launch
 * intent kept as a URI string. getLaunchIntent turns that string into a LaunchRequest, either by
 * patching and parsing it or, when it just repeats the package name, by asking the package manager
 * for the default launcher activity. setMaxTries must run before retry() and nbRetries, since it
 * loads the countdown they share. Hex checks guard the helper key before it is handed out.
 */
package fr.allano.agent.custo.data;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import fr.allano.agent.custo.CustoLogger;
import fr.allano.agent.custo.PrefsUtil;
import fr.allano.agent.custo.core.fetch.launcher.LaunchRequest;

import java.net.URISyntaxException;

public final class App implements Comparable<App> {

	private static final String TEMP_FILE_SUFFIX = "_temp.apk";
	private static final String TAG = "App";
	/**
	 * In milliseconds; getLaunchIntent uses it both as the minimum wait and as the sleep step
	 * before its second lookup.
	 */
	private static final long WAIT_GRACE_DELAY_AFTER_INSTALL = 500L;

	
	private String name;
	private String packageName;
	private String apkUrl;
	private String sha1;
	private String iconUrl;
	private String appHelperKey;
	private String launchIntentSerialized;
	private String neededPackageName;
	private int versionCode;
	private int launchIntentDelay;
	private int order;
	/**
	 * Five attempts unless setMaxTries is given a positive value.
	 */
	private int maxTries = 5;
	private int maxWait;
	private int updateIfVersionInferiorTo;
	
	
	private String shortcut;
	private String shortcutActivity;

	
	private boolean remove;
	private boolean install;
	private boolean update;
	private boolean force;
	private boolean first;
	private boolean mr;
	private boolean next;
	private boolean launchIntentDuringWizard = false;
	private boolean noKill = false;
	private boolean bouyguesOnly = false;
	private boolean iconWaitEndWizard = false;
	private boolean willBeFlaggedForUpdated = false;

	

	// Variables utilisées en interne
	private int retry;



	
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getSha1() {
		return sha1;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public int getMaxTries() {
		return maxTries;
	}

	/**
	 * Non-positive values keep the previous limit, but the countdown is reset either way;
	 * setMaxTries(0) on a fresh App leaves maxTries at 5 and retry at 5.
	 */
	public void setMaxTries(int maxTries) {
		if (maxTries > 0) this.maxTries = maxTries;
		this.retry = this.maxTries;
	}
	
	/**
	 * Uses up one attempt and tells whether any remain. The countdown comes from setMaxTries; if
	 * that was never called it starts at zero, so the first call already returns false. With
	 * setMaxTries(3) the calls return true, true, then false.
	 */
	public boolean retry(){
		retry--;		
		return retry > 0;
	}

	public boolean appWasUpdated(){
		return willBeFlaggedForUpdated;
	}
	
	/**
	 * The flag can only be raised through these methods, never cleared.
	 */
	public void appFlaggedForUpdate(){
		willBeFlaggedForUpdated = true;
	}
	
	/**
	 * Number of the attempt under way: with maxTries 3 it is 1 before any retry() call and 2 after
	 * the first one (3 - 2 + 1).
	 */
	public int nbRetries(){
		return maxTries - retry + 1;
		
	}
	
	public int getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}
	
	public String getNeededPackageName() {
		return neededPackageName;
	}

	public void setNeededPackageName(String neededPackageName) {
		this.neededPackageName = neededPackageName;
	}

	public void setLaunchIntent(String intent) {
		launchIntentSerialized = intent;
	}

	/**
	 * Null and empty strings both mean there is no launch intent.
	 */
	public boolean hasLaunchIntent() {
		return launchIntentSerialized != null && launchIntentSerialized.length() > 0;
	}

	/**
	 * Returns null when no launch intent is set, when the URI can't be parsed, or when the
	 * fallback finds no launcher activity, so callers must handle null. The packageName argument
	 * drives the comparison, the lookup and the logs.
	 */
	public LaunchRequest getLaunchIntent(Context ctxt, String packageName) {
		
		if (hasLaunchIntent()) {
			try {
				// A copy, so that the stored intent stays as the server sent it on each call
				String launchIntentSerialized = this.launchIntentSerialized;
				Intent launchIntent;
				
				// Cas normal
				if (!launchIntentSerialized.trim().equals(packageName.trim())) {
					
					// Adds a string extra named mode before the closing ;end of an intent: URI,
					// taken from the newLaunchState preference (1 if unset);
					// intent:#Intent;component=a/.B;end becomes
					// intent:#Intent;component=a/.B;S.mode=1;end. Using lastIndexOf leaves any
					// earlier ;end text untouched.
					if (launchIntentSerialized.endsWith(";end")){
						launchIntentSerialized = launchIntentSerialized.substring(0, launchIntentSerialized.lastIndexOf(";end")) + ";S.mode=" + PrefsUtil.getInt(ctxt, "newLaunchState", 1) + ";end"; 
					}
					
					// Points a companion WakeUpService component at the custo package.
					// "fr.allano.agent.companion/.services.WakeUpService" becomes
					// "fr.allano.agent.custo/.companion.services.WakeUpService".
					if (launchIntentSerialized.contains("fr.allano.agent.companion/.services.WakeUpService")){
						launchIntentSerialized = 
								launchIntentSerialized.substring(0, launchIntentSerialized.indexOf("companion/.services.WakeUpService"))
								+ "custo/.companion." + launchIntentSerialized.substring(launchIntentSerialized.indexOf("services.WakeUpService"));
					}
					
					// URI_INTENT_SCHEME expects the intent: form patched above; a malformed string
					// throws URISyntaxException, which is caught below.
					launchIntent = Intent.parseUri(launchIntentSerialized, Intent.URI_INTENT_SCHEME);
					CustoLogger.logNotice(TAG, "Intent activity for " + packageName + " will be " + launchIntent.toString());
				}
				// Cas erroné -> on a mis l'intent de lancement égal au nom du package
				else {
					// The stored string matched the package name once both were trimmed, so the
					// app's default launcher activity is asked for instead.
					launchIntent = ctxt.getPackageManager().getLaunchIntentForPackage(packageName);
					
					if (launchIntent == null) {
						CustoLogger.logNotice(TAG, "Server hasn't sent correct intent for " + packageName + " and default activity can't be fount. Wait before trying again to catch default activity");
						// Wait a while and try again
						long chrono = SystemClock.elapsedRealtime();
						// Loops until the grace delay has passed on the monotonic clock, so the
						// calling thread blocks for about 500 ms before the single second lookup.
						while (SystemClock.elapsedRealtime() < chrono + WAIT_GRACE_DELAY_AFTER_INSTALL) {
							SystemClock.sleep(WAIT_GRACE_DELAY_AFTER_INSTALL);
						}
						
						launchIntent = ctxt.getPackageManager().getLaunchIntentForPackage(packageName);
						if (launchIntent == null) {
							CustoLogger.logError(TAG, "Server hasn't sent correct intent for " + packageName + " and default activity can't be fount. Please report!");
							return null;
						}
					}
					
					CustoLogger.logError(TAG, "Server hasn't sent correct intent for " + packageName + ". Will use default activity but please report!");
					CustoLogger.logNotice(TAG, "Intent activity for " + packageName + " will be " + launchIntent.toString());
				}
				

				CustoLogger.logNotice(TAG, "Intent activity for " + packageName + " will have a delay of " + launchIntentDelay);

				if (launchIntentDuringWizard) CustoLogger.logNotice(TAG, "Intent activity for " + packageName + " can be launched during wizard");
				else CustoLogger.logNotice(TAG, "Intent activity for " + packageName + " cannot be launched during wizard");

				// Delay and wizard permission are passed through unchanged from this App's fields.
				return (new LaunchRequest(launchIntent, launchIntentDelay, launchIntentDuringWizard));
			} catch (URISyntaxException e) {
				CustoLogger.logError(TAG, "An error occurred while parsing launch intent URI for " + packageName + " package, please check server configuration");
				CustoLogger.logException(TAG, e);
				return null;
			}
		}		
		// Reached only when no launch intent was set.
		return null;
	}

	public void setNoKill(boolean noKill) {
		this.noKill = noKill;		
	}
	
	public boolean cantBeKilled(){
		return noKill;
	}

	public int getLaunchIntentDelay() {
		return launchIntentDelay;
	}

	public void setLaunchIntentDelay(int launchIntentDelay) {
		this.launchIntentDelay = launchIntentDelay;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public boolean isIconWaitEndWizard(){
		return iconWaitEndWizard;
	}
	
	public void setIconWaitEndWizard(boolean iconWaitEndWizard){
		this.iconWaitEndWizard = iconWaitEndWizard;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isNext() {
		return next;
	}

	public void setNext(boolean next) {
		this.next = next;
	}

	public boolean isMR() {
		return mr;
	}

	public void setMR(boolean mr) {
		this.mr = mr;
	}
	
	public boolean isBouyguesOnly() {
		return bouyguesOnly;
	}

	public void setBouyguesOnly(boolean bouyguesOnly) {
		this.bouyguesOnly = bouyguesOnly;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isInstall() {
		return install;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
	
	/**
	 * neededPackageName must be set before this is called, since equals is invoked on it directly;
	 * any non-empty value counts as a dependency.
	 */
	public boolean hasDependency(){
		return !neededPackageName.equals("") && neededPackageName.length() > 0;
	}
	
	public boolean canLaunchIntentDuringWizard(){
		return launchIntentDuringWizard;
	}
	
	public void setLaunchIntentDuringWizard(boolean launchIntentDuringWizard){
		this.launchIntentDuringWizard = launchIntentDuringWizard;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}
	
	
	public void setShortcutActivity(String shortcutActivity){
		this.shortcutActivity = shortcutActivity;
	}
	
	/**
	 * Either a non-empty shortcut text or a non-empty icon URL is enough on its own.
	 */
	public boolean hasToInstallShortcut(){
		return (shortcut != null && shortcut.length() > 0) || (iconUrl != null && iconUrl.length() > 0);
	}
	
	/**
	 * Appends .class when it is missing: com.x.Main becomes com.x.Main.class, while null, empty
	 * strings and names already ending in .class come back as they are.
	 */
	public String getShortcutActivity(){
		if (shortcutActivity != null && !shortcutActivity.endsWith(".class") && shortcutActivity.length() > 0){
			return shortcutActivity + ".class";
		} else {
			return shortcutActivity;
		}
	}

	/**
	 * Hands out the key only when every character is a hex digit; null, empty or non-hex keys give
	 * an empty string, never null.
	 */
	public String getAppHelperKey() {
		if (isHexa(appHelperKey)){
			return appHelperKey;
		} else {
			return "";
		}
	}

	public void setAppHelperKey(String appHelperKey) {
		this.appHelperKey = appHelperKey;
	}
	
	/**
	 * Stricter than getAppHelperKey: the key must also be exactly 32 hex digits, that is 128 bits.
	 */
	public boolean isKey(){
		return isHexa(appHelperKey) && appHelperKey.length() == 32;
	}

	
	
	/**
	 * The name depends only on the URL's hash, so the same URL always maps to the same temp file;
	 * a hash of -42 gives 42_temp.apk. apkUrl must be set before this is called.
	 */
	public String getApkTempFileName(){
		return Math.abs(apkUrl.hashCode()) + TEMP_FILE_SUFFIX;
	}
	
	/**
	 * A null URL counts as not local.
	 */
	public boolean isApkLocal(){
		return apkUrl != null && apkUrl.startsWith("local://");
	}


	/**
	 * Sorts ascending by order: an App with order 2 compared with one of order 5 gives -3, so it
	 * comes first.
	 */
	@Override
	public int compareTo(App another) {
		return order - another.getOrder();
	}
	
	/**
	 * The marker is an App whose name and package name are both null or empty; setting either one
	 * makes it a real entry.
	 */
	public boolean isPoisonPill(){
		String n = getName(), p = getPackageName();
		return (n == null || n.equals("")) && (p == null || p.equals(""));
	}
	
	
	/**
	 * Character.digit with radix 16 returns -1 for any character that is not a hex digit, so one
	 * such character fails the whole key; null and empty keys fail as well.
	 */
	private boolean isHexa(String key)	{
		if (key == null || key.isEmpty()) return false;
		for (int i = 0; i < key.length(); i++){
			if (Character.digit(key.charAt(i), 16) == -1) return false;
		}
		
		return true;
	}
	
	/**
	 * Stored as given; no comparison with versionCode happens in this class.
	 */
	public void setUpdateIfVersionInferiorTo(int updateIfVersionInferiorTo){
		this.updateIfVersionInferiorTo = updateIfVersionInferiorTo;
	}
	
	public int getUpdateIfVersionInferiorTo(){
		return updateIfVersionInferiorTo;
	}
}
