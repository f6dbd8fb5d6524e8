/*
 * ActionItem is a text run that acts, depending on actionKind, as a clickable action, a hint or
 * anchor, an opener for a set of pages, a boxed button, or an animated sprite. Each constructor
 * fixes the kind through setAction, setHint, setPages or one of the two animation initialisers,
 * and reapply rebuilds that state later from the strings it kept. An animated item goes from init,
 * where frames are built and the sprite is registered with its screen, through prepare, which
 * queues images and sets loading, and tick, which finishes loading or advances timed frames.
 * paintSprite draws either a placeholder or the frames. activate turns a press into a URL, hint,
 * page, dialog or screen action, in a fixed order of priority.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;
import app.galaxy.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ActionItem - action button or animated item on a screen.
 * Can do animations, perform actions, high/lowlight
 */
public class ActionItem extends TextRun implements Activatable {
	/**
	 * Scratch rectangle shared by all boxed items; paint overwrites its bounds on every call, so
	 * it holds no per-item state between calls.
	 */
	private static HitTest boxRect;
	/**
	 * Clip saved by paintSprite before it narrows drawing to the item's bounds, and restored right
	 * after; it stays null when no clip change was needed.
	 */
	public static HitTest clipArea; // for animation clipping
	private String label, hint, title;
	public static Image loadingImage; // image displayed while frames are loading
	private String itemId;
	private String pageUrl;
	private String[] pageUrls;
	private String[] pageTargets;
	private String action;
	private String extraA, extraB, extraC, extraD, extraE; // for app action items
	private boolean highlighted;
	private String caption;
	// 1 action, 2 hint or anchor, 3 pages, 4 boxed button, 5 animation, 6 empty
	protected int actionKind;
	/**
	 * Marks items built from text, including continuations made by split; isTextLink reports it.
	 */
	private boolean textLink;
	private boolean showBorder = true;
	private String url, urlTitle, urlTarget;
	private int loadingStyle = 0; // how to draw loading
	private final static int ANIM_NONE = 0;
	private final static int ANIM_SNAKE = 1;
	private Listener listener;
	
	// animation vars
	private Animation animation; // animation data
	/**
	 * fromResources means frames came from an image list with offsets; timedFrames means a cached
	 * animation or a delay-driven sequence. reapply picks which initialiser to rerun from these
	 * two flags, and paint and layoutAt use them to treat the item as a sprite.
	 */
	private boolean fromResources;	
	private boolean remote;
	private boolean timedFrames;
	private boolean boxed;
	private int alpha = 0; // passed to the animation when drawing

	private String[] imageNames; // image names of the frames
	private String imagePaths; // image path names for easy reload
	private String frameOffsets, delays, indexes, playMode; // to re-init transition
	private int contentWidth, contentHeight; // size of sprite
	private int[] offsetX, offsetY; // per-frame offsets
	private boolean loop;

	/**
	 * done makes every paint request a canvas refresh; loading or skipped makes paintSprite draw
	 * the placeholder; prepared makes prepare return at once and lets releaseImages act.
	 */
	private boolean done, skipped, loading, prepared;

	static {
		Static.regClass(42);
		// Runs once when the class loads, so the shared box rectangle exists before any paint.
		initStatics();
	}

	/**
	 * Public so the shared rectangle can be re-created outside class loading.
	 */
	public static void initStatics() {
		boxRect = new HitTest();
	}

	/**
	 * Copy used by split for the remainder of a wrapped link: it copies action, hint, page and
	 * link data, so pressing either part does the same thing. Animation, boxed, itemId and
	 * highlight state are not copied.
	 */
	public ActionItem(ActionItem source, String text) {
		super(text, 2, source.screen);
		
		label = source.label;
		hint = source.hint;
		title = source.title;
		caption = source.caption;
		parent = source.parent;
		pageUrl = source.pageUrl;
		pageUrls = source.pageUrls;
		pageTargets = source.pageTargets;
		action = source.action;
		extraB = source.extraB;
		extraC = source.extraC;
		extraE = source.extraE;
		extraA = source.extraA;
		
		actionKind = source.actionKind;
		url = source.url;
		urlTitle = source.urlTitle;
		urlTarget = source.urlTarget;
		
		extraD = source.extraD;
		// A continuation is always a text link, whatever the source was.
		textLink = true;
		visible = source.visible;
	}
	/** item to be clicked on by control */
	public ActionItem(String text, String label, String action, ChunkData screen) {
		super(text, 2, screen);
		// setAction may split a leading action word off the label when no action is given.
		setAction(label, action);
		textLink = true;
	}

