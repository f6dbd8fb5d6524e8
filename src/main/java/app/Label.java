/*
 * Stores label text and lays out as a zero-size box at the given position.
 */
package app;

public final class Label extends Widget
{
    String label;

    public Label(String label, ChunkData screen)
    {
        super(screen);
        this.label = label;
    }


    protected final void layoutChildren(int left, int top, int width)
    {
        bounds.setBounds(left, top, 0, 0);
    }// layoutChildren()

}
