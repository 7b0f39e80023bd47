package fr.allano.agent.custo.data;

/**
 * One ringtone entry. Only enabled can be read back in this class.
 */
public final class Ringtone {

	private boolean enabled;
	private String title;
	private String uri;
	private boolean autoPlay;
	private boolean looping;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
