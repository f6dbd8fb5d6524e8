/*
 * Holds one drawable image together with its resource name, a fallback name, an integer type code
 * and flags for persistence, temporariness and HTTP-first loading. setImage and the image-only
 * constructor set type 4, isFailed tests type 5, isFromJar tests type 1, and isNotLoading is false
 * only for type 3. Width and height come from the image, or from the fixed size fields when there
 * is no image, and draw hands transformed drawing to BoardData.
 */
package app;

import app.galaxy.BoardData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile {
    
    private Image image;
    
    private String name;
    
    private String fallbackName;
    
    private long time;
    
    private int type;
    
    private int fixedWidth;
    
    private int fixedHeight;
    
    /**
     * Both persistent and httpFirst start true for a new tile.
     */
    private boolean persistent = true;
    
    private boolean temporary;
    
    private boolean httpFirst = true;
    
    /**
     * The type is assigned after the ResourceManager.applyPlaceholder call, so it ends as 4
     * whatever that call set.
     */
    public Tile(final String name) {
        this.name = name;
        ResourceManager.applyPlaceholder(this, 1);
        this.type = 4;
    }
    
    public Tile(final String name, final int type) {
        this.name = name;
        this.type = type;
    }
    
    public Tile(final String name, final Image image, final int type) {
        this.name = name;
        this.type = type;
        this.image = image;
    }
    
    public Tile(final Image image) {
        this.image = image;
        this.type = 4;
    }
    
    public final boolean isFailed() {
        return type == 5;
    }
    
    public final boolean isFromJar() {
        return type == 1;
    }
    
    /**
     * Copies every field; the image object itself is shared rather than duplicated.
     */
    public final void copyFrom(final Tile tile) {
        this.image = tile.image;
        this.name = tile.name;
        this.fallbackName = tile.fallbackName;
        this.time = tile.time;
        this.type = tile.type;
        this.fixedWidth = tile.fixedWidth;
        this.fixedHeight = tile.fixedHeight;
        this.persistent = tile.persistent;
        this.temporary = tile.temporary;
        this.httpFirst = tile.httpFirst;
    }
    
    public final void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }
    
    public final boolean isPersistent() {
        return this.persistent;
    }
    
    public final void markTemporary(final boolean b) {
        this.temporary = true;
    }
    
    public final boolean isTemporary() {
        return this.temporary;
    }
    
    public final void setHttpFirst(final boolean httpFirst) {
        this.httpFirst = httpFirst;
    }
    
    public final boolean isHttpFirst() {
        return this.httpFirst;
    }
    
    /**
     * Assigning an image also sets type 4, replacing any loading or failed code.
     */
    public final void setImage(final Image image) {
        this.image = image;
        this.type = 4;
    }
    
    public final Image getImage() {
        return this.image;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setFallbackName(final String fallbackName) {
        this.fallbackName = fallbackName;
    }
    
    public final String getFallbackName() {
        return this.fallbackName;
    }
    
    public final void setType(final int type) {
        this.type = type;
    }
    
    public final int getType() {
        return this.type;
    }
    
    /**
     * Without an image the fixed size is returned, which stays 0 unless copyFrom brought in
     * another value.
     */
    public final int getWidth() {
        if (this.image == null) {
            return this.fixedWidth;
        }
        return this.image.getWidth();
    }
    
    public final int getHeight() {
        if (this.image == null) {
            return this.fixedHeight;
        }
        return this.image.getHeight();
    }
    
    /**
     * Draws nothing when there is no image; transform 0 uses plain drawImage, and other values go
     * to BoardData.drawTransformed.
     */
    public final void draw(final Graphics graphics, final int x, final int y,
            final int anchor, final int transform) {
        if (this.image == null) {
            return;
        }
        if (transform == 0) {
            graphics.drawImage(this.image, x, y, anchor);
            return;
        }
        BoardData.drawTransformed(graphics, this.image, x, y, transform, anchor);
    }
    
    public final void drawUntransformed(final Graphics graphics, final int x,
            final int y, final int anchor) {
        this.draw(graphics, x, y, anchor, 0);
    }
    
    /**
     * Leaves this tile unchanged and returns the tile that ResourceManager.loadImageItem gives for
     * the name, or null when there is no name.
     */
    public final Tile resolveName() {
        if (this.name == null) {
            return null;
        }
        return ResourceManager.loadImageItem(this.name);
    }
    
    public final boolean isNotLoading() {
        return type != 3;
    }

}
