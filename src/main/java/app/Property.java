/*
 * Holds one key-value pair, with the key lowercased on creation and read back through static
 * accessors used by Properties.
 */
package app;

public final class Property
{
	private String key;
	private String value;

	public Property(Properties owner, String key, String value)
	{
		this.key = key.toLowerCase();
		this.value = value;
	}

	static String keyOf(Property property)
	{
		return property.key;
	}

	static String valueOf(Property property)
	{
		return property.value;
	}
}
