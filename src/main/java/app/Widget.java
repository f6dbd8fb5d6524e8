/*
 * Base node of a widget tree: each widget owns a HitTest rectangle in bounds and an array of
 * children that it lays out, paints, hit-tests and moves as a group. layoutChildren flows children
 * left to right into rows, wrapping when a child is wider than the space left, then shifts each
 * row by the alignment and stretches its members to the row height; leaf subclasses override it to
 * size themselves. paint culls children against the scene viewport, and hitTest descends to the
 * first visible child under the point. getPreferredWidth and getPreferredHeight measure children
 * relative to the leftmost and topmost child. Layout must run first, because painting, hit tests
 * and measuring all read the positions it sets.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.galaxy.GalaxyCanvas;

/**
* UI base class.
*/
public class Widget
{
    // constants
    protected final ChunkData screen;
    /**
     * Position and size set by layout; painting, hit tests and measuring all read it.
     */
    protected final HitTest bounds;
    
    // child Widgets
    protected Widget parent;
    protected Widget [] children;
    protected int childCount;

    /**
     * 0 left, 1 centre, 2 right, as used by layoutChildren and alignLines.
     */
    protected int alignment;
    /**
     * 0 top, 1 middle, 2 bottom; stretchHeight applies it when a row is taller than the widget.
     */
    private int verticalAlign;
    /**
     * When above 0, it replaces the width offered to layoutChildren.
     */
    private int forcedWidth;
    private int marker;

    protected int backgroundColor;
    protected boolean visible = true;
    protected boolean bordered;
    protected boolean filled;

    /**
     * Read by subclasses such as TextField to size themselves as a share of the offered width; 0
     * means no percentage.
     */
    private int widthPercent;

    protected Widget(ChunkData screen)
    {
        bounds = new HitTest();
        this.screen = screen;
        childCount = 0;
        marker = 0;
        // White background, painted only when filled is set.
        backgroundColor = 16777215;
        filled = false;
        bordered = false;
        alignment = 0;
        verticalAlign = 0;
    }

    protected final void setWidthPercent(int percent)
    {
        widthPercent = percent;
    }
    
    protected final int getWidthPercent()
    {
        return widthPercent;
    }

    protected final boolean isBordered()
    {
        return bordered;
    }// isBordered()

    protected final void setForcedWidth(int width)
    {
        forcedWidth = width;
    }

    public final int getForcedWidth()
    {
        return forcedWidth;
    }

    protected final void setAlignment(int align)
    {
        // Reaches only the children present now; children added later keep their own alignment.
        for (int i = 0; i < childCount; i++)
        {
            children[i].setAlignment(align);
        }

        alignment = align;
    }// setAlignment()

    /**
     * Realigns children that are already laid out into rows. A child whose left edge lies left of
     * the running width of its row starts a new row, and the finished row is shifted by the
     * alignment. With width 100 and a row summing to 60, centre shifts it by 20 and right by 40.
     */
    protected final void alignLines(int width, int alignment)
    {
        // rest for realignment
        int left;
        int totalWidth = 0, from;
        int rowStart = 0;
        int i = 0;
        int lastChildLeft = 0;

        for ( i = 0; i < childCount; i++ )
        {
            children[i].setAlignment(alignment);
            
            // A row break was found, so the previous row, from rowStart up to here, is closed.
            if (children[i].bounds.getLeft() < lastChildLeft)
            {
                lastChildLeft = 0;
                from = rowStart;
                rowStart = i;

                if (children[i].alignment == 1)
                {
                    left = (width - totalWidth) / 2;
                }
                else
                if (children[i].alignment == 2)
                {
                    left = width - totalWidth;
                }
                else
                {
                    left = 0;
                }
                for (int j = from; j < rowStart; j++)
                {
                    children[j].translate(left, 0);
                }

                totalWidth = 0;
                // Stepping back revisits this child with lastChildLeft reset, so it counts as the
                // first item of the new row.
                i--;
            }
            else
            {
                totalWidth += children[i].getPreferredWidth();
                // Line-break spacers add width but do not move the break threshold.
                if (!Spacer.isLineBreak(children[i]))
                {
                    lastChildLeft = totalWidth;
                }
                // The last child also closes the final row.
                if (i == childCount - 1)
                {
                    from = rowStart;
                    rowStart = i + 1;
                    if (children[i].alignment == 1)
                    {
                        left = (width - totalWidth) / 2;
                    }
                    else
                    if (children[i].alignment == 2)
                    {
                        left = width - totalWidth;
                    }
                    else
                    {
                        left = 0;
                    }

                    for (int j = from; j < rowStart; j++)
                    {
                        children[j].translate(left, 0);
                    }
                }
            }
        }// next X

       
    }

