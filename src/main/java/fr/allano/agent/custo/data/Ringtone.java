/*
 * Plain holder for one ringtone's title, URI and playback flags (auto-play, looping), filled in
 * through its setters.
 */
package fr.allano.agent.custo.data;

/**
 * One ringtone entry. Only bouyguesOnly can be read back in this class.
 */
public final class Ringtone {

	private boolean bouyguesOnly;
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
	
	public void setBouyguesOnly(boolean bouyguesOnly) {
		this.bouyguesOnly = bouyguesOnly;
	}

	public boolean isBouyguesOnly() {
		return bouyguesOnly;
	}
}
