package fr.allano.agent.custo.data;

/**
 * One wallpaper entry. bouyguesOnly is the only field read back here, and it can change after the entry
 * is built.
 */
public final class Wallpaper {

	private String title;
	private String url;
	private boolean fullscreen;
	private boolean cropped;
	private boolean bouyguesOnly;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public void setCropped(boolean cropped) {
		this.cropped = cropped;
	}

	public boolean isBouyguesOnly() {
		return bouyguesOnly;
	}

	public void setBouyguesOnly(boolean bouyguesOnly) {
		this.bouyguesOnly = bouyguesOnly;
	}	
}