    protected final void setVerticalAlign(int align)
    {
        for (int i = 0; i < childCount; i++)
        {
            children[i].setVerticalAlign(align);
        }

        verticalAlign = align;
    }// setVerticalAlign()

    protected final void setParent(Widget parent)
    {
        this.parent = parent;
    }// setParent()

    protected final void addChild(Widget ui)
    {
        // Grows by 10 slots when no child has been added yet or the array is full; growArray keeps
        // the existing entries.
        if (childCount == 0 || childCount == children.length)
        {
            children = growArray(children, 10);
        }

        children[childCount] = ui;
        childCount++;

        // set container
        ui.setParent(this);
    }

    protected final void insertChildren(Widget existing, Widget[] items)
    {
        this.insertChildrenAt(existing, items, 0);
    }// insertChildren()

    /**
     * Places items at the position of existing: with startAt 0 they replace existing, whose slot
     * goes to items[0], and with startAt 1 they go just after it. When items is null or existing
     * is not a child, nothing changes. Inserted widgets do not get their parent set here.
     */
    protected final void insertChildrenAt(Widget existing, Widget[] items, int startAt)
    {
        if (items == null)
        {
            return;
        }

        int i;
        int index = -1;

        for (i = 0; i < childCount; i++)
        {
            if (children[i] == existing)
            {
                // found
                index = i;
                break;
            }
        }// next i

        // exit
        if (index < 0)
        {
            return;
        }

        index = index + startAt;

        // new length
        int size = (items.length - 1) + startAt;

        // grow container
        int growSize;
        // Net gain in children is one less than items.length when existing is replaced, and
        // items.length when inserting after it. For example, 3 items after an existing child add
        // 3.
        growSize = childCount + size - children.length;
        if (growSize > 0)
        {
            children = growArray(children, growSize);
        }

        // create space to insert
        for (i = childCount - 1 + size; i >= index + size; i--)
        {
            // Shifts the tail right by size, working from the end so no entry is overwritten
            // before it is moved.
            children[i] = children[i - size];
        }

        for (i = 0; i <= size - startAt; i++)
        {
            children[index + i] = items[i];
        }

        childCount += size;
    }// insertChildrenAt()

    private static Widget []growArray(Widget [] list, int growSize)
    {
        if (list == null)
        {
            // A null list yields a fresh array of just growSize slots.
            return new Widget[growSize];
        }

        Widget [] holding;
        holding = new Widget[list.length + growSize];
        System.arraycopy(list, 0, holding, 0, list.length);
        return holding;
    }// growArray()

    /**
     * Returns the first visible child hit, searched recursively; this widget when no child claims
     * the hit; or null when the hit misses bounds.
     */
    protected Widget hitTest(HitTest hit)
    {
        if (!bounds.intersects(hit))
        {
            return null;
        }
        // An unfocusable link, and everything inside it, never takes the hit.
        if (this instanceof LinkItem)
        {
            if (!((LinkItem) this).isFocusable())
            {
                return null;
            }
        }
        ScrollContainer sc = null;

        if (this instanceof ScrollContainer)
        {
            sc = (ScrollContainer) this;
            if (sc.isFramed())
            {
                // A framed scroll container takes the hit itself without checking its children.
                return this;
            }
            // Children are tested at their scrolled positions. The undoScroll below must follow
            // every applyScroll, so no return may come between them.
            sc.applyScroll();
        }
        // test children
        Widget w;
        Widget retValue = this;
        for (int i = 0; i < childCount; i++ )
        {
            w = children[i].hitTest(hit);
            if (w instanceof Section)
            {
                // skip collapsed sections
                if (!((Section) w).isExpanded())
                {
                    continue;
                }
                // test hit at current scroll location
                ((Section) w).setHitPoint(hit.getLeft(), hit.getTop());
            }

            if (w != null)
            {
                // A hit child that is not visible is passed over, and the search goes on to later
                // children.
                if (w.visible)
                {
                    retValue = w;
                    break;
                }
            }
        }// next i


        if (sc != null)
        {
            sc.undoScroll();
        }
        return retValue;
    }// hitTest()

    /**
    * recursive adder
    */
    protected final void collectComponents(Vector collection)
    {
        // Pre-order: a parent is added before its descendants, which follow in child order.
        collection.addElement(this);

        for ( int i = 0; i < this.childCount; i++ )
        {
            children[i].collectComponents(collection);
        }

    }// collectComponents()

