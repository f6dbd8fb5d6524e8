/*
 * Holds a MIDP font together with a text colour and an optional shadow, and draws single-line text
 * with them. The two-argument constructor picks the font size from the large flag, and picks style,
 * colour and shadow from the inherited font id. drawString aligns the text with BossData's
 * helpers and paints it, doing an outlined pass when a shadow is set. recolor shifts the text
 * colour, and the shadow colour if there is one, by per-channel deltas using BoardData's split and
 * join helpers.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;

public final class TimerData extends BossData {

	private Font font;

	private int	color;

	private int	shadowColor;

	private int	style;

	private int	size;

	private int	face;

	private boolean hasShadow;

	public TimerData() {
		this.font = Font.getDefaultFont();
	}

	/**
	 * A font id of 1 gives bold text in darkColor, and any other value gives plain text in
	 * lightColor; only 3 and 4 turn the shadow on. For example, (2, true) yields a large, plain,
	 * proportional font in lightColor with no shadow.
	 */
	public TimerData( int fontId, boolean large ) {
		this.fontId = fontId;

		if( large )
			size = Font.SIZE_LARGE;
		else
			size = Font.SIZE_MEDIUM;
		face = Font.FACE_PROPORTIONAL;
		if( fontId == 1 )
		{
			style = Font.STYLE_BOLD;
			color = darkColor;
		}
		else
		{
			style = Font.STYLE_PLAIN;
			color = lightColor;
		}
		font = Font.getFont( face, style, size );
		// Falling back to the default font keeps every later font call from working on null.
		if( font == null )
			font = Font.getDefaultFont();
		hasShadow = fontId == 3 || fontId == 4;
		if( hasShadow )
			shadowColor = blackColor;
	}

	public final int getLineHeight() {
		return this.font.getHeight();
	}

	public final int charWidth( char ch ) {
		return font.charWidth( ch );
	}

	public final int stringWidth( String s ) {
		return font.stringWidth( s );
	}

	public final void setColor( int color )
	{
		this.color = color;
	}

	/**
	 * Returns the measured width so callers can advance x past the text; x and y are first shifted
	 * by the offsets that alignX and alignY compute for the align value, and the text is then
	 * drawn with anchor 0.
	 */
	public final int drawString( Graphics g, String s, int x, int y, int align)
	{
		// no text draws nothing, as with the bitmap fonts (ShopData)
		if( s == null )
			return 0;
		g.setColor( color );
		g.setFont( font );

		int width = stringWidth( s );
		int height = font.getHeight();

		x -= BossData.alignX( align, width);
		y -= BossData.alignY( align, height );
		if( !hasShadow )
		{
			g.setColor( color );
			g.drawString( s, x, y, 0 );
		}
		else
		{
			// outline: the shadow is drawn at every offset of a 3x3 grid, the text in its centre
			g.setColor( shadowColor );
			int i = 0;
			do
			{
				if (i >= 9)
					break;
				// i runs from 0 to 8, with i % 3 as the column and i / 3 as the row; for example,
				// i = 5 draws at (x + 2, y + 1).
				g.drawString(s, x + i % 3, y + i / 3, 0);
				i++;
			}
			while (true);
			g.setColor(color);
			g.drawString(s, x + 1, y + 1, 0);
		}
		return width;
	}

	public final int getDescent() {
		return this.font.getHeight() - this.font.getBaselinePosition();
	}

	public final void recolor( float dr, float dg, float db )
	{
		double[] comp = new double[3];

		BoardData.splitColor( this.color, comp );
		this.color = BoardData.joinColor( comp[0] + dr, comp[1] + dg, comp[2] + db );

		// Without a shadow, shadowColor is left unchanged.
		if( this.hasShadow )
		{
			BoardData.splitColor( this.shadowColor, comp );
			this.shadowColor = BoardData.joinColor( comp[0] + dr, comp[1] + dg, comp[2] + db );
		}
	}

	public static int lightColor;
	public static int darkColor;
	public static int blackColor;
	static { Static.regClass(11); cinitclone(); };
	/**
	 * Sets the shared colours that the constructor picks from; it runs from the static block right
	 * after Static.regClass.
	 */
	public static void cinitclone() {
		lightColor = 0xFAFAFA;
		darkColor = 0xBCFFB5;
		blackColor = 0x000000;
	}

}
