package fr.allano.agent.custo.data;

/**
 * Plain holder for display data about one app.
 */
public final class AppMetadata {

	private String title;
	private String subtitle;
	private String url;
	private int priority;
	private int count;
	private byte flags;

	public String getTitle() {
		return title;
	}

	/**
	 * A null title is ignored and the previous value is kept. setSubtitle works the same way.
	 */
	public void setTitle(String title) {
		if (title != null) {
			this.title = title;
		}
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		if (subtitle != null) {
			this.subtitle = subtitle;
		}
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
