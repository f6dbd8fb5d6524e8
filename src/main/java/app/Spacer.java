/*
 * Provides three kinds of layout filler: a shared default spacer, a blank box of explicit or
 * font-relative size, and a color-filled bar. Blank spacers with a height count as line breaks,
 * which isLineBreak reports. lineHeight and spaceWidth are static metrics measured lazily by
 * initMetrics for fontId; setFont clears them and drops sharedSpacer, so the next getInstance
 * builds one with the new metrics.
 */
package app;

import javax.microedition.lcdui.Graphics;

/**
 * An invisible spacer or color-filled divider for layout.
 */
public final class Spacer extends Widget {
  public static int lineHeight;
  public static int spaceWidth;
  public static int defaultColor;
  public static int fontId;
  public static Spacer sharedSpacer;
  private boolean lineBreak;
  private boolean colored;

  /**
   * Returns the shared default spacer, creating it on first use.
   */
  public static Spacer getInstance(ChunkData cd) {
    if (sharedSpacer == null) {
      sharedSpacer = new Spacer(cd);
    }
    return sharedSpacer;
  }

  private Spacer(ChunkData cd) {
    super(cd);
    initMetrics();
    // The default spacer has no width and is two thirds of a line tall, for example 10 pixels for
    // a 15 pixel line.
    this.bounds.setSize(0, 2 * lineHeight / 3);
    this.lineBreak = true;
  }

  public Spacer(ChunkData cd, int width, int height, boolean relative) {
    super(cd);
    initMetrics();
    if (!relative) {
      this.bounds.setSize(width, height);
    } else {
      // Relative sizes count width in space characters and height in percent of a line: width 3
      // and height 50 with a 16 pixel line and 4 pixel space give 12 by 8.
      this.bounds.setSize(width * spaceWidth, height * lineHeight / 100);
    }
    if (height > 0) {
      this.lineBreak = true;
    }
  }

  public Spacer(ChunkData cd, int width, int height, int color) {
    super(cd);
    this.bounds.setSize(width, height);
    // A color of -1 picks defaultColor; colored bars never count as line breaks.
    if (color == -1) {
      color = defaultColor;
    }
    this.backgroundColor = color;
    this.colored = true;
  }

  private static void initMetrics() {
    // A fontId below zero, as set by initStatics, means none was chosen, so font 2 is used; a zero
    // metric means it has not been measured yet.
    if (fontId < 0) {
      fontId = 2;
    }
    if (lineHeight == 0) {
      lineHeight = ChatData.getFontHeight(fontId);
    }
    if (spaceWidth == 0) {
      spaceWidth = ChatData.charWidth(' ', fontId);
    }
  }

  public static boolean isLineBreak(Widget widget) {
    if (widget instanceof Spacer) {
      Spacer spacer = (Spacer) widget;
      if (spacer.lineBreak) return true;
    }
    return false;
  }

  public final int getContentHeight() {
    return this.bounds.getHeight();
  }

  public final void layoutChildren(int x, int y, int maxWidth) {
    this.bounds.setPosition(x, y);
    if (!this.colored) return;
    // Colored bars shrink to the available width, while blank spacers keep theirs.
    int w = Math.min(this.bounds.getWidth(), maxWidth);
    this.bounds.setWidth(w);
  }

  public final void paint(Graphics g) {
    if (!this.visible) return;
    if (!this.colored) return;
    this.bounds.fill(g, this.backgroundColor);
  }

  public static void setFont(int fontId) {
    if (Spacer.fontId != fontId) {
      Spacer.fontId = fontId;
      lineHeight = 0;
      spaceWidth = 0;
      initMetrics();
      Spacer.sharedSpacer = null;
    }
  }

  public static void initStatics() {
    defaultColor = 13290186;
    fontId = -1;
  }

  static {
    Static.regClass(45);
    initStatics();
  }
}
