/*
 * Shows one of two kinds of item. Kind 0 draws a lower and an upper icon chosen by cell numbers,
 * with arrows on both sides, and activation opens a "browser_" look picker for its name and cells.
 * Kind 1 wraps an avatar parsed from a body string, paints it clipped to its box, and leaves
 * activation to ActionItem. setCell clamps the cell numbers, loads both tiles from ResourceManager
 * and derives iconOffset, which paint uses to stack the top tile over the bottom one. getValue
 * reports the current cells as "upper:lower".
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;

public final class LinkItem extends ActionItem {
  public static int itemWidth;
  public static int itemHeight;

  /**
   * zeroAllowed is stored before setCell runs, because setCell reads it to decide whether a zero
   * cell is raised to 1.
   */
  public LinkItem(String name, int upper, int lower, boolean upperShown, boolean lowerShown, boolean zeroAllowed, ChunkData cd) {
    super(cd, 6);
    this.name = name;
    this.upperShown = upperShown;
    this.lowerShown = lowerShown;
    this.zeroAllowed = zeroAllowed;
    setCell(upper, lower);
    this.kind = 0;
    GalaxyCanvas.isActive();
    // Building any icon-pair item overwrites the shared static size, so from then on kind 0 items
    // lay out at 95 by 75 instead of the 75 by 75 set by initStatics.
    itemWidth = 95;
    itemHeight = 75;
  }

  /**
   * The size is fixed here because layoutChildren only positions kind 1 items. The item starts
   * unfocusable until updateFocusable finds a label, hint or pages.
   */
  public LinkItem(String body, int width, int height, ChunkData cd) {
    super(cd, 6);
    this.bounds.setSize(width, height);
    String[] args = BoardData.split(body);
    this.avatar = ChatItem.parse(args);
    this.kind = 1;
    this.setVerticalAlign(0);
    this.focusable = false;
  }

  public final void layoutChildren(int x, int y, int width) {
    int dx = x;
    if (this.kind == 0) {
      this.bounds.setSize(itemWidth, itemHeight);
      // Kind 0 items are indented 10 pixels; both kinds sit 4 pixels below the given y.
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

  public final void activate() {
    if (this.kind == 0) {
      GalaxyCanvas.instance.openLooks("browser_" + this.name, this.upper, this.lower, this.upperShown, this.lowerShown, this.zeroAllowed);
    } else {
      super.activate();
    }
  }

  public final String getFieldName() {
    return this.name;
  }

  public final String getValue() {
    return this.upper + ":" + this.lower;
  }

  public final void paint(Graphics g) {
    if (!this.visible) return;
    if (this.kind == 0) {
      if (this.hovered) {
        this.bounds.drawFocus(g, -2, -2, Colors.selectionColor);
      }
      // The bottom tile is centered with its base 5 pixels above the box bottom, and the top
      // tile's base is raised by iconOffset from there.
      int cx = this.bounds.getX() + this.bounds.getWidth() / 2;
      int y = this.bounds.getBottom() - 5;
      this.bottomIcon.drawUntransformed(g, cx, y, Graphics.HCENTER | Graphics.BOTTOM);
      int topY = y - this.iconOffset;
      this.topIcon.drawUntransformed(g, cx, topY, Graphics.HCENTER | Graphics.BOTTOM);
      Image icon = Colors.getImage(Colors.arrowIcon);
      int cy = this.bounds.getY() + this.bounds.getHalfHeight() + 5;
      // The left arrow is drawn mirrored and the right one as loaded, each 5 pixels in from its
      // edge and 5 below the vertical middle.
      BoardData.drawMirrored(g, icon, this.bounds.getX() + 5, cy, Graphics.VCENTER | Graphics.LEFT);
      g.drawImage(icon, this.bounds.getRight() - 5, cy, Graphics.VCENTER | Graphics.RIGHT);
      return;
    }
    if (this.avatar == null) return;
    // These give a highlight rectangle inset 1 pixel left and 2 pixels top, used only for action
    // kinds 2 and 3.
    int sx = this.bounds.getX() + 1;
    int sy = this.bounds.getY() + 2;
    int sw = this.bounds.getWidth() - 3;
    int sh = this.bounds.getHeight() - 2;
    // Clipping to the box keeps the avatar inside it; resetClip at the end undoes this.
    this.bounds.applyClip(g);
    int cx2 = this.bounds.getX() + this.bounds.getWidth() / 2;
    int base = this.bounds.getBottom();
    this.avatar.paintIcons(g, cx2, base);
    this.avatar.paintAvatar(g, cx2, base);
    if (this.focusable) {
      if (this.hovered) {
        if (this.actionKind == 2 || this.actionKind == 3) {
          BoardData.drawRect(g, sx, sy, sw, sh - 1, Colors.selectionColor);
        } else if (this.getLabel() != null) {
          this.bounds.drawOutline(g, Colors.selectionColor);
        }
      }
    }
    BoardData.resetClip(g);
  }

  /**
   * Example with zeroAllowed false, upper 60 and lower 0: lower is first raised to 1, then upper
   * is clamped to 49, so iconSpacing is lowerOffsets[0] and iconOffset is upperOffsets[48] plus
   * that spacing.
   */
  public final void setCell(int upper, int lower) {
    if (!this.zeroAllowed) {
      if (upper == 0) upper = 1;
      if (lower == 0) lower = 1;
    }
    // A negative cell picks a random one, zero uses the mapped default.
    int upperId = upper;
    int lowerId = lower;
    if (upper < 0) {
      // The random pick is written back into upper, so getValue reports the cell actually shown.
      upperId = upper = 1 + BoardData.randomInt(49);
    } else if (upper == 0) {
      // A zero cell keeps the stored value 0 but loads the image id that ResourceManager maps as
      // default.
      upperId = ResourceManager.defaultUpperId;
    } else if (upper >= 49) {
      upper = 49;
      upperId = 49;
    }
    if (lower < 0) {
      lowerId = lower = 1 + BoardData.randomInt(51);
    } else if (lower == 0) {
      lowerId = ResourceManager.defaultLowerId;
    } else if (lower >= 51) {
      lower = 51;
      lowerId = 51;
    }
    this.upper = upper;
    this.lower = lower;
    int upperIndex = upper - 1;
    int lowerIndex = lower - 1;
    this.topIcon = ResourceManager.getUpperImage(upperId);
    this.bottomIcon = ResourceManager.getLowerImage(lowerId);
    // A zero lower cell has no offset table entry, so the bottom tile's own height serves as
    // spacing; a zero upper cell then lifts the top tile by that spacing alone.
    if (lower == 0) {
      this.iconSpacing = this.bottomIcon.getHeight();
    } else if (lowerIndex >= 0) {
      this.iconSpacing = ChatItem.lowerOffsets[lowerIndex];
    }
    if (upper == 0) {
      this.iconOffset = this.iconSpacing;
    } else if (upperIndex >= 0) {
      this.iconOffset = ChatItem.upperOffsets[upperIndex] + this.iconSpacing;
    }
  }

  public final boolean animate() {
    if (this.avatar != null) this.avatar.updateBase();
    return false;
  }

  public final int getPreferredWidth() {
    return this.bounds.getWidth();
  }

  public final int getInteractionType() {
    // Kind 0 starts at 13 and kind 1 at 14. Any hint or pages force 14; with neither, a label
    // gives 12 and otherwise the kind value stays.
    int t = (this.kind == 0) ? 13 : 14;
    boolean hasInfo = true;
    if (!this.hasHint() && !ActionItem.hasPages(this)) {
      t = (this.getLabel() != null) ? 12 : t;
      hasInfo = false;
    }
    if (hasInfo) t = 14;
    return t;
  }

  public final void updateFocusable() {
    // This only ever turns focus on, so a kind 0 item, focusable from the start, stays focusable.
    if (this.getLabel() != null || this.hasHint() || hasPages(this)) {
      this.focusable = true;
    }
  }

  public final boolean isFocusable() {
    return this.focusable;
  }

  public final void releaseAvatarImages() {
    // Only kind 1 items hold an avatar, whose images are collected and handed to ResourceManager
    // to release.
    if (this.kind != 1) return;
    Vector items = new Vector();
    this.avatar.collectItems(items);
    ResourceManager.releaseImages(items);
  }

  public final int getKind() {
    return this.kind;
  }

  public static void initStatics() {
    itemWidth = 75;
    itemHeight = 75;
  }

  private String name;
  private int upper;
  private int lower;
  private int kind;
  private boolean upperShown;
  private boolean lowerShown;
  private boolean zeroAllowed;
  private boolean hovered;
  private Tile topIcon;
  private Tile bottomIcon;
  private int iconOffset;
  private int iconSpacing;
  private ChatItem avatar;
  private boolean focusable = true;

  static {
    // Registers the class under id 43, then sets the 75 by 75 default item size.
    Static.regClass(43);
    initStatics();
  }
}
