package app;

/**
 * Item holding a name and a description, laid out without size
 */
public final class TextItem extends Widget {
	private String description, name;

	/**
	 * @param name item name
	 * @param description description text, empty if null
	 * @param screen the screen the item belongs to
	 */
	public TextItem(String name, String description, ChunkData screen) {
		super(screen);
		this.name = name;
		if (description == null)
			description = "";
		this.description = description;
	}

	protected final void layoutAt(int x, int y, int width) {
		bounds.setBounds(x, y, 0, 0);
	}
	public final String getItemId() {
		return name;
	}
	public final String getDescription() {
		return description;
	}

}