	/**
	 * The type argument is not used; the item has no text and kind 6.
	 */
	public ActionItem(ChunkData screen, int type) {
		super(null, 0, screen);
		actionKind = 6;
	}
	/** item showing a hint; extras holds hint and title */
	public ActionItem(String label, String[] extras, ChunkData screen) {
		super(label, 2, screen);
		// extras needs at least two entries: index 0 is the hint text and index 1 its title.
		setHint(extras[0], extras[1]);
		textLink = true;
	}
	/** item opening a set of pages */
	public ActionItem(String text, String pageUrl, String pages, String targets, ChunkData screen) {
		super(text, 2, screen);
		setPages(pageUrl, pages, targets);
		textLink = true;
	}
	/** boxed action button */
	public ActionItem(String id, String text, String label, String action,
			String valueA, String valueD, String valueB,
			String valueC, String valueE, ChunkData screen) {
		super(text, 2, screen);
		itemId=id;
		setAction(label, action);
		extraA = valueA;
		extraB = valueB;
		extraC = valueC;
		extraD = valueD;
		extraE = valueE;
		actionKind = 4;
		// boxed makes paint draw a grey bordered box and makes getWidth use the bounds instead of
		// the measured text.
		boxed = true;
	}

	/**
	 * Rebuilds the animation from the saved strings with register false, so the sprite is not
	 * added to the screen a second time. It then restores the kind from hint, label or pageUrl, in
	 * that priority; an item with none of these stays kind 5.
	 */
	public final void reapply() {
		if (fromResources) {
			initAnimation(bounds.getWidth(), bounds.getHeight(), imagePaths, frameOffsets, alpha, loop, remote, listener, false);
		} else if (timedFrames) {
			initFrames(bounds.getWidth(), bounds.getHeight(), imagePaths, delays, indexes, playMode, alpha, loop, remote, listener, false);
		}
		if (hint != null) {
			setHint(hint, title);
		} else
		if (label != null) {
			setAction(label, action);
		} else
		if (pageUrl != null) {
			// Only the kind is restored; the page arrays already filled by setPages are kept.
			actionKind = 3;
		}
	}

