package app;

public final class ImageKey {

	/** URL the text is loaded from. */
	private String url;

	/** The loaded text, null until it is in. */
	private String text;

	private int kind;

	public ImageKey(String url, String id, int kind) {
		this.url = url;
		this.text = null;
		this.kind = kind;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final String getUrl() {
		return url;
	}

	public final String getText() {
		return text;
	}

	public final int getKind() {
		return kind;
	}

};