    /**
     * Flow layout: children go left to right from (left, top). A child wider than the space left
     * on a non-empty row closes the row and is retried on the next one, while a child too wide for
     * an empty row is placed anyway. Each closed row is shifted by alignment, and its members are
     * stretched to the row height. Bounds start at the offered or forced width and grow by union
     * with each placed child.
     */
    protected void layoutChildren(int left, int top, int width)
    {
        bounds.setPosition(left, top);

        if (childCount == 0)
        {
            return;
        }
        
        int xWidth = width;

        if (forcedWidth > 0)
        {
            xWidth = forcedWidth;
        }

        // Zero height at first; the union with each placed child grows it.
        bounds.setSize(xWidth, 0);

        int lineHeight = 0;
        int rowCount = 0;
        int offset = 0;
        int widthRemaining = 0;

        int yOffset = 0;
        int xOffset = 0;
        // Font 2 is handed to line-break spacers until a text run supplies its own font.
        int minWidth, font = 2;
        boolean lineBreak;
        boolean rowHasControl = false;
        int i = 0;
        boolean keepRemaining = false;

        // layout children
        while (i < childCount)
        {
            GalaxyCanvas.resetInput();

            boolean wrap = false;
            Widget ui;

            // skip hidden data items
            ui = children[i];
            // Hidden pairs take no row space and are never placed.
            if (ui instanceof KeyValue)
            {
                i++;
                continue;
            }

            lineBreak = Spacer.isLineBreak(ui);
            TextRun run = null;

            if (ui instanceof ActionItem)
            {
                if (ActionItem.isTextLink(ui))
                {
                    run = (TextRun) ui;
                }
            }
            else
            if (ui instanceof TextRun)
            {
                run = (TextRun) ui;
            }

            if (ActionItem.isBoxedItem(ui) ||
                ActionItem.isTextLink(ui) ||
                ui instanceof TextField ||
                ui instanceof OptionPicker)
            {
                // Rows that hold an input-like control get 2 extra pixels of spacing below.
                rowHasControl = true;
            }


            if (keepRemaining == false)
            {
                // Recomputed on each pass unless a split text run asked to keep the width left on
                // the current row.
                widthRemaining = xWidth - xOffset;
            }
            keepRemaining = false;

            // reset defaults
            if (run != null)
            {
                // validate offset, that is it needs to fit on remaining space
                font = run.getFont();
                minWidth = run.getFirstWordWidth();

                // First-word wrapping applies only to words narrower than half the container
                // width; wider runs are laid out and wrapped by their measured width.
                if (minWidth < this.bounds.getWidth() / 2)
                {
                    if (minWidth > widthRemaining)
                    {
                        // move to another line
                        if (xOffset == 0)
                        {
                            // At the start of a row the layout width is raised to the word's
                            // width. With wrap set, the empty row is then closed and the word is
                            // retried against the new width.
                            xWidth = minWidth;
                        }
                        wrap = true;
                    }
                }
                
                // resize next item?
                if (wrap == false && xOffset == 0 && i > 0)
                {
                    if (!Spacer.isLineBreak(children[i - 1]))
                    {
                        // A run that opens a row after an ordinary item drops its leading blanks;
                        // if that empties it, the run is skipped without being placed.
                        run.trimLeadingBlanks();

                        if (run.getText() != null)
                        {
                            if (run.getText().length() == 0)
                            {
                                // item has not text
                                i++;
                                continue;
                            }
                        }
                    }
                }
            }

            if (!wrap)
            {
                // append item
                if (lineBreak)
                {
                    Spacer.setFont(font);
                }

                // Offered only the width left on this row.
                ui.layoutChildren(left + xOffset, top + yOffset, widthRemaining);

                if (run != null)
                {
                    if (run.wasSplit())
                    {
                        keepRemaining = true;
                        // A split run stays at the same index and is laid out again against the
                        // width kept from this pass.
                        continue;
                    }
                }

                wrap = ui.bounds.getWidth() > widthRemaining;
                
                // not exceeding width
                boolean fits = (xOffset == 0 && wrap) || wrap == false;
                
                // A child fits when it is within the width left, or when it is the first item of
                // the row even if too wide. Otherwise i stays put and the row closes, so this
                // child retries on the next row. For example, with 150 left, a 160-wide child at
                // offset 50 wraps, but at offset 0 it is placed.
                if (fits)
                {
                    bounds.union(ui.bounds);

                    lineHeight = Math.max(lineHeight, ui.bounds.getHeight());
                    if (ui instanceof LinkItem)
                    {
                        // Links add 8 pixels to the row height.
                        lineHeight += 8;
                    }

                    xOffset += ui.bounds.getWidth();
                    rowCount++;
                    i++;
                }
            }

            // A row ends on wrap, at a line break, or after the last child.
            if (wrap || lineBreak || i == childCount)
            {
                // render objects into new placement
                offset = 0;
                
                switch (alignment)
                {
                    case 0:
                    {
                        offset = 0;
                        break;
                    }
                    case 2:
                    {
                        // Right alignment in a 200-wide row with 120 used shifts by 80; centre
                        // shifts by 40.
                        offset = xWidth - xOffset;
                        break;
                    }
                    case 1:
                    {
                        offset = (xWidth - xOffset) >> 1;
                        break;
                    }
                }

                for (; rowCount > 0; rowCount--)
                {
                    // Members of the row are children i-rowCount through i-1; sections are moved
                    // by their own placeAt instead of translate.
                    if (children[i - rowCount] instanceof Section)
                    {
                        ((Section) children[i - rowCount]).placeAt(offset, 0);
                    }
                    else
                    {
                        children[i - rowCount].translate(offset, 0);
                    }

                    // stretch height of row
                    children[i - rowCount].stretchHeight(lineHeight);
                }// next ui to move

                rowCount = 0;

                // new row
                yOffset += lineHeight;
                if (rowHasControl)
                {
                    yOffset += 2;
                }

                rowHasControl = false;

                // default
                xOffset = 0;
                lineHeight = 0;
                
                // skip a spacer that follows a regular item
                if (lineBreak == false)
                {
                    // A row ended by wrap or by the last item swallows a line-break spacer right
                    // after it, so no empty row follows.
                    if (i < childCount && Spacer.isLineBreak(children[i]))
                    {
                        i++;
                    }
                }
            }

            // The next getSkipCount children are not laid out by this loop, and the row count is
            // reset.
            if (ui instanceof Section)
            {
                // skip the section's children
                i += ((Section) ui).getSkipCount();
                rowCount = 0;
            }
        }

    }// layoutChildren()

