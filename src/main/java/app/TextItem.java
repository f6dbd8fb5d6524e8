package app;

/**
 * Item holding a name and a description, laid out without size
 */
public final class TextItem extends Widget {
	private String description, name;

	/**
	 * @param hierName item name
	 * @param description description text, empty if null
	 * @param sc the screen the item belongs to
	 */
	public TextItem(String hierName, String description, ChunkData sc) {
		super(sc);
		this.name = hierName;
		if (description == null)
			description = "";
		this.description = description;
	}

	protected final void layoutAt(int bx, int by, int b1) {
		bounds.setBounds(bx, by, 0, 0);
	}
	public final String getItemId() {
		return name;
	}
	public final String getDescription() {
		return description;
	}

}
