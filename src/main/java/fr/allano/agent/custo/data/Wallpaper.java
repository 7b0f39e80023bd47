package fr.allano.agent.custo.data;

/**
 * One wallpaper entry. applied is the only field read back here, and it can change after the entry
 * is built.
 */
public final class Wallpaper {

	private String title;
	private String url;
	private boolean fullscreen;
	private boolean cropped;
	private boolean applied;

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

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}	
}