    /**
     * Moves bounds and every descendant by the same amount, so relative positions are kept.
     */
    protected final void translate(int xLeft, int yTop)
    {
        // move bounds
        bounds.translate( xLeft, yTop);

        // move children
        for (int i = 0; i < childCount; i++)
        {
            children[i].translate( xLeft, yTop);
        }
    }// translate()

    /**
     * Fits a widget into a row of the given height; links and sections are left alone. A shorter
     * widget either takes the full height or, for spacers, text fields, runs, pickers and check
     * boxes, keeps its own height. It is then shifted by the vertical alignment.
     */
    protected final void stretchHeight(int height)
    {
        // special rules
        if (this instanceof LinkItem ||
            this instanceof Section)
        {
            return;
        }

        // stretch height over limit
        int deltaH;

        deltaH = height - bounds.getHeight();
        if (deltaH <= 0)
        {
            return;
        }
        if (this instanceof Spacer ||
            this instanceof TextField ||
            this instanceof TextRun ||
            this instanceof OptionPicker ||
            this instanceof CheckBox)
        {
            // leave height, full height isn't the bounds
        }
        else
        {
            bounds.setHeight(height);
        }

        int alignV = 0;

        if (verticalAlign == 1)
        {
            // Middle: a 20-pixel row and a 12-pixel widget give a delta of 8 and a 4-pixel shift;
            // bottom shifts by the full 8.
            alignV = deltaH >> 1;
        }
        else
        if (verticalAlign == 2)
        {
            alignV = deltaH;
        }

        // special align middle of all children; for display
        if (alignV != 0)
        {
            // move boundary
            bounds.translate(0, alignV);

            // translate children
            for (int i = 0; i < childCount; i++)
            {
                children[i].translate(0, alignV);
            }// next i
        }
    }// stretchHeight()

