package app;

import javax.microedition.lcdui.Graphics;

/**
 * An invisible spacer or color-filled divider for layout.
 */
public final class Spacer extends Widget {
  public static int lineHeight;
  public static int spaceWidth;
  public static int defaultColor;
  public static int fontSize;
  public static Spacer sharedSpacer;
  private boolean fixed;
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
    this.bounds.setSize(0, 2 * lineHeight / 3);
    this.fixed = true;
  }

  public Spacer(ChunkData cd, int type, int margin, boolean flag) {
    super(cd);
    initMetrics();
    if (!flag) {
      this.bounds.setSize(type, margin);
    } else {
      this.bounds.setSize(type * spaceWidth, margin * lineHeight / 100);
    }
    if (margin > 0) {
      this.fixed = true;
    }
  }

  public Spacer(ChunkData cd, int type, int margin, int param) {
    super(cd);
    this.bounds.setSize(type, margin);
    if (param == -1) {
      param = defaultColor;
    }
    this.backgroundColor = param;
    this.colored = true;
  }

  private static void initMetrics() {
    if (fontSize < 0) {
      fontSize = 2;
    }
    if (lineHeight == 0) {
      lineHeight = ChatData.getFontHeight(fontSize);
    }
    if (spaceWidth == 0) {
      spaceWidth = ChatData.charWidth(' ', fontSize);
    }
  }

  public static boolean isFixed(Widget widget) {
    if (widget instanceof Spacer) {
      Spacer other = (Spacer) widget;
      if (other.fixed) return true;
    }
    return false;
  }

  public final int getContentHeight() {
    return this.bounds.getHeight();
  }

  public final void layoutChildren(int x, int y, int maxWidth) {
    this.bounds.setPosition(x, y);
    if (!this.colored) return;
    int w = Math.min(this.bounds.getWidth(), maxWidth);
    this.bounds.setWidth(w);
  }

  public final void paint(Graphics g) {
    if (!this.visible) return;
    if (!this.colored) return;
    this.bounds.fill(g, this.backgroundColor);
  }

  public static void setMaxLength(int fontId) {
    if (Spacer.fontSize != fontId) {
      Spacer.fontSize = fontId;
      lineHeight = 0;
      spaceWidth = 0;
      initMetrics();
      Spacer.sharedSpacer = null;
    }
  }

  public static void initStatics() {
    defaultColor = 13290186;
    fontSize = -1;
  }

  static {
    Static.regClass(45);
    initStatics();
  }
}
