/*
 * Lays out, paints and hit-tests a bottom bar with an optional left and right soft-key label. The
 * constructor loads the shared background, sets the bar height, places the bar with layout and
 * adds it to the static instances vector. Labels come either from setButtonType, which maps a type
 * code through getButtonLabels, or from setTexts; both end in rebuild, which recomputes the label
 * strings, hit rectangles, text positions and the width left between the buttons. paint chooses
 * between one full-width fill and separate button areas based on the bordered, filled and hint
 * state, and hitTest maps a point to 0 for left, 1 for right or -1.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;

public final class CoinData
{
	public static Image background;
	private int top;
	private int width;
	private int height;
	private int collapsedHeight;
	private int expandedHeight;
	private boolean visible;
	private HitTest	leftBounds;
	private HitTest	rightBounds;
	private String leftLabel;
	private String rightLabel;
	private String leftText;
	private String rightText;
	private int leftTextX;
	private int rightTextX;
	private String hint;
	private int buttonWidth;
	private int textMaxWidth;
	private boolean filled;
	private boolean bordered;
	private boolean showTopLine = true;
	private int selectedIndex;

	public CoinData( final int width, final int y, final boolean expanded )
	{
		loadImage();
		
		this.height = background.getHeight();
		this.expandedHeight = this.collapsedHeight = this.height;
		this.collapsedHeight = Colors.getSprite( Colors.idxEdge ).getHeight();
		if( expanded )
		{
			this.height = this.expandedHeight;
		}
		else
		{
			this.height = this.collapsedHeight;
		}
		this.selectedIndex = 0;
		// layout has to come after the height is set, because it derives top from height.
		layout( width, y );
		this.visible = true;
		// rebuild inside layout only creates bounds for labels that exist, and none exist yet, so
		// these empty HitTests keep both fields non-null until a label is set.
		this.leftBounds = new HitTest();
		this.rightBounds = new HitTest();
		instances.addElement(this);
	}

	public final int getTop() {
		return this.top;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getExpandedHeight() {
		return this.expandedHeight;
	}

	public final int getCollapsedHeight() {
		return this.collapsedHeight;
	}

	/**
	 * An unknown type, or type 0, yields two null labels, so rebuild drops both buttons and
	 * hitTest then reports nothing.
	 */
	public final void setButtonType( final int type )
	{
		this.leftText = null;
		this.rightText = null;
		final String[] labels = getButtonLabels( type );
		this.leftText = labels[ 0 ];
		this.rightText = labels[ 1 ];
		rebuild();
	}

	/**
	 * Returns the left and right soft key labels for a button type; either may be null.
	 */
	public static String[] getButtonLabels(final int buttonType)
	{
		String leftLabel = null;
		String rightLabel = null;
		// Types 11, 17 and 18 set only a right label, and types 12 to 15 only a left one; every
		// other listed type sets both, and only types 1 and 7 use literal text instead of a
		// MapData lookup.
		switch( buttonType )
		{
			case 1:
			{
				leftLabel = "OK";
				break;
			}
			case 2:
			{
				rightLabel = MapData.getText( MapData.txtRightCommon );
				leftLabel = "OK";
				break;
			}
			case 0:
			default:
			{
				break;
			}
			case 4:
			{
				leftLabel = MapData.getText( MapData.txtLeftType4 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 3:
			{
				leftLabel = MapData.getText( MapData.txtLeftType3 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 5:
			{
				leftLabel = MapData.getText( MapData.txtLeftType5 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 6:
			{
				leftLabel = MapData.getText( MapData.txtLeftType6 );
				rightLabel = MapData.getText( MapData.txtRightType6 );
				break;
			}
			case 7:
			{
				leftLabel = "\u041e\u041a";
				rightLabel = MapData.getText( MapData.txtRightType6 );
				break;
			}
			case 8:
			{
				leftLabel = MapData.getText( MapData.txtLeftType8 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 9:
			{
				leftLabel = MapData.getText( MapData.txtLeftType9 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 11:
			{
				rightLabel = MapData.getText( MapData.txtRightType11 );
				break;
			}
			case 12:
			{
				leftLabel = MapData.getText( MapData.txtLeftType12 );
				break;
			}
			case 13:
			{
				leftLabel = MapData.getText( MapData.txtLeftType4 );
				break;
			}
			case 14:
			{
				leftLabel = MapData.getText( MapData.txtLeftType14 );
				break;
			}
			case 15:
			{
				leftLabel = MapData.getText( MapData.txtLeftType15 );
				break;
			}
			case 16:
			{
				leftLabel = MapData.getText( MapData.txtLeftType16 );
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 17:
			{
				rightLabel = MapData.getText( MapData.txtRightCommon );
				break;
			}
			case 18:
			{
				rightLabel = MapData.getText( MapData.txtRightType18 );
				break;
			}
			case 19:
			{
				leftLabel = MapData.getText( MapData.txtLeftType19 );
				rightLabel = MapData.getText( MapData.txtRightType19 );
				break;
			}
		}
		return new String[]{ leftLabel, rightLabel };
	}

	private void rebuild()
	{
		this.leftLabel = null;
		this.rightLabel = null;
		if( this.leftText != null )
		{
			// Each button's width is its label width in ChatData font 3 plus 5 pixels, and the
			// left button always starts at x = 0.
			this.leftLabel = new StringBuffer().append( "* " ).append( this.leftText ).toString();
			final int w = ChatData.stringWidth( this.leftLabel, 3 ) + 5;
			this.leftBounds = new HitTest( 0, this.top, w, this.height );
			this.leftTextX = this.leftBounds.getX() + 2;
		}
		if( this.rightText != null )
		{
			// The "# " prefix is left out when GalaxyCanvas says key hints are hidden.
			if( !GalaxyCanvas.hideKeyHints() )
				this.rightLabel = new StringBuffer().append( "# " ).append( this.rightText ).toString();
			else
				this.rightLabel = this.rightText;
			final int rightWidth = ChatData.stringWidth( this.rightLabel, 3 ) + 5;
			// The right button is anchored to the bar's right edge; for example, with width 240
			// and a 40-pixel label, rightWidth is 45 and the bounds start at x = 195.
			this.rightBounds = new HitTest( 0 + this.width - rightWidth, this.top, rightWidth, this.height );
			this.rightTextX = this.rightBounds.getX();
		}
		// buttonWidth is the wider of the buttons present, or 0 with none; textMaxWidth reserves
		// that width on both sides plus 20, so 240 - 2 * 45 - 20 = 130.
		this.buttonWidth = Math.max( ( this.leftText != null ) ? this.leftBounds.getWidth() : 0, ( this.rightText != null ) ? this.rightBounds.getWidth() : 0 );
		this.textMaxWidth = this.width - 2 * this.buttonWidth - 20;
	}

	public final void layout( final int width, final int bottom )
	{
		// bottom is the bar's bottom edge; for example, bottom 320 with height 20 gives top 300.
		// rebuild must run afterwards because the hit rectangles use top.
		this.top = bottom - this.height;
		this.width = width;
		rebuild();
	}

	public final void show()
	{
		this.visible = true;
	}

	public final void showButtons( final int buttonType )
	{
		this.visible = true;
		setButtonType( buttonType );
	}

	public final void setTexts( final String leftText, final String rightText )
	{
		this.visible = true;
		this.leftText = BossData.normalize( leftText );
		this.rightText = BossData.normalize( rightText );
		rebuild();
	}

	public final void hide()
	{
		this.visible = false;
	}

	/**
	 * This is three pixels above the bottom edge, so for top 300 and height 20 it returns 317.
	 */
	public final int textY()
	{
		int y = this.top + this.height - 1;
		y -= 2;
		return y;
	}

	/**
	 * A bordered bar with no labels draws only its edges and fill, then returns. A filled bar, or
	 * one with both labels and no hint, gets one fill under everything. Otherwise each label gets
	 * its own fill strip, a separator and an inner tile across the middle.
	 */
	public final void paint( final Graphics g )
	{
		if( !this.visible )
		{
			return;
		}
		final int textY = textY();
		if( this.bordered )
		{
			HitTest.fillRect(g, 0, this.top, this.width, this.height, Colors.colorHighlight);
			if( this.showTopLine )
			{
				g.setColor( 6710886 );
				g.drawLine( 0, this.top, 0 + this.width, this.top );
			}
		}
		if( this.bordered && this.leftText == null && this.rightText == null )
		{
			Colors.getSprite( Colors.idxEdge ).drawUntransformed( g, 0, this.top, 0 );
			final int edgeWidth = Colors.getSprite( Colors.idxEdge ).getWidth();
			final int fillLeft = 0 + edgeWidth;
			final int fillRight = 0 + this.width - edgeWidth;
			BoardData.drawTiled(g, Colors.getImage(Colors.idxFill), fillLeft, this.top, this.width - 2 * edgeWidth, 0, 0);
			BoardData.drawMirrored(g, Colors.getImage( Colors.idxEdge ), fillRight, this.top, 0);
			return;
		}
		boolean hasFilled = false;
		if( this.filled || ( this.hint == null && this.leftText != null && this.rightText != null ) )
		{
			int fillX = 0;
			int fillWidth = this.width;
			if( this.bordered )
			{
				Colors.getSprite( Colors.idxEdge ).drawUntransformed( g, 0, this.top, 0 );
				final int edgeWidth = Colors.getSprite( Colors.idxEdge ).getWidth();
				BoardData.drawMirrored(g, Colors.getImage( Colors.idxEdge ), 0 + this.width - edgeWidth, this.top, 0);
				fillX += Colors.getSprite( Colors.idxEdge ).getWidth();
				fillWidth = this.width - 2 * fillX;
			}
			BoardData.drawTiled(g, Colors.getImage(Colors.idxFill), fillX, this.top, fillWidth, 0, 0);
			hasFilled = true;
		}
		if( this.leftText != null )
		{
			if( !hasFilled )
			{
				// The left strip spans buttonWidth, minus the edge width when bordered. For
				// example, with buttonWidth 50, edge 4 and separator 2, the fill covers 4 to 50,
				// the separator sits at 50 and the middle starts at 52.
				int leftFillWidth = this.buttonWidth;
				int leftX = 0;
				int leftEdgeWidth = 0;
				if( this.bordered )
				{
					Colors.getSprite( Colors.idxEdge ).drawUntransformed( g, 0, this.top, 0 );
					leftX = leftEdgeWidth = Colors.getSprite( Colors.idxEdge ).getWidth();
					leftX += 0;
					leftFillWidth -= leftEdgeWidth;
				}
				BoardData.drawTiled(g, Colors.getImage(Colors.idxFill), leftX, this.top, leftFillWidth, 0, 0);
				leftX += leftFillWidth;
				Colors.getSprite( Colors.idxSeparator ).drawUntransformed( g, leftX, this.top, 0 );
				final int separatorWidth = Colors.getSprite( Colors.idxSeparator ).getWidth();
				leftX += separatorWidth;
				int availableWidth = this.width - leftX;
				// The middle stops before the right button and its separator when there is one;
				// otherwise, when bordered, an icon is drawn at the far right and the middle stops
				// before that edge width.
				if( this.rightText != null )
				{
					availableWidth -= this.rightBounds.getWidth() + separatorWidth;
				}
				else if( this.bordered )
				{
					final int iconWidth = Colors.getImage( Colors.idxIcon ).getWidth();
					BoardData.drawMirrored(g, Colors.getImage(Colors.idxIcon), 0 + this.width - iconWidth, this.top, 0);
					availableWidth -= leftEdgeWidth;
				}
				BoardData.drawTiled(g, Colors.getImage(Colors.idxInner), leftX, this.top, availableWidth, 0, 0);
			}
			// Labels are drawn after the backgrounds so they sit on top.
			ChatData.drawString(g, this.leftLabel, this.leftTextX, textY, 8, 3);
		}
		if( this.rightText != null )
		{
			if( !hasFilled )
			{
				// The right strip mirrors the left one, ending at the bar's right edge, or just
				// inside the edge image when bordered.
				int rightFillWidth = this.buttonWidth;
				int rightFillEnd = 0 + this.width;
				int mirrorEdge = 0;
				if( this.bordered )
				{
					mirrorEdge = Colors.getSprite( Colors.idxEdge ).getWidth();
					rightFillEnd -= mirrorEdge;
					rightFillWidth -= mirrorEdge;
					BoardData.drawMirrored(g, Colors.getImage(Colors.idxEdge), rightFillEnd, this.top, 0);
				}
				int rightX = rightFillEnd - rightFillWidth;
				BoardData.drawTiled(g, Colors.getImage(Colors.idxFill), rightX, this.top, rightFillWidth, 0, 0);
				final int separatorWidth = Colors.getSprite( Colors.idxSeparator ).getWidth();
				rightX -= separatorWidth;
				BoardData.drawMirrored(g, Colors.getImage(Colors.idxSeparator), rightX, this.top, 0);
				// The middle is only tiled here when there is no left label, since the left branch
				// has already covered it.
				if( this.leftText == null )
				{
					int availableWidth = rightX;
					int startX = 0;
					if( this.bordered )
					{
						Colors.getSprite( Colors.idxIcon ).drawUntransformed( g, 0, this.top, 0 );
						availableWidth -= mirrorEdge;
						startX = mirrorEdge;
					}
					BoardData.drawTiled(g, Colors.getImage(Colors.idxInner), startX, this.top, availableWidth, 0, 0);
				}
			}
			ChatData.drawString(g, this.rightLabel, this.rightTextX, textY, 8, 3);
		}
	}

	public final int hitTest( final int x, final int y )
	{
		if( !this.visible )
		{
			return -1;
		}
		// The left button is tested first, so a point inside both rectangles returns 0.
		if( this.leftText != null && this.leftBounds.contains( x, y ) )
		{
			return 0;
		}
		if( this.rightText != null && this.rightBounds.contains( x, y ) )
		{
			return 1;
		}
		return -1;
	}

	/**
	 * Reassigns the shared static image; every constructor calls this before reading its height.
	 */
	public static void loadImage() {
		background = Colors.getImage(Colors.idxPanelA);
	}


	public final void onShown()
	{
	}

	public final void onKeyPressed( final int keyCode )
	{
	}

	/**
	 * The hint only matters to paint, where a non-null hint stops a bar with both labels from
	 * using the single full-width fill.
	 */
	public final void setHint( final String hint )
	{
		this.hint = hint;
	}

	public final void onPointerMoved( final int y )
	{
	}

	public final int getTextMaxWidth()
	{
		return this.textMaxWidth;
	}

	/**
	 * Takes effect at the next paint; no rebuild is needed because the hit rectangles do not
	 * depend on the border.
	 */
	public final void setBordered( final boolean bordered )
	{
		this.bordered = bordered;
	}

	public final void setShowTopLine( final boolean showTopLine )
	{
		this.showTopLine = showTopLine;
	}

	public final void setFilled( final boolean filled )
	{
		this.filled = filled;
	}

	public static Vector instances;
	static { Static.regClass(12); cinitclone(); };
	/**
	 * Runs from the static block after registration and creates the shared vector that each
	 * constructor appends to.
	 */
	public static void cinitclone() {
		instances = new Vector<>();
	}

}