	/**
	 * Init an animation for an ActionItem, either from a cached animation id
	 * or from a '~'-separated list of images. For static use 1 image.
	 */
	public ActionItem( int w, int h, String imageList, String offsets,int alphalevel, boolean loops, boolean remoteImages, ChunkData screen, Listener listener) {
		// Text-less run whose size comes from w and h, not from measured text.
		super(null, 0, screen);
		initAnimation(w, h, imageList, offsets, alphalevel, loops, remoteImages, listener, true);
	}
	/**
	 * Init the animation sequence
	 * @param offsets ';'-separated "dx,dy" offsets of the frames
	 */
	private void initAnimation(int w, int h, String imageList, String offsets, int alphalevel,boolean loops, boolean remoteImages, Listener listener, boolean register) {
		// Every input is stored so that reapply can call this again with the same values.
		imagePaths = imageList;
		alpha=alphalevel;
		remote = remoteImages;
		// The size is fixed here; layoutAt later only moves animated items and never resizes them.
		bounds.setSize(w, h);
		setVerticalAlign(2);
		this.listener = listener;
		this.frameOffsets = offsets;
		// Cleared so the next prepare queues the new frames.
		prepared=false;
		if (loadingImage == null) {
			loadingImage = ResourceManager.getImage(ResourceManager.loadingBackgroundId);
		}
		
		animation = null;
		int animationId=0;
		// A list without '~' is tried as a numeric cache id, e.g. "17" asks BrainController for
		// animation 17. If the parse gives 0, or no animation comes back, the string is used as an
		// image list.
		if (imageList != null && imageList.indexOf('~') < 0) {
			int id = BoardData.parseInt(imageList);
			if (id != 0)
				animationId = id;
		}
		
		if (animationId != 0) {
			animation = BrainController.getAnimation(animationId);
		}
		
		// A cached animation is restarted and then driven as timed frames; this branch does not
		// register a sprite or set imageNames.
		if (animation != null) {
			animation.restart();
			timedFrames = true;
		} else 	{
			fromResources = true;
			imageNames = BoardData.split(imageList, '~');
			this.loop = loops;
			offsetX = new int[imageNames.length];
			offsetY = new int[imageNames.length];
			// init the frame offsets
			String[] offsetPairs = BoardData.split(offsets, ';');
			// break out offsetPairs into dx, dy
			for (int i=0; i<imageNames.length; i++) {
				// Offsets pair up with frames by index, e.g. "0,0;4,-2" moves frame 0 by (0,0) and
				// frame 1 by (4,-2); frames beyond the last pair get (0,0). Each pair must hold
				// both values.
				if (offsetPairs != null && i < offsetPairs.length) {
					String[] xy=BoardData.split(offsetPairs[i], ',');
					offsetX[i] = BoardData.parseInt(xy[0]);
					offsetY[i] = BoardData.parseInt(xy[1]);
				} else {
					offsetX[i] = 0;
					offsetY[i] = 0;
				}
			}

			// false when called from reapply, so the sprite is registered only once.
			if (register) {
				screen.addSprite(listener, this);
			}
			animation = new Animation();
			for (int i = 0; i < imageNames.length; i++) {
				String path = ResourceManager.resolveUrl(
					imageNames[i]);
				Tile image = new Tile(path);
				// Looping frames are kept persistent so they stay available on later cycles.
				image.setPersistent(loops);
				ImageHolder holder = new ImageHolder(image);
				holder.moveBy(offsetX[i], offsetY[i]);
				animation.addFrame(holder);
			}
		}
		// Both branches end as kind 5, which paint treats as a pure sprite.
		actionKind = 5;
	}
	/**
	 * Init an animation for an image sequence with frame delays,
	 * frame order and play mode
	 */
	public ActionItem( int w, int h, String imageList,
			String frameDelays, String frameOrder, String play,int alphalevel, boolean loops, boolean remoteImages,
			ChunkData screen, Listener listener) {
		super(null, 0, screen);
		initFrames(w, h, imageList, frameDelays, frameOrder, play, alphalevel, loops, remoteImages, listener, true);
	}
	/**
	 * Init an animation from frames without offsets
	 * @param frameDelays ':'-separated frame delays, 250 each if null
	 * @param frameOrder ':'-separated frame order, in sequence if null
	 * @param play play mode: "once", "once_hide" or looping
	 */
	private void initFrames(int w, int h, String imageList, String frameDelays,
			String frameOrder, String play, int alphalevel, boolean loops, boolean remoteImages, Listener listener, boolean register) {
		// Every input is stored so that reapply can rebuild the same sequence.
		this.alpha=alphalevel;
		remote = remoteImages;
		this.imagePaths=imageList;
		delays=frameDelays;
		indexes=frameOrder;
		this.playMode=play;
		this.listener = listener;
		prepared=false;
		imageNames = BoardData.split(imageList, '~');
		int count = imageNames.length;
		int[] delayList = null;
		// prepopulate arrays
		if (frameDelays==null) {
			// With three images and no delays or order given, delays become {250,250,250} and the
			// order {0,1,2}.
			delayList = new int[count];
			for (int i=0; i<count; i++) 
				delayList[i] = 250;
		} else {
			delayList = BoardData.splitInts(frameDelays, ':');
		}
		int[] order = null;
		if (frameOrder==null) {
			order = new int[count];
			for (int i=0; i<count; i++) 
				order[i] = i;
		} else {
			order = BoardData.splitInts(frameOrder, ':');
		}

		if (register) {
			screen.addSprite(listener, this);
		}
		animation = new Animation();
		ImageHolder[] images = new ImageHolder[count];
		for (int i = 0; i < count; i++) {
			String path = ResourceManager.resolveUrl(
				imageNames[i]);
			Tile image = new Tile(path);
			image.setPersistent(loops);
			ImageHolder holder = new ImageHolder(image);
			images[i] = holder;
		}
		this.loop = loops;
		// A null or unknown play value maps to mode 2, "once" to 3 and "once_hide" to 1. The loops
		// argument only sets tile persistence here.
		int playMode=2;
		if (play != null) {
			if (play.equals("once")) {
				playMode = 3;
			} else
			if (play.equals("once_hide")) {
				playMode = 1;
			}
		}
		animation.setFrames(images, delayList, order,playMode);
		bounds.setSize(w, h);
		setVerticalAlign(2);
		actionKind = 5;
		timedFrames = true;
		// Loaded lazily and shared by every ActionItem through the static field.
		if (loadingImage == null) {
			loadingImage = ResourceManager.getImage(ResourceManager.loadingBackgroundId);
		}
	}
	
