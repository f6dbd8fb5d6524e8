package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;

public final class LinkItem extends ActionItem {
  public static int itemWidth;
  public static int itemHeight;

  public LinkItem(String url, int type, int flags, boolean compact, boolean padded, boolean highlight, ChunkData cd) {
    super(cd, 6);
    this.url2 = url;
    this.newWindow = compact;
    this.reuseWindow = padded;
    this.scaled = highlight;
    setCell(type, flags);
    this.kind = 0;
    GalaxyCanvas.isActive();
    itemWidth = 95;
    itemHeight = 75;
  }

  public LinkItem(String body, int itemIndex, int parentIndex, ChunkData cd) {
    super(cd, 6);
    this.bounds.setSize(itemIndex, parentIndex);
    String[] args = BoardData.split(body);
    this.label2 = ChatItem.parse(args);
    this.kind = 1;
    this.setLayoutMode(0);
    this.visible2 = false;
  }

  public final void layoutChildren(int x, int y, int container) {
    int dx = x;
    if (this.kind == 0) {
      this.bounds.setSize(itemWidth, itemHeight);
      dx += 10;
    }
    this.bounds.setPosition(dx, y + 4);
  }

  public final void gainFocus() {
    this.hovered = true;
  }

  public final void loseFocus() {
    this.hovered = false;
  }

  public final void toggle() {
    if (this.kind == 0) {
      GalaxyCanvas.instance.openBrowser("browser_" + this.url2, this.cellX, this.cellY, this.newWindow, this.reuseWindow, this.scaled);
    } else {
      super.toggle();
    }
  }

  public final String getActiveText() {
    return this.url2;
  }

  public final String getValue() {
    return this.cellX + ":" + this.cellY;
  }

  public final void paint(Graphics g) {
    if (!this.visible) return;
    if (this.kind == 0) {
      if (this.hovered) {
        this.bounds.drawFocus(g, -2, -2, Colors.selectionColor);
      }
      int cx = this.bounds.getX() + this.bounds.getWidth() / 2;
      int y = this.bounds.getBottom() - 5;
      this.bottomIcon.drawUntransformed(g, cx, y, 33);
      int topY = y - this.iconOffset;
      this.topIcon.drawUntransformed(g, cx, topY, 33);
      Image icon = Colors.getImage(Colors.arrowIcon);
      int cy = this.bounds.getY() + this.bounds.getHalfHeight() + 5;
      BoardData.drawImage(g, icon, this.bounds.getX() + 5, cy, 6);
      g.drawImage(icon, this.bounds.getRight() - 5, cy, 10);
      return;
    }
    if (this.label2 == null) return;
    int sx = this.bounds.getX() + 1;
    int sy = this.bounds.getY() + 2;
    int sw = this.bounds.getWidth() - 3;
    int sh = this.bounds.getHeight() - 2;
    this.bounds.applyClip(g);
    int cx2 = this.bounds.getX() + this.bounds.getWidth() / 2;
    int base = this.bounds.getBottom();
    this.label2.paintIcons(g, cx2, base);
    this.label2.paintBubble(g, cx2, base);
    if (this.visible2) {
      if (this.hovered) {
        if (this.state == 2 || this.state == 3) {
          BoardData.drawRect(g, sx, sy, sw, sh - 1, Colors.selectionColor);
        } else if (this.getLabel() != null) {
          this.bounds.drawOutline(g, Colors.selectionColor);
        }
      }
    }
    BoardData.resetClip(g);
  }

  public final void setCell(int xi, int yi) {
    if (!this.scaled) {
      if (xi == 0) xi = 1;
      if (yi == 0) yi = 1;
    }
    // A negative cell picks a random one, zero uses the mapped default.
    int tx = xi;
    int ty = yi;
    if (xi < 0) {
      tx = xi = 1 + BoardData.randomInt(49);
    } else if (xi == 0) {
      tx = ResourceManager.defaultUpperId;
    } else if (xi >= 49) {
      xi = 49;
      tx = 49;
    }
    if (yi < 0) {
      ty = yi = 1 + BoardData.randomInt(51);
    } else if (yi == 0) {
      ty = ResourceManager.defaultLowerId;
    } else if (yi >= 51) {
      yi = 51;
      ty = 51;
    }
    this.cellX = xi;
    this.cellY = yi;
    int ix = xi - 1;
    int iy = yi - 1;
    this.topIcon = ResourceManager.getUpperImage(tx);
    this.bottomIcon = ResourceManager.getLowerImage(ty);
    if (yi == 0) {
      this.iconSpacing = this.bottomIcon.getHeight();
    } else if (iy >= 0) {
      this.iconSpacing = ChatItem.rowOffsets[iy];
    }
    if (xi == 0) {
      this.iconOffset = this.iconSpacing;
    } else if (ix >= 0) {
      this.iconOffset = ChatItem.indentOffsets[ix] + this.iconSpacing;
    }
  }

  public final boolean hasChanges() {
    if (this.label2 != null) this.label2.updateBase();
    return false;
  }

  public final int getPreferredWidth() {
    return this.bounds.getWidth();
  }

  public final int getInteractionType() {
    int t = (this.kind == 0) ? 13 : 14;
    boolean hasInfo = true;
    if (!this.hasHint() && !ActionItem.hasPages(this)) {
      t = (this.getLabel() != null) ? 12 : t;
      hasInfo = false;
    }
    if (hasInfo) t = 14;
    return t;
  }

  public final void refreshVisible() {
    if (this.getLabel() != null || this.hasHint() || hasPages(this)) {
      this.visible2 = true;
    }
  }

  public final boolean isVisible() {
    return this.visible2;
  }

  public final void showLabelList() {
    if (this.kind != 1) return;
    Vector items = new Vector();
    this.label2.collectItems(items);
    ResourceManager.releaseImages(items);
  }

  public final int getMode() {
    return this.kind;
  }

  public static void initStatics() {
    itemWidth = 75;
    itemHeight = 75;
  }

  private String url2;
  private int cellX;
  private int cellY;
  private int kind;
  private boolean newWindow;
  private boolean reuseWindow;
  private boolean scaled;
  private boolean hovered;
  private Tile topIcon;
  private Tile bottomIcon;
  private int iconOffset;
  private int iconSpacing;
  private ChatItem label2;
  private boolean visible2 = true;

  static {
    Static.regClass(43);
    initStatics();
  }
}
