package app;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;

/**
* A run of text in one font; a run too long for its line splits itself and
* leaves the rest as a new run after it.
*/
public class TextRun extends Widget
{
    private String text;
    private final int font;

    /** 0 plain, 1 underlined, 2 focused (on the selection colour); negative dotted */
    protected int decoration;

    // set when the run split itself; read once by the container
    private boolean broken;

    public TextRun(String text, int font, ChunkData screen)
    {
        super(screen);
        this.text = text;
        this.font = font;
    }

    public final String getText()
    {
        return text;
    }

    /** font id of the run */
    public final int getFont()
    {
        return font;
    }

    /** least width the run needs: its first word */
    public final int getFirstWordWidth()
    {
        if (text == null)
        {
            return bounds.getWidth();
        }
        int end = text.indexOf(' ', 1);
        return ChatData.stringWidth(end < 0 ? text : text.substring(0, end), font);
    }

    /** the run starts a new line: drop its leading blanks */
    public final void trimLeadingBlanks()
    {
        if (text == null)
        {
            return;
        }
        int i = 0;
        while (i < text.length() && text.charAt(i) == ' ')
        {
            i++;
        }
        text = text.substring(i);
    }

    public final boolean wasSplit()
    {
        boolean b = broken;
        broken = false;
        return b;
    }

    protected void layoutChildren(int left, int top, int width)
    {
        layoutAt(left, top, width);
    }

    protected void layoutAt(int x, int y, int maxW)
    {
        int w = 0;
        if (text != null)
        {
            w = ChatData.stringWidth(text, font);
            if (w > maxW && parent != null)
            {
                // longest head that fits, cut after a blank where there is one
                int cut = 0;
                int blank = -1;
                while (cut < text.length() && ChatData.stringWidth(text.substring(0, cut + 1), font) <= maxW)
                {
                    cut++;
                    if (text.charAt(cut - 1) == ' ')
                    {
                        blank = cut;
                    }
                }
                if (blank > 0 && cut < text.length() && text.charAt(cut) != ' ')
                {
                    cut = blank;
                }
                if (cut > 0)
                {
                    Widget rest = split(text.substring(cut));
                    rest.setParent(parent);
                    rest.alignment = alignment;
                    parent.insertChildrenAt(this, new Widget[] {this, rest}, 0);
                    text = text.substring(0, cut);
                    w = ChatData.stringWidth(text, font);
                    broken = true;
                }
            }
        }
        bounds.setBounds(x, y, w, text == null ? 0 : ChatData.getFontHeight(font));
    }

    /** the run that carries on after a split */
    protected TextRun split(String rest)
    {
        return new TextRun(rest, font, screen);
    }

    public int getWidth()
    {
        return bounds.getWidth();
    }

    protected void paint(Graphics g)
    {
        if (!visible || text == null)
        {
            return;
        }
        int n = Math.abs(decoration);
        // focused: the run stands on the selection colour, as a focused caption does
        if (n > 1)
        {
            bounds.fill(g, Colors.selectionColor);
        }
        ChatData.drawString(g, text, bounds.getX(), bounds.getY(), 0, font);
        if (n == 1)
        {
            g.setColor(Colors.selectionColor);
            int ly = bounds.getBottom() - 1;
            if (decoration < 0)
            {
                BoardData.drawDots(g, bounds.getX(), ly, bounds.getWidth());
            }
            else
            {
                g.drawLine(bounds.getX(), ly, bounds.getRight() - 1, ly);
            }
        }
    }
}
