package app;

import app.galaxy.BoardData;
import app.galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

/**
* Represents the header of a section, the part to click to expand or collapse
* the section target controls. Displays text label. 
*/
public final class Collapsible extends Widget implements Activatable
{
    private boolean collapsed;
    private Tile collapsedImage;
    private Tile expandedImage;

    private Tile currentImage;
    private Widget target;

    private String title;
    
    private boolean focused;

    private BossData font;
    private int titleWidth;
    private int titleHeight;
    
    // width/height of expanded UI for section
    private int expandedWidth;
    private int expandedHeight;
    
	private int delta;
	private int leftPad;
	private int imageOffsetX;
	private int imageOffsetY;
	private int rightPad;

    public Collapsible(String title, boolean collapsed, String imageExpanded, String imageCollapsed, int leftPad, int imageHeight, int imageOffsetX, int imageOffsetY, int rightPad, boolean visible, Widget parent, ChunkData screen)
    {
        super(screen);
        
        this.title = title;
        this.collapsed = collapsed;
        this.parent = parent;
        this.imageOffsetX = imageOffsetX;
        this.imageOffsetY = imageOffsetY;
        this.leftPad = leftPad;
        this.rightPad = rightPad;

        if (imageExpanded != null)
        {
            expandedImage = ResourceManager.loadImageItem(imageExpanded);
            if (visible)
            {
                expandedImage.setPersistent(visible);
            }
        }

        if (imageCollapsed != null)
        {
            collapsedImage = ResourceManager.loadImageItem(imageCollapsed);
            if (visible)
            {
                collapsedImage.setPersistent(visible);
            }
        }

        this.font = ChatData.getFont(2);
        
        // adjust height of image, so text is normal height to text in view port
        this.imageOffsetY = this.imageOffsetY + (this.font.getLineHeight() - imageHeight);
    }// Collapsible()


    public final void setTarget(Widget target)
    {
        this.target = target;
    }// setTarget()
    


    /** section size layout
    */
    protected final void layoutChildren(int left, int top, int width)
    {
        // save size of title hit area
        titleWidth = font.stringWidth(title) 
            + leftPad + imageOffsetX + rightPad;
        titleHeight = font.getLineHeight();
        
        // get full right out width
	    if (getForcedWidth() > 0)
	    {
		    // allow width to be set by caller, else dynamic layout
		    width = getForcedWidth();
	    }
	    
        // properly center the target UI
        width -= 5;
        
	    // clear this to default after positioning children
	    setForcedWidth(0);
        
	    // done after applying forced access layout
	    super.layoutChildren(left + 2, top + titleHeight + 2, width);

	    // bounds around whole block
        bounds.setPosition(left, top);
        bounds.setSize(getPreferredWidth() + 5, bounds.getHeight() + titleHeight + 5);

    }// layoutChildren()


    public final void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        // paint children
        for (int i = 0; i < childCount; i++)
        {
            children[i].paint(g);
        }
        
        // paint image
        if (currentImage != null)
        {
            currentImage.drawUntransformed(g, bounds.getLeft() + imageOffsetX, 
                bounds.getTop() + imageOffsetY, 0);
        }

        int h = font.getLineHeight();

        // border around focus item
        int w = bounds.getWidth() - 1;
        int y = bounds.getTop();
        font.drawString( g, title, 
            bounds.getLeft() + leftPad + imageOffsetX 
                + rightPad, bounds.getTop(), 0);

        if (focused)
        {
            // draw box rect, with color
            BoardData.drawBox(
                g, 
                bounds.getLeft(), 
                y, 
                w, 
                h, 
                Colors.colorHighlight);
        }
	    else
        {
            // bar and title
            g.setColor(Colors.colorHighlight);
            BoardData.drawBar(g, 
                bounds.getLeft(), y + h, w);
        }
    }// paint()

    /** user activated; expand/uncollapse; show/hide items
    */
    public final void activate()
    {
        if (collapsed)
        {
            expand(true);
            return;
        }
        collapse();
    }// activate()

    /** prepare to recalc width & height
    */
    public final void prepareDimensions()
    {
        Midlet.sout("div.prepare");
        expandedWidth = bounds.getWidth();
        expandedHeight = bounds.getHeight();

        // compensate that forces reduced height and width 
        if (expandedWidth < this.titleWidth)
        {
            expandedWidth = this.titleWidth;
        }

        if (expandedHeight < this.titleHeight)
        {
            expandedHeight = this.titleHeight;
        }

        // determine increase
        this.delta = this.expandedHeight - this.titleHeight;

        if (collapsed)
        {
            collapse();
        }
        else
        {
            expand(false);
        }
    }// prepareDimensions()

    private int collapse()
    {
        int size = this.childCount;

        // hide all children; truncate
        for (int i=0; i < size; i++)
        {
            children[i].visible = false;
        }
        
        // move lists below target after here
        this.parent.shiftAfter( 
            this.target, 
            -this.delta);
            
        collapsed = true;
        this.currentImage = this.collapsedImage;
        
        // adjust container height
        this.bounds.setSize(titleWidth, titleHeight);
        screen.updateFocusList();

        Midlet.sout("collapse");
        
        return bounds.getHeight();
    }//collapse()

    private int expand(boolean userAction)
    {        
        int size = this.childCount;
		// show all children
		for (int i=0; i < size; i++)
		{
            children[i].visible = true;
		}
        
		// expand section
        if (userAction)
        {
		    // move lists below target after here, sync
            this.parent.shiftAfter( 
                this.target, 
			    this.delta);
        }

		collapsed = false;
		this.currentImage = this.expandedImage;

        // adjust container height
        this.bounds.setSize(this.expandedWidth, this.expandedHeight);
        screen.updateFocusList();

        Midlet.sout("expand");
        return bounds.getHeight();
    }// expand()

    public final void gainFocus()
    {
        focused = true;
    }

    public final void loseFocus()
    {
        focused = false;
    }
    
    public final String getFieldName()
    {
        // do nothing
        return null;
    }

    public final String getValue()
    {
        // do nothing
        return null;
    }
    

	public final int getPreferredHeight()
	{
		return bounds.getHeight();
	}// getPreferredHeight()
	
    protected final Widget hitTest(HitTest hit)
    {
        // title area hit
        if (HitTest.overlapsRect(
                bounds.getLeft(), 
                bounds.getTop(), 
                bounds.getWidth(), 
                titleHeight, 
                hit))
        {
            return this;
        }

        // test children
        Widget w;
        
        for (int i = 0; i < childCount; i++ )
        {
            w = children[i].hitTest(hit);
            if (w instanceof Section)
            {
                if (!((Section) w).isExpanded())
                {
                    continue;
                }

                // test hit at current scroll location
                ((Section) w).setHitPoint(
                    hit.getLeft(), hit.getTop());
            }
            if (w != null)
            {
                return w;
            }
        }// next i
        
        return null;
    }// hitTest()
}
