/*
 * Draws a bubble whose width grows and shrinks around the center of a box ChatItem.flashSteps plus
 * 4 pixels wide. animate moves currentWidth by ChatItem.flashStep each frame and always returns
 * true; paint centers a ChatItem.drawBubble span of that width in the stored color channels.
 */
package app;

import javax.microedition.lcdui.Graphics;
import app.galaxy.BoardData;

public final class PulseBar extends Widget {
  public PulseBar(String colorSpec, int height, String mode, ChunkData cd) {
    super(cd);
    int width = ChatItem.flashSteps + 4;
    this.bounds.setSize(width, height);
    String[] parts = BoardData.split(colorSpec, ':');
    // The channels are parsed only when the spec has at least three colon-separated parts;
    // otherwise they stay 0.
    if (parts != null && parts.length >= 3) {
      this.colorR = BoardData.parseHex(parts[0]);
      this.colorG = BoardData.parseHex(parts[1]);
      this.colorB = BoardData.parseHex(parts[2]);
    }
    this.segmentSize = height / 4;
    // Any non-null mode replaces all three channels with mixColor(0, ffffff).
    if (mode != null) {
      int color = BoardData.parseHex("ffffff");
      this.colorR = BoardData.mixColor(0, color);
      this.colorG = BoardData.mixColor(0, color);
      this.colorB = BoardData.mixColor(0, color);
    }
  }

  public final void layoutChildren(int x, int y, int maxW) {
    this.bounds.setPosition(x, y);
  }

  public final void paint(Graphics g) {
    if (!this.visible) return;
    int width = this.bounds.getWidth();
    int x = this.bounds.getX() + (width - this.currentWidth) / 2;
    ChatItem.drawBubble(g, x, x + this.currentWidth, this.bounds.getY(), this.bounds.getBottom(), this.segmentSize, this.colorR, this.colorG, this.colorB);
  }

  public final boolean animate() {
    if (this.growing == 0) {
      this.currentWidth += ChatItem.flashStep;
      // Example with flashSteps 20 and step 6: widths 6, 12, 18, 24, then the bar turns and
      // shrinks to 18, 12, 6, 0 before growing again.
      if (this.currentWidth > ChatItem.flashSteps) {
        this.growing = 1;
      }
    } else {
      this.currentWidth -= ChatItem.flashStep;
      if (this.currentWidth <= 0) {
        this.growing = 0;
        this.currentWidth = 0;
      }
    }
    return true;
  }

  private int colorR;
  private int colorG;
  private int colorB;
  private int segmentSize;
  private int currentWidth;
  private int growing;
}
