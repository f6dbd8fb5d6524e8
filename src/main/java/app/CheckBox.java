/*
 * Draws a toggle as a box icon with a check icon laid over it, in checkbox form (type 0) or radio
 * form (any other type). Each pair of icons is loaded once into static fields that every instance
 * shares. activate flips the state, and a checkbox also rewrites its value as "1" or "0".
 * getFieldName hides an unchecked radio (type 1), so only the chosen radio gives a name-value
 * pair.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBox extends Widget implements Activatable
{

    private String name;
    private String value;

    private boolean focused;
    /**
     * Starts from initValue, but a checkbox whose value is "1" starts checked regardless.
     */
    private boolean checked;
    /**
     * 0 selects checkbox icons and value sync; isRadio and getFieldName treat only 1 as a radio.
     */
    private int type;

    public static Image checkedIcon;
    public static Image uncheckedIcon;
    public static Image checkedIconAlt;
    public static Image uncheckedIconAlt;

    private Image boxIcon;
    private Image checkIcon;

    public CheckBox(String name, String value, boolean initValue, int type, ChunkData screen)
    {
        super(screen);

        this.name = name;
        this.value = value;
        this.type = type;
        this.checked = initValue;

        // align to bottom of row
        setVerticalAlign(2);

        // checkbox
        if (type == 0)
        {
	        // Only the first checkbox built fetches the icons; later ones reuse the static images.
	        if (checkedIcon == null)
	        {
                checkedIcon = ResourceManager.getImage(ResourceManager.CHECKED_ID);
                uncheckedIcon = ResourceManager.getImage(ResourceManager.UNCHECKED_ID);
	        }// icon

            // show off
            boxIcon = uncheckedIcon; 
            checkIcon = checkedIcon;    

            // user setup ? 1 on, 0 off
		    if (value != null && value.equals("1"))
		    {
			    // This only forces the box on: a value of "0" leaves initValue in effect.
			    this.checked = true;
		    }
	    }
    	// radio
	    else
	    {
	        if (checkedIconAlt == null)
	        {
                checkedIconAlt = ResourceManager.getImage(ResourceManager.CHECKED_ALT_ID);
                uncheckedIconAlt = ResourceManager.getImage(ResourceManager.UNCHECKED_ALT_ID);
	        }// icon

            // show off
            boxIcon = uncheckedIconAlt;    
            checkIcon = checkedIconAlt;   
        }// radio icon
    }// CheckBox()

    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        
        int left = bounds.getLeft();
        int top = bounds.getTop();
        int width = bounds.getWidth();
        int height = bounds.getHeight();
        
        
        // draw icon; always 
        g.drawImage( boxIcon, left + 2, top + 2, 0);

        // draw if checked
        if (checked)
        {
            // The check icon is drawn at the same point, so it overlays the box icon drawn just
            // before it.
            g.drawImage( checkIcon, left + 2, top + 2, 0);
        }

        // draw focus
        if (focused)
        {
            HitTest.drawRect(g, left, top, width, height, Colors.colorHighlight);
        }
    }// paint()



    public final void layoutChildren(int left, int top, int width)
    {
        bounds.setPosition( left, top);

        // The side is the icon width plus 2 pixels on each side, matching the 2-pixel paint
        // offset, so a 12-pixel icon gives a 16 by 16 box. The width is used for the height as
        // well.
        int side = 4 + boxIcon.getWidth();

        bounds.setSize( side, side);
    }// layoutChildren()


    // *** plug-able support ***

	public final void activate()
	{
		// swap state; check/uncheck
		checked = !checked;

		// also update value
        if (type == 0)
        {
			// Radios skip this and keep their value; the flip alone decides whether getFieldName
			// reports them.
			value = ((checked) ? "1" : "0");
		}
	}// activate()
    
    public final void gainFocus()
    {
        focused = true;
    }
    
    public final void loseFocus()
    {
        focused = false;
    }
    
    /** blank name-value encoded to ignored
    */
	public final String getFieldName()
	{
	    // an unchecked radio has no name-value
		if (type == 1 && !checked)
		{
			return null;
		}
	    return name;
	}// getFieldName()
	
	public final String getName()
	{
	    return name;
	}
	
	public final String getValue()
	{
	    return value;
	}

    /** internal or external check/uncheck
    */
	public final void uncheck(boolean userAction)
	{
	    this.checked = false;
	}// uncheck()

	public static boolean isRadio(Widget widget)
	{
		// Returns false for null or any non-CheckBox, because instanceof fails; the type is read
		// only after the cast is known to succeed.
		boolean val = widget instanceof CheckBox;
		
		if (val)
		{
			val &= ((CheckBox)widget).type == 1;
		}

		return val;
	}// isRadio()

	static
	{
		Static.regClass(33);
		cinitclone();
	}// static init
    
    
    public static void cinitclone()
    {
    }
}
