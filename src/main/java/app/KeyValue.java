/*
 * Holds a name-value pair that supplies a field name and value but takes no space: its layout
 * gives zero size, and Widget.layoutChildren skips it entirely.
 */
package app;

/**
* Pair of values.
*/
public final class KeyValue extends Widget
{
    private String key;
    private String value;


    public KeyValue(String key, String value, ChunkData screen)
    {
        super(screen);
        this.key = key;
        this.value = value;
    }

	public final String getFieldName()
	{
	    return key;
	}// getFieldName()
	
	public final String getValue()
	{
		return value;
	}
	
    protected final void layoutChildren(int left, int top, int width)
    {
        bounds.setBounds(left, top, 0, 0);
    }// layoutChildren()
}
