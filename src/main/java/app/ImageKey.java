package app;

public final class ImageKey {

	/** Key of this entry. */
	private String name;

	/** Optional label, null until set. */
	private String label;

	private int size;

	public ImageKey(String name, String id, int size) {
		this.name = name;
		this.label = null;
		this.size = size;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return label;
	}

	public final int getSize() {
		return size;
	}

};
