package fr.allano.agent.custo.data;

/**
 * One bookmark entry. Only bouyguesOnly can be read back in this class.
 */
public final class Bookmark {

	private String title;
	private String url;
	private String folder;
	private boolean bouyguesOnly;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public boolean isBouyguesOnly() {
		return bouyguesOnly;
	}

	public void setBouyguesOnly(boolean bouyguesOnly) {
		this.bouyguesOnly = bouyguesOnly;
	}
}
