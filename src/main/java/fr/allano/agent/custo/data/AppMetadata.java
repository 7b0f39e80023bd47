package fr.allano.agent.custo.data;

/**
 * What the pending apps list keeps about one app.
 */
public final class AppMetadata {

	private String title;
	private String packageName;
	private String url;
	private int priority;
	private int versionCode;
	private byte status;

	public String getTitle() {
		return title;
	}

	/**
	 * A null title is ignored and the previous value is kept. setPackageName works the same way.
	 */
	public void setTitle(String title) {
		if (title != null) {
			this.title = title;
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		if (packageName != null) {
			this.packageName = packageName;
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
