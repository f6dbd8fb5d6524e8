package app;

/**
* A block that owns the next siblings in its container: it lays them out
* one under the other and moves them with itself; the container skips them.
*/
public class Section extends Widget
{
    private final int skipCount;

    // last tap inside the section
    private int hitX;
    private int hitY;

    public Section(int skipCount, ChunkData screen)
    {
        super(screen);
        this.skipCount = skipCount;
    }

    public final boolean isExpanded()
    {
        return visible;
    }

    public final int getSkipCount()
    {
        return skipCount;
    }

    public final void setHitPoint(int x, int y)
    {
        hitX = x;
        hitY = y;
    }

    protected void layoutChildren(int left, int top, int width)
    {
        bounds.setBounds(left, top, 0, 0);
        int first = indexIn(parent) + 1;
        int y = top;
        for (int i = first; i < first + skipCount && i < parent.childCount; i++)
        {
            Widget w = parent.children[i];
            w.layoutChildren(left, y, width);
            bounds.union(w.bounds);
            y = w.bounds.getBottom();
        }
    }

    public final void placeAt(int dx, int dy)
    {
        translate(dx, dy);
        int first = indexIn(parent) + 1;
        for (int i = first; i < first + skipCount && i < parent.childCount; i++)
        {
            parent.children[i].translate(dx, dy);
        }
    }

    private int indexIn(Widget container)
    {
        for (int i = 0; i < container.childCount; i++)
        {
            if (container.children[i] == this)
            {
                return i;
            }
        }
        return container.childCount;
    }
}
