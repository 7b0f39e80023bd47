/*
 * Gathers one parsed to-do set: scalar settings such as the schedule, process delay and debug
 * level, plus separate lists of apps to install, to remove, to receive an AES key and others, and
 * lists of bookmarks, wallpapers and ringtones. The lists are kept by reference exactly as handed
 * to the setters and returned the same way, so callers share them. Every list has to be set before
 * logSummary or any count method runs, because each count calls size() on the field directly.
 */
package fr.allano.agent.custo.data;

import fr.allano.agent.custo.CustoLogger;

import java.util.ArrayList;

public final class TodoList {

	private String homeLayout;
	private String profileName;
	private int nextSchedule;
	private int processDelay;
	private int debug;
	private int helperAllowedActions;
	private String aesKey;

	private ArrayList<App> toInstall;
	private ArrayList<App> toRemove;
	private ArrayList<App> otherApps;
	private ArrayList<App> aesKeyApps;
	private ArrayList<Bookmark> bookmarks;
	private ArrayList<Wallpaper> wallpapers;
	private ArrayList<Ringtone> ringtones;
	/**
	 * -1 means no wizard time has been set yet.
	 */
	private long overrideWizardTime = -1;
	private boolean random;
	private boolean skipStats;

	public void setSkipStats(boolean skipStats) {
		this.skipStats = skipStats;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getHomeLayout() {
		return homeLayout;
	}

	public void setHomeLayout(String homeLayout) {
		this.homeLayout = homeLayout;
	}

	public int getNextSchedule() {
		return nextSchedule;
	}

	public void setNextSchedule(int nextSchedule) {
		this.nextSchedule = nextSchedule;
	}

	public int getProcessDelay() {
		return processDelay;
	}

	public void setProcessDelay(int processDelay) {
		this.processDelay = processDelay;
	}

	public long getOverrideWizardTime() {
		return overrideWizardTime;
	}

	public void setOverrideWizardTime(long overrideWizardTime) {
		this.overrideWizardTime = overrideWizardTime;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public int getDebug() {
		return debug;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	public int getHelperAllowedActions() {
		return helperAllowedActions;
	}

	public void setHelperAllowedActions(int helperAllowedActions) {
		this.helperAllowedActions = helperAllowedActions;
	}

	/**
	 * Returns the key only if every character is a hex digit; otherwise, null included, it returns
	 * an empty string, so callers never get null. Unlike App.isKey, no length is checked.
	 */
	public String getAesKey() {
		if (isHexString(aesKey)) {
			return aesKey;
		} else {
			return "";
		}
	}

	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}

	public ArrayList<App> getToInstall() {
		return toInstall;
	}

	public void setToInstall(ArrayList<App> toInstall) {
		this.toInstall = toInstall;
	}

	public ArrayList<App> getToRemove() {
		return toRemove;
	}

	public void setToRemove(ArrayList<App> toRemove) {
		this.toRemove = toRemove;
	}

	/**
	 * otherApps has no getter; it is only counted.
	 */
	public void setOtherApps(ArrayList<App> apps) {
		otherApps = apps;
	}

	public ArrayList<App> getAesKeyApps() {
		return aesKeyApps;
	}

	public void setAesKeyApps(ArrayList<App> apps) {
		aesKeyApps = apps;
	}

	public void setBookmarks(ArrayList<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
		this.wallpapers = wallpapers;
	}

	public void setRingtones(ArrayList<Ringtone> ringtones) {
		this.ringtones = ringtones;
	}
	
	/**
	 * Writes one debug line per list, always in this fixed order, using the count methods.
	 */
	public void logSummary() {
		CustoLogger.logDebug(TAG, countToInstall() + " app(s) to be installed / updated");
		CustoLogger.logDebug(TAG, countToRemove() + " app(s) to be removed");
		CustoLogger.logDebug(TAG, countOtherApps() + " other app(s)");
		CustoLogger.logDebug(TAG, countAesKeyApps() + " app(s) to set an AES Helper key");
		CustoLogger.logDebug(TAG, countBookmarks() + " bookmark(s) to be set");
		CustoLogger.logDebug(TAG, countRingtones() + " ringtone(s) to be added");
		CustoLogger.logDebug(TAG, countWallpapers() + " wallpaper(s) to be set");
	}
	
	/**
	 * Being static, it can be used by logSummary above even though it is declared later.
	 */
	private static final String TAG = "TodoList";

	public int countToInstall() {
		return toInstall.size();
	}

	public int countToRemove() {
		return toRemove.size();
	}

	public int countAesKeyApps() {
		return aesKeyApps.size();
	}

	public int countOtherApps() {
		return otherApps.size();
	}

	public int countBookmarks() {
		return bookmarks.size();
	}

	public int countRingtones() {
		return ringtones.size();
	}

	public int countWallpapers() {
		return wallpapers.size();
	}
	
	/**
	 * Same check as App.isHexa: a null or empty string fails, and one non-hex character fails the
	 * whole string.
	 */
	private boolean isHexString(String key){
		if (key == null || key.isEmpty()) return false;
		for (int i = 0; i < key.length(); i++){
			if (Character.digit(key.charAt(i), 16) == -1) return false;
		}
		
		return true;
	}

	

}