	public final boolean isRemote() {
		return remote;
	}
	public final void setStyle(String style) {
		// Only "snake" changes the style; any other value leaves the current style in place.
		if (style != null && style.equals("snake")) {
			loadingStyle = ANIM_SNAKE;
		}
	}
	/**
	 * Forces kind 2, replacing any action or page kind set earlier.
	 */
	public final void setHint(String hintText, String hintTitle) {
		hint = hintText;
		title = hintTitle;
		actionKind = 2;
		Midlet.sout("setHint, hint: " + hintText + ", title: " + hintTitle);
	}
	/** ':'-separated pages and their targets **/
	public final void setPages(String pageUrl, String pages, String targets) {
		// The arrays get one more slot than count reports, and both strings are walked in step. A
		// segment ends at the next ':' or, when none is left, at the string end.
		this.pageUrl = BossData.normalize(pageUrl);
		int numPages = BoardData.count(pages, ':');
		pageUrls = new String[numPages + 1];
		pageTargets = new String[numPages + 1];
		int startIx = 0, startIy = 0;
		for (int i=0; i <= numPages; i++) {
			int endIx = pages.indexOf(':', startIx);
			int endIy = targets.indexOf(':', startIy);
			if (endIx < 0)
				endIx = pages.length();
			if (endIy < 0)
				endIy = targets.length();
			pageUrls[i] = BossData.normalize(pages.substring(startIx, endIx));
			pageTargets[i] = targets.substring(startIy, endIy);
			// Skips past the ':' just consumed.
			startIx = endIx + 1;
			startIy = endIy + 1;
		}
		actionKind = 3;
	}
	public final void setAction(String label, String action) {
		// allows for actions in label itself
		if (action == null && label != null) {
			// With a null action, "buy Gold coins" becomes action "buy" and label "Gold coins". A
			// label starting with a space, or with no space at all, is left as it is and the
			// action stays null.
			int endIx = label.indexOf(' ');
			if (endIx > 0) {
				action = label.substring(0, endIx);
				label = label.substring(endIx + 1);
			}
		}
		this.label = label;
		this.action = action;
		// "anchor" gives kind 2, drawn with dots and negative decoration like a hint; every other
		// action, null included, gives kind 1.
		if (action != null && action.equals("anchor")) {
			actionKind = 2;
		} else {
			actionKind = 1;
		}
	}
	public final void setLink(String linkUrl, String linkTitle, String linkTarget) {
		// A missing title or target falls back to defaults from MapData; all three values are then
		// normalised.
		if (linkTitle == null)
			linkTitle = MapData.getString(MapData.linkTitle);
		if (linkTarget == null)
			linkTarget = MapData.getString(MapData.linkTarget);
		url = BossData.normalize(linkUrl);
		urlTitle = BossData.normalize(linkTitle);
		urlTarget = BossData.normalize(linkTarget);
	}
	public final void setValue(String v) {
		extraA = v;
	}

	public final void setDone(boolean d) {
		done = d;
	}
	protected final String getLabel() {
		return label;
	}