    protected void paint(Graphics g)
    {
        if (!visible)
        {
            return;
        }
        
        if (filled)
        {
            bounds.fill(g, backgroundColor);
        }

        // In view of a scene, children are culled against the viewport, which is also stored in
        // the shared currentViewport.
        if (screen.scene != null && screen.scene.isInView(this))
        {
            currentViewport = screen.scene.viewport;
            int offTopY = currentViewport.getTop();
            int offBottomY = currentViewport.getBottom();

            // last row top bounds
            int lastRight = 0;

            if (childCount > 0)
            {
                lastRight = children[0].bounds.getLeft();
            }

            // paint within scrollbox
            for (int i = 0; i < childCount; i++)
            {
                // stop at a new row well below the visible area
                if (children[i].bounds.getLeft() < lastRight && children[i].bounds.getTop() > (offBottomY + currentViewport.getHeight() / 2) && Spacer.isLineBreak(children[i]) == false)
                {
                    // Painting stops at a child that starts a new row, left of the previous right
                    // edge, lying more than half a viewport below the bottom.
                    break;
                }
                // Only children that overlap the viewport vertically are painted.
                if (children[i].bounds.getBottom() > offTopY && children[i].bounds.getTop() < offBottomY)
                {
                    children[i].paint(g);
                }

                // Sections do not update the previous right edge, so a child after a section is
                // compared with the edge before it.
                if (!(children[i] instanceof Section))
                {
                    // save last
                    lastRight = children[i].bounds.getRight();
                }
            }
        }
        else
        {
            // paint without scrolling
            for (int i = 0; i < childCount; i++)
            {
                children[i].paint(g);
            }
        }

        // paint border around container
        if (bordered)
	    {
            // Outline drawn in black (0), on top of the children.
            bounds.drawOutline( g, 0);
        }

    }// paint()

    /**
     * Returns true if any child reported a change.
     */
    public boolean animate()
    {
        boolean changes = false;
        for (int i = 0; i < childCount; i++)
        {
            // use OR to force method to be called, don't short circuit
            changes = changes | children[i].animate();
        }

        return changes;
    }

    /**
     * Width spanned by the children, measured from the leftmost child: the largest left offset
     * plus preferred width. Lefts 10 and 50 with widths 40 and 30 give max(40, 40 + 30) = 70; a
     * leaf returns its bounds width.
     */
    public int getPreferredWidth()
    {
        if (childCount == 0)
        {
            return bounds.getWidth();
        }
        int actualWidth = 0;
        int pw = 0;
        
        // find start point
        int offsetMin = children[0].bounds.getLeft();
        for (int i = 1; i < childCount; ++i )
        {
            offsetMin = Math.min( offsetMin, children[i].bounds.getLeft());
        }
        
        // calc width pixels
        int left = 0;

        for (int i = 0; i < childCount; i++)
        {
            // offset left by its offset from 0 to total width
            left = children[i].bounds.getLeft() - offsetMin;
            
            
            pw = left + children[i].getPreferredWidth();
            if (pw > actualWidth)
            {
                actualWidth = pw;
            }
        }

        return actualWidth;
    }// getPreferredWidth()

    /**
     * The same measure taken vertically, from the topmost child's top.
     */
    public int getPreferredHeight()
    {
        if (childCount == 0)
        {
            return bounds.getHeight();
        }

        int actualHeight = 0;
        int pH = 0;

        // relative start
        int yOffset = children[0].bounds.getTop();
        for (int i = 1; i < childCount; i++ )
        {
            yOffset = Math.min( yOffset, children[i].bounds.getTop());
        }

         // get offset point to 0
        int top = 0;
        
        for (int i = 0; i < childCount; i++)
        {
            top = children[i].bounds.getTop() - yOffset;
            pH = top + children[i].getPreferredHeight();
            
            if (pH > actualHeight)
            {
                actualHeight = pH;
            }
        }// next i

        return actualHeight;
    }// getPreferredHeight()


    /**
     * Distance from the first child's top to the bottom of the last child that is neither a line
     * break nor a hidden pair; when there is none, the bounds height.
     */
    public int getContentHeight()
    {
        if (childCount == 0)
        {
            return bounds.getHeight();
        }

        Widget last = null;

        // find last item with height
        for (int i = childCount - 1; i >= 0; i--)
        {
            if (!Spacer.isLineBreak(children[i]))
            {
                if (!(children[i] instanceof KeyValue))
                {
                    last = children[i];
                    break;
                }
            }
        }// next i

        if (last == null)
        {
            return bounds.getHeight();
        }
        else
        {
            return last.bounds.getBottom() - children[0].bounds.getTop();
        }
    }// getContentHeight()

    /**
     * Moves every child after targetItem vertically by heightDelta; the target itself stays put,
     * and nothing moves when targetItem is not a direct child.
     */
    public final void shiftAfter(Widget targetItem, int heightDelta)
    {
        boolean shift = false;

        for (int i = 0; i < childCount; i++)
        {
            if (shift == true)
            {
                children[i].translate(0, heightDelta);
            }
            else
            if  (children[i] == targetItem)
            {
                // begin translate
                shift = true;
            }
        }// next i
    }// shiftAfter()

        
    /**
     * Set by paint from the scene viewport whenever a widget is painted in view.
     */
    public static HitTest currentViewport;

    static
    {
        Static.regClass(32);
        cinitclone();
    }

    public static void cinitclone()
    {
    }
}
