/*
 * A single text entry widget that keeps the full text as its value but paints only the first line
 * that fits its width. That line sits inside a white bordered box, with an outline when focused.
 * Layout sizes the box from a forced width or a percentage of the available width, one line of
 * font 2 tall, and then recomputes the display line. Activation picks input constraints from the
 * required flag and the input format, and opens either the screen's text input or an image-backed
 * input when inputKind is "num".
 */
package app;

import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextField extends Widget implements Activatable
{
	
    private String name;
    private String text;
    private boolean focused;
	/**
	 * Passed to openInput; it stays 0 unless setMaxLength is called.
	 */
	private int maxLength;
    private String required;
    private String inputFormat;
	private String inputKind;
	private String imageName;
    private String dialogTitle;

    /** text shown in the field, cut to one line of the field width
    */
    private String displayText;
    private BossData font;
    
    // true=one line, false=multiple lines
    private boolean singleLine;

	/**
	 * Scratch rectangle shared by every TextField; paint resets its bounds before each use, so no
	 * field's state lives in it.
	 */
	public static HitTest boxRect;

    public TextField(
        String name, 
        String value, 
        String title, 
        String required, 
        String inputFormat, 
        String inputKind, 
        String imageName, 
        boolean singleLine, 
        ChunkData screen)
    {
        super(screen);
        this.name = name;

        // calc display limit, trim
        this.text = BossData.normalize(value);
        this.required = required;
        this.inputFormat = inputFormat;
		this.inputKind = inputKind;
		this.imageName = imageName;
        this.dialogTitle = title;
        
        this.singleLine = singleLine;

        this.font = ChatData.getFont(0);
    }


    /** layout lines, bottom box line of text field
    */
    public final void layoutChildren(int left, int top, int width)
    {
        // position with left margin
        bounds.setPosition(left + 2, top);

        // One line of font 2 plus 2 pixels for the inset that paint leaves above the box.
        int h = ChatData.getFont(2).getLineHeight() + 2;
        
		int w = getForcedWidth();
		int widthPercent = this.getWidthPercent();

		if (widthPercent > 0)
		{
		    // 50 percent of 200 gives 100; 100 percent gives 200, which reaches the full width and
		    // is cut to 197 by the check below.
		    w = (width * widthPercent) / 100;
		    if (w >= width)
		    {
		        w -= 3;
		    }
		}

        // Two more pixels come off here, so 197 becomes 195 and 100 becomes 98.
        bounds.setSize(w - 2, h);

        // calc display text
        setText( this.text);
    }// layoutChildren()


    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        
        int stringY = bounds.getTop();
        int left = bounds.getLeft();
        int w = bounds.getWidth();
        int h = bounds.getHeight() - 2;
        
        // clear interior, white room
        boxRect.setBounds(
            left, 
            stringY + 2, 
            w, 
            h);
        // White fill clears the interior before the border and the text are drawn on top.
        boxRect.fill(g, 16777215);


        HitTest.drawBorder(
            g, 
            boxRect, 
            Colors.borderLight, 
            Colors.borderDark);
            
        // highlight focus
        if (focused)
        {
            // draw outline
            boxRect.setBounds(
                left - 2, 
                stringY, 
                w + 4, 
                h + 4);
            // The shared rectangle is widened by 2 pixels on each side and made 4 pixels taller
            // than the interior, so the outline surrounds the box.
            boxRect.drawOutline(
                g, 
                Colors.colorHighlight);
        }

        GalaxyCanvas.isCameraOpen();

	    // Only the shortened display line is drawn; getValue still returns the full text.
	    font.drawString( g, this.displayText, bounds.getLeft() + 2, stringY + 1, 0);
    }// paint()

    public final String getFieldName()
    {
        return this.name;
    }
    
    public final String getValue()
    {
        return this.text;
    }// getValue()

    /** set text; display text cleaned
    */
    public final void setText(String text)
    {
        this.text = text;
        // Wraps to one line at the current bounds width and keeps only the first piece, so it
        // gives the right line only once layout has sized the field. Null or empty text shows as
        // empty.
        if (this.text != null && this.text.length() > 0)
        {
            // set display text
            displayText = font.wrap(
                text, 
                bounds.getWidth(), 
                1, 
                false)[0];
            return;
        }

        displayText = "";
    }// setText()

    
    public final void gainFocus()
    {
        focused = true;
    }

    public final void loseFocus()
    {
        focused = false;
    }// loseFocus()

    
    /** triggered when text field is activated; opens the matching input
    */
	public final void activate()
	{
		// Defaults to any text, on one or several lines as configured.
		int constraints = javax.microedition.lcdui.TextField.ANY;
		boolean oneLine = singleLine;
        
        // A required flag of "1" switches to phone-number entry and forces one line, though a
        // later input format can replace the constraint. For example, required "1" with format
        // "any" gives ANY but still one line.
        if (required != null && required.equals("1"))
        {
            constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
            oneLine = true;
        }
		
		// input format drives input/type
        if (inputFormat != null)
        {
        	if (inputFormat.equals("any"))
			{
	            constraints = javax.microedition.lcdui.TextField.ANY;
	        }
	        else
	        {
			    // Every format other than "any" forces one line, even an unknown one, which keeps
			    // the earlier constraints.
			    oneLine = true;
	            if (inputFormat.equals("decimal"))
	            {
	                constraints = javax.microedition.lcdui.TextField.DECIMAL;
	            }
	            else
	            if (inputFormat.equals("phone"))
	            {
	                constraints = javax.microedition.lcdui.TextField.PHONENUMBER;
	            }
	            else
	            if (inputFormat.equals("email"))
	            {
	                constraints = javax.microedition.lcdui.TextField.EMAILADDR;
	            }
	        }
        }

        // request user input with proper object
        if (inputKind != null && inputKind.equals("num"))
		{
			// lookup image
			Image image = null;

			// lookup image by name
			if (imageName != null)
			{
				Tile myImage = screen.scene.findImage(imageName);
				if (myImage != null)
				{
					image = myImage.getImage();
				}
				else
				{
					// When the name is not found in the scene, the image input still opens, with a
					// null image.
					Midlet.sout("image not found by name " + imageName);
				}
			}

			// user lookup image
			GalaxyCanvas.showImageInput(
				dialogTitle, 
				text, 
				image, 
				this);
		}
		else
		{
			// user input
			screen.openInput(
			    text, 
			    dialogTitle, 
			    this.maxLength, 
			    constraints, 
			    oneLine);
		}
	}// activate()

    public final void setMaxLength(int length)
	{
	    this.maxLength = length;
	}

    public static void cinitclone()
    {
        // Creates the shared scratch rectangle; the static initializer calls this after
        // Static.regClass.
        boxRect = new HitTest();
    }

    static
    {
	    Static.regClass(41);
	    cinitclone();
    }
}