	/**
	 * Animated items keep the size set at init and are only moved; text items are measured and
	 * wrapped by TextRun.
	 */
	protected void layoutAt(int x, int y, int maxW) {
		if (fromResources || timedFrames) {
			bounds.setPosition(x, y);
		} else {
			super.layoutAt(x, y, maxW); // sets size
		}
	}
	/**
	 * Boxed items draw a box, animated items draw their sprite with caption or highlight marks,
	 * and plain text gets a decoration value; all three then fall through to TextRun painting.
	 */
	protected void paint(Graphics g) {
		if (!visible)
			return;

		if (boxed) {
			final int paddingX=1, paddingY=2;

			final int borderWidth = 2;
			final int bgColor = 0xaaaaaa;
			final int borderColor1 = Colors.border;
			final int borderColor2 = Colors.borderShadow;
			final int selectColor = Colors.selectionColor;

			// Inset of the box, e.g. bounds (10,5) 100x20 gives a box at (11,7) sized 97x18.
			int ix = bounds.getLeft()+paddingX;
			int iy = bounds.getTop()+paddingY;
			int iw = bounds.getWidth()-paddingX*3;
			int ih = bounds.getHeight()-paddingY;
			boxRect.setBounds(ix, iy, iw, ih);
			boxRect.fill(g, bgColor);
			// draw the border
			HitTest.drawBorder(g, boxRect, borderColor1, borderColor2);

			// draw select border if selected
			if (highlighted) {
				// The selection outline sits 2 px outside the box, so the example above becomes
				// (9,5) sized 101x22.
				boxRect.setBounds(ix - borderWidth, iy - borderWidth, iw + borderWidth * 2, ih + borderWidth * 2);
				boxRect.drawOutline(g, selectColor);
			}
		} else
		if (fromResources || timedFrames) {

			// Kind 5 is a plain sprite. Other kinds reach this branch when an animated item also
			// carries an action, hint or pages, and they get caption and highlight marks as well.
			if (actionKind == 5) {
				paintSprite(g);
			} else {
				if (caption != null) {
					// underline the caption with a line or dots, or fill it when highlighted
					BossData font = ChatData.getFont(2);
					final int itemVerticalCenter = bounds.getMidY();
					// The highlight fills from the vertical centre upward, one font line height
					// minus two pixels tall.
					int fillHeight = font.getLineHeight() - 2;
					if (highlighted) {
						HitTest.fillRect(g, bounds.getLeft(), itemVerticalCenter - fillHeight, bounds.getWidth(), fillHeight + 1, Colors.selectionColor);
					} else {
						g.setColor(Colors.selectionColor);
						if (actionKind == 2 || actionKind == 3) {
							BoardData.drawDots(g, bounds.getLeft(), itemVerticalCenter, bounds.getWidth());
						} else {
							g.drawLine(bounds.getLeft(), itemVerticalCenter, bounds.getRight(), itemVerticalCenter);
						}
					}
				}

				paintSprite(g);

				// A finished item requests a refresh on every paint, and it skips the highlight
				// outline.
				if (done) {
					GalaxyCanvas.refresh();
				} else if (highlighted && caption == null) {
					if (actionKind == 2 || actionKind == 3) {
						BoardData.drawBox(g, bounds.getLeft(), bounds.getTop(), bounds.getWidth()-1, bounds.getHeight()-1, Colors.selectionColor);
					} else {
						HitTest.drawRect(g, bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight(), Colors.selectionColor);
					}
				}
			}
		} else {
			// Kind 2 gets -1 and other kinds +1; highlighting doubles the value, e.g. a
			// highlighted anchor gets -2; showBorder false forces 0.
			int border = 1;
			if (actionKind == 2)
				border = -1;
			if (highlighted)
				decoration = 2 * border;
			else
				decoration = 1 * border;
			if (!showBorder)
				decoration = 0;
		}
		super.paint(g);
	}

	private void paintSprite(Graphics fg) {
		// Draws either the loading placeholder or the current frame at the top-left corner of the
		// bounds.
		int x = bounds.getLeft();
		int y = bounds.getTop();

		if (loading||skipped) {
			// fill in local area
			if (loadingStyle == ANIM_NONE) {
				// The loading image is drawn only when the bounds are strictly larger than it in
				// both directions; the grey outline is always drawn.
				if (bounds.getWidth() > loadingImage.getWidth() && bounds.getHeight() > loadingImage.getHeight()) {
					fg.drawImage(loadingImage, x + 1, y + 1, 0);
				}
				bounds.drawOutline(fg, 0xc0c0c0);
			} else if (loadingStyle == ANIM_SNAKE) {
				final int speed = 150;
				final int frames = 8;
				// The frame changes every 150 ms across 8 frames, e.g. at 1500 ms the frame is
				// (1500/150)%8 = 2.
				int frame =  (int) ((System.currentTimeMillis() / speed) % frames);
				int centerX = bounds.getLeft() + bounds.getHalfWidth();
				int centerY = bounds.getTop() + bounds.getHalfHeight();

				bounds.fill(fg, 0xD6FFCC);
				ResourceManager.drawImage(fg, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER, frame);
			}
		} else {
			if (visible) {
				// reset clip
				clipArea = null;
				// Content size is recorded by tick after loading and is 0 before that, so clipping
				// only starts once the real frame size is known to exceed the bounds.
				if (bounds.getWidth() < contentWidth || bounds.getHeight() < contentHeight) {
					// save the clip and clip to the bounds
					clipArea = new HitTest(fg.getClipX(), fg.getClipY(), fg.getClipWidth(), fg.getClipHeight());
					bounds.applyClip(fg);
				}
				animation.draw(fg, x, y, 0,alpha);
				// Puts back the caller's clip so later widgets are not cut to this item.
				if(clipArea != null)
					clipArea.applyClip(fg);
			}
		}
	}

	public final void setImage(String name) {
		// replaces the frames with a single image
		if (fromResources) {
			// Only image-list animations are replaced. The single resolved path becomes the only
			// name, and prepare runs again at once because prepared was cleared.
			prepared=false;
			String path = ResourceManager.resolveUrl(
				name);
			imageNames = new String[] { path }; // init animation with one image
			animation = new Animation();
			Tile image = new Tile(path);
			image.setPersistent(loop);
			ImageHolder holder = new ImageHolder(image);
			animation.addFrame(holder);
			prepare();
		}
	}

	/** prepare the animation for drawing and add images to resource queue */
	public final void prepare()
	{
		// Non-remote items on a screen that is still loading are marked skipped and left
		// unprepared, so a later call tries again.
		if (prepared)
			return;
		if ( !remote && screen.isLoading()) {
			skipped = true;
			return;
		} else {
			// count stays -1 when every image goes to the fetch path. It reaches 0 when at least
			// one image went through the no-load path and none of those was found; e.g. three
			// offline, uncached images give 0, and the item is skipped.
			int count = -1;
			if (imageNames != null) {
				Tile[] images = new Tile[imageNames.length];
				for (int i=0; i<imageNames.length; i++) {
					if (!remote && !screen.isOnline() ||
							ResourceManager.containsImage(imageNames[i]) ) {
						if (count < 0)
							count = 0;
						images[i] = ResourceManager.getImageItemNoLoad(imageNames[i], screen);
						if (images[i] != null)
							count++;
					} else {
						// Fetched tiles come back even while still loading; only those get
						// persistence and, for non-looping frames on a debug screen, the temporary
						// mark.
						ResourceManager.addLoadFlags(2);
						Tile t = ResourceManager.getImageItemFor(imageNames[i],screen);
						if (!t.isNotLoading()) {
							t.setPersistent(loop);
							if (!loop && screen.isDebug()) {
								t.markTemporary(true);
							}
						}
						images[i] = t;
					}
				}
				// skip if none of the images could be found
				if (count == 0) {
					skipped = true;
				}
				animation.setImages(images, false);
				// Set even for skipped items, so the placeholder shows until tick clears it.
				loading = true;
			}
		}
		prepared=true;
	}

	/** release all images from memory - to be used for unused animations
	 * @param replaceAnimation whether to replace the animation with an empty one
	 */
	public final void releaseImages(boolean replaceAnimation)
	{
		// Does nothing unless prepare has run and frame names exist. Cached-animation items reach
		// prepared with no imageNames, since prepare only handles named frames.
		if (!prepared || imageNames == null)
			return;
		int len = imageNames.length;
		for (int i=0; i<len; i++) {
			ResourceManager.releaseImage(imageNames[i]);
		}
		if (replaceAnimation) {
			animation = new Animation();
		}
	}
	public boolean tick() {
		// Image-list animations finish loading once all frames are ready and record the content
		// size used for clipping. Timed animations update on every tick and advance only while
		// online and loading, and the result of advance decides whether loading continues.
		boolean update = false;
		// finish loading if needed
		if (fromResources) {
			if (loading && animation.isReady()) {
				animation.load();
				contentWidth = animation.getWidth();
				contentHeight = animation.getHeight();
				loading = false;
			}
		} else
		if (timedFrames) {
			animation.update();
			if (screen.isOnline() && loading) {
				loading = animation.advance();
			}
		}
		return update;
	}
	public void gainFocus() {
		highlighted = true;
	}
	public void loseFocus() {
		highlighted = false;
	}
	/**
	 * Checks in order: link URL, hint, pages, confirm answers, and then the action, either
	 * dispatched to the screen or handled as a dialog answer.
	 */
	public void activate() {
		// unified button press method for button-only and links 
		if (url != null) {
			screen.openUrl(url, urlTitle, urlTarget, label, action);
		} else if (hint != null) {
			if (!screen.dialogMode) {
				screen.showHint(hint, title);
			} else {
				// In dialog mode the screen must be a BonusHandler; the hint goes to the dialog
				// instead of a popup.
				BonusHandler bonus = (BonusHandler) screen;
				bonus.setHints(4, hint, title);
			}
		} else if (pageUrls != null) {
			GalaxyCanvas.instance.openPage(pageUrl, pageUrls, pageTargets, "browser");
		} else if (BoardData.equals(action, "confirm_yes")) {
			// confirm_yes sends dialog result 2 and confirm_no sends 1, on any screen.
			SceneManager.updateDialog(2, null, null);
		} else if (BoardData.equals(action, "confirm_no")) {
			SceneManager.updateDialog(1, null, null);
		} else if (!screen.dialogMode) {
			// The array order is label, extraA, extraB, extraC, extraD, extraE, which differs from
			// the boxed constructor's argument order (valueA, valueD, valueB, valueC, valueE).
			screen.dispatchAction(action, new String[] {label, extraA, extraB, extraC, extraD, extraE});
		} else {
			if (BoardData.equals(action, "-") || BoardData.equals(action, "exit")) {
				SceneManager.updateDialog(1, null, null);
			} else
			if (label != null && label.length() > 0) {
				// With no expected answer the label itself closes the dialog as result 3;
				// otherwise it is dispatched for checking. An empty label does nothing.
				BonusHandler bonus = (BonusHandler) screen;
				String expected = bonus.getExpected();
				if (expected == null) {
					SceneManager.updateDialog(3, label, action);
				} else {
					screen.dispatchAction(action, new String[] {label, extraA, extraB, extraC, extraD, extraE});
				}
			}
		}
	}

	/** action button itemId */
	public String getItemId() {
		return itemId;
	}
	public String getExtra() {
		return null;
	}
	/** a link adds no field to a form */
	public String getFieldName() {
		return null;
	}
	public String getValue() {
		return extraA;
	}
	/** a link too long for its line carries on as a copy of itself */
	protected TextRun split(String rest) {
		// The remaining text becomes a new item carrying the same action, so a wrapped link
		// behaves the same on every line.
		return new ActionItem(this, rest);
	}

	/** whether a hint is set **/
	public final boolean hasHint() {
		return hint != null;
	}
	/** whether this is drawn as a boxed button **/
	public final boolean isBoxed() {
		return boxed;
	}

	public final void onFocus() {
	}
	public final void onBlur() {
		
	}
	public final void setCaption(String caption) {
		this.caption = caption;
	}
	public static boolean isBoxedItem(Widget widget) {
		// instanceof is false for null, so a null widget gives false here and in the other static
		// checks.
		if (widget instanceof ActionItem && ((ActionItem) widget).boxed) {
			return true; 
		}
		return false;
	}
	
	public static boolean hasPages(Widget widget) {
		if (widget instanceof ActionItem && ((ActionItem) widget).pageUrls != null) {
			return true; 
		}
		return false;
	}

	public static boolean isAnimating(Widget widget) {
		if (widget instanceof ActionItem && ((ActionItem) widget).actionKind == 5) {
			return true; 
		}
		return false;
	}

	public static boolean isTextLink(Widget widget) {
		if (widget instanceof ActionItem && ((ActionItem) widget).textLink) {
			return true; 
		}
		return false;
	}

	public final String getCaption() {
		return caption;
	}

	public int getWidth() {
		// Animated and boxed items report the width fixed in their bounds; text items report the
		// measured text width.
		if (this instanceof ActionItem && (fromResources || timedFrames) ||
				ActionItem.isBoxedItem(this)) {
			return bounds.getWidth();
		}
		return super.getWidth();
	}
	public final Tile getFirstFrame() {
		// Needs an animation, which only the animation constructors create.
		return animation.getFirstFrame();
	}
	/** sets the ID for this action button */
	public final void setItemId(String id) {
		itemId = id;
	}
	public final void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
}
