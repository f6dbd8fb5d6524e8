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
	private static HitTest highlightRect;
	public static HitTest clipArea; // for animation clipping
	private String label, hint, title;
	public static Image backgroundImage; // image displayed while frames are loading
	private String itemId;
	private String pageUrl;
	private String[] pageUrls;
	private String[] pageTargets;
	private String action;
	private String extraA, extraB, extraC, extraD, extraE; // for app action items
	private boolean highlighted;
	private String caption;
	// 1 action, 2 hint or anchor, 3 pages, 4 boxed button, 5 animation, 6 empty
	protected int state;
	private boolean initialized;
	private boolean showBorder = true;
	private String url, urlTitle, urlTarget;
	private int animState = 0; // how to draw loading
	private final static int ANIM_NONE = 0;
	private final static int ANIM_SNAKE = 1;
	private Listener listener;
	
	// animation vars
	private Animation animation; // animation data
	private boolean fromResources;	
	private boolean remote;
	private boolean fromCache;
	private boolean boxed;
	private int alpha = 0; // passed to the animation when drawing

	private String[] imageNames; // image names of the frames
	private String imagePaths; // image path names for easy reload
	private String frameOffsets, delays, indexes, playMode; // to re-init transition
	private int contentWidth, contentHeight; // size of sprite
	private int[] offsetX, offsetY; // per-frame offsets
	private boolean loop;

	private boolean done, skipped, loading, prepared;

	static {
		Static.regClass(42);
		initStatics();
	}

	public static void initStatics() {
		highlightRect = new HitTest();
	}

	public ActionItem(ActionItem source, String aid) {
		super(aid, 2, source.screen);
		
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
		
		state = source.state;
		url = source.url;
		urlTitle = source.urlTitle;
		urlTarget = source.urlTarget;
		
		extraD = source.extraD;
		initialized = true;
		visible = source.visible;
	}
	/** item to be clicked on by control */
	public ActionItem(String name, String lit, String act, ChunkData s) {
		super(name, 2, s);
		setAction(lit, act);
		initialized = true;
	}

	public ActionItem(ChunkData s, int type) {
		super(null, 0, s);
		state = 6;
	}
	/** item showing a hint; extras holds hint and title */
	public ActionItem(String label, String[] extras, ChunkData s) {
		super(label, 2, s);
		setHint(extras[0], extras[1]);
		initialized = true;
	}
	/** item opening a set of pages */
	public ActionItem(String name, String act, String pages, String targets, ChunkData s) {
		super(name, 2, s);
		setPages(act, pages, targets);
		initialized = true;
	}
	/** boxed action button */
	public ActionItem(String id, String name, String lit, String act,
			String valueA, String valueD, String valueB,
			String valueC, String valueE, ChunkData sc) {
		super(name, 2, sc);
		itemId=id;
		setAction(lit, act);
		extraA = valueA;
		extraB = valueB;
		extraC = valueC;
		extraD = valueD;
		extraE = valueE;
		state = 4;
		boxed = true;
	}

	public final void reapply() {
		if (fromResources) {
			initAnimation(bounds.getWidth(), bounds.getHeight(), imagePaths, frameOffsets, alpha, loop, remote, listener, false);
		} else if (fromCache) {
			initFrames(bounds.getWidth(), bounds.getHeight(), imagePaths, delays, indexes, playMode, alpha, loop, remote, listener, false);
		}
		if (hint != null) {
			setHint(hint, title);
		} else
		if (label != null) {
			setAction(label, action);
		} else
		if (pageUrl != null) {
			state = 3;
		}
	}

	/**
	 * Init an animation for an ActionItem, either from a cached animation id
	 * or from a '~'-separated list of images. For static use 1 image.
	 */
	public ActionItem( int w, int h, String s, String transform,int alphalevel, boolean loops, boolean b1, ChunkData sc, Listener a) {
		super(null, 0, sc);
		initAnimation(w, h, s, transform, alphalevel, loops, b1, a, true);
	}
	/**
	 * Init the animation sequence
	 * @param transform ';'-separated "dx,dy" offsets of the frames
	 */
	private void initAnimation(int w, int h, String s, String transform, int alphalevel,boolean loops, boolean b1, Listener a, boolean t) {
		imagePaths = s;
		alpha=alphalevel;
		remote = b1;
		bounds.setSize(w, h);
		setLayoutMode(2);
		listener = a;
		this.frameOffsets = transform;
		prepared=false;
		if (backgroundImage == null) {
			backgroundImage = ResourceManager.getImage(ResourceManager.loadingBackgroundId);
		}
		
		animation = null;
		int res=0;
		if (s != null && s.indexOf('~') < 0) {
			int r2 = BoardData.parseInt(s);
			if (r2 != 0)
				res = r2;
		}
		
		if (res != 0) {
			animation = BrainController.getAnimation(res);
		}
		
		if (animation != null) {
			animation.restart();
			fromCache = true;
		} else 	{
			fromResources = true;
			imageNames = BoardData.split(s, '~');
			this.loop = loops;
			offsetX = new int[imageNames.length];
			offsetY = new int[imageNames.length];
			// init the frame offsets
			String[] r2 = BoardData.split(transform, ';');
			// break out r2 into dx, dy
			for (int i=0; i<imageNames.length; i++) {
				if (r2 != null && i < r2.length) {
					String[] js=BoardData.split(r2[i], ',');
					offsetX[i] = BoardData.parseInt(js[0]);
					offsetY[i] = BoardData.parseInt(js[1]);
				} else {
					offsetX[i] = 0;
					offsetY[i] = 0;
				}
			}

			if (t) {
				screen.attachListener(listener, this);
			}
			animation = new Animation();
			for (int i = 0; i < imageNames.length; i++) {
				String headText = ResourceManager.resolveUrl(
					imageNames[i]);
				Tile image = new Tile(headText);
				image.setPersistent(loops);
				ImageHolder z = new ImageHolder(image);
				z.moveBy(offsetX[i], offsetY[i]);
				animation.addFrame(z);
			}
		}
		state = 5;
	}
	/**
	 * Init an animation for an image sequence with frame delays,
	 * frame order and play mode
	 */
	public ActionItem( int w, int h, String s,
			String transform, String timesec, String sequence,int alphalevel, boolean loops, boolean b1,
			ChunkData sc, Listener a) {
		super(null, 0, sc);
		initFrames(w, h, s, transform, timesec, sequence, alphalevel, loops, b1, a, true);
	}
	/**
	 * Init an animation from frames without offsets
	 * @param transform ':'-separated frame delays, 250 each if null
	 * @param timesec ':'-separated frame order, in sequence if null
	 * @param sequence play mode: "once", "once_hide" or looping
	 */
	private void initFrames(int w, int h, String s, String transform,
			String timesec, String sequence, int alphalevel, boolean loops, boolean b1, Listener a, boolean t) {
		this.alpha=alphalevel;
		remote = b1;
		this.imagePaths=s;
		delays=transform;
		indexes=timesec;
		this.playMode=sequence;
		listener = a;
		prepared=false;
		imageNames = ((BoardData.split(s, '~')));
		int count = imageNames.length;
		int[] ds = null;
		// prepopulate arrays
		if (transform==null) {
			ds = new int[count];
			for (int i=0; i<count; i++) 
				ds[i] = 250;
		} else {
			ds = BoardData.splitInts(transform, ':');
		}
		int[] seq = null;
		if (timesec==null) {
			seq = new int[count];
			for (int i=0; i<count; i++) 
				seq[i] = i;
		} else {
			seq = BoardData.splitInts(timesec, ':');
		}

		if (t) {
			screen.attachListener(a, this);
		}
		animation = new Animation();
		ImageHolder[] images = new ImageHolder[count];
		for (int i = 0; i < count; i++) {
			String headText = ResourceManager.resolveUrl(
				imageNames[i]);
			Tile image = new Tile(headText);
			image.setPersistent(loops);
			ImageHolder z = new ImageHolder(image);
			images[i] = z;
		}
		this.loop = loops;
		int playMode=2;
		if (sequence != null) {
			if (sequence.equals("once")) {
				playMode = 3;
			} else
			if (sequence.equals("once_hide")) {
				playMode = 1;
			}
		}
		animation.setFrames(images, ds, seq,playMode);
		bounds.setSize(w, h);
		setLayoutMode(2);
		state = 5;
		fromCache = true;
		if (backgroundImage == null) {
			backgroundImage = ResourceManager.getImage(ResourceManager.loadingBackgroundId);
		}
	}
	
	public final boolean isRemote() {
		return remote;
	}
	public final void setStyle(String style) {
		if (style != null && style.equals("snake")) {
			animState = ANIM_SNAKE;
		}
	}
	public final void setHint(String h, String ti) {
		hint = h;
		title = ti;
		state = 2;
		Midlet.sout("setHint, hint: " + h + ", title: " + ti);
	}
	/** ':'-separated pages and their targets **/
	public final void setPages(String act, String pages, String targets) {
		pageUrl = BossData.normalize(act);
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
			startIx = endIx + 1;
			startIy = endIy + 1;
		}
		state = 3;
	}
	public final void setAction(String lit, String a) {
		// allows for actions in label itself
		if (a == null && lit != null) {
			int endIx = lit.indexOf(' ');
			if (endIx > 0) {
				a = lit.substring(0, endIx);
				lit = lit.substring(endIx + 1);
			}
		}
		label = (lit);
		action = (a);
		if (action != null && action.equals("anchor")) {
			state = 2;
		} else {
			state = 1;
		}
	}
	public final void setLink(String u, String ti, String ta) {
		if (ti == null)
			ti = MapData.getString(MapData.keyTitle);
		if (ta == null)
			ta = MapData.getString(MapData.keyTarget);
		url = BossData.normalize(u);
		urlTitle = BossData.normalize(ti);
		urlTarget = BossData.normalize(ta);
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

	protected void layoutAt(int bx, int by, int b1) {
		if (fromResources || fromCache) {
			bounds.setPosition(bx, by);
		} else {
			super.layoutAt(bx, by, b1); // sets size
		}
	}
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

			int ix = bounds.getLeft()+paddingX;
			int iy = bounds.getTop()+paddingY;
			int iw = bounds.getWidth()-paddingX*3;
			int ih = bounds.getHeight()-paddingY;
			highlightRect.setBounds(ix, iy, iw, ih);
			highlightRect.fill(g, bgColor);
			// draw the border
			HitTest.drawBorder(g, highlightRect, borderColor1, borderColor2);

			// draw select border if selected
			if (highlighted) {
				highlightRect.setBounds(ix - borderWidth, iy - borderWidth, iw + borderWidth * 2, ih + borderWidth * 2);
				highlightRect.drawOutline(g, selectColor);
			}
		} else
		if (fromResources || fromCache) {

			if (state == 5) {
				paintSprite(g);
			} else {
				final Graphics fg = g;
				if (caption != null) {
					// underline the caption with a line or dots, or fill it when highlighted
					BossData font = ChatData.getFont(2);
					final int itemVerticalCenter = bounds.getMidY();
					int buttonCenterWidth = (font.getLineHeight() - 2);
					if (highlighted) {
						HitTest.fillRect(fg, bounds.getLeft(), itemVerticalCenter - buttonCenterWidth, bounds.getWidth(), buttonCenterWidth + 1, Colors.selectionColor);
					} else {
						g.setColor(Colors.selectionColor);
						if (state == 2 || state == 3) {
							BoardData.drawDots(fg, bounds.getLeft(), itemVerticalCenter, bounds.getWidth());
						} else {
							fg.drawLine(bounds.getLeft(), itemVerticalCenter, bounds.getRight(), itemVerticalCenter);
						}
					}
				}

				paintSprite(g);

				boolean paintBorder = highlighted;
				if (done) {
					GalaxyCanvas.refresh();
				} else if (paintBorder && caption == null) {
					if (state == 2 || state == 3) {
						BoardData.drawBox(fg, bounds.getLeft(), bounds.getTop(), bounds.getWidth()-1, bounds.getHeight()-1, Colors.selectionColor);
					} else {
						HitTest.drawRect(fg, bounds.getLeft(), bounds.getTop(), bounds.getWidth(), bounds.getHeight(), Colors.selectionColor);
					}
				}
			}
		} else {
			int border = 1;
			if (state == 2)
				border = -1;
			if (highlighted)
				forcedWidth = 2 * border;
			else
				forcedWidth = 1 * border;
			if (!showBorder)
				forcedWidth = 0;
		}
		super.paint(g);
	}

	private void paintSprite(Graphics fg) {
		int x = bounds.getLeft();
		int y = bounds.getTop();

		if ((loading||skipped)) {
			// fill in local area
			if (animState == ANIM_NONE) {
				if (bounds.getWidth() > backgroundImage.getWidth() && bounds.getHeight() > backgroundImage.getHeight()) {
					fg.drawImage(backgroundImage, x + 1, y + 1, 0);
				}
				bounds.drawOutline(fg, 0xc0c0c0);
			} else if (animState == ANIM_SNAKE) {
				final int speed = 150;
				final int frames = 8;
				int frame =  (int) ((System.currentTimeMillis() / speed) % frames);
				int x2 = bounds.getLeft() + bounds.getHalfWidth();
				int y2 = bounds.getTop() + bounds.getHalfHeight();

				bounds.fill(fg, 0xD6FFCC);
				ResourceManager.drawImage(fg, x2, y2, 3, frame);
			}
		} else {
			if (visible) {
				// reset clip
				clipArea = null;
				if (bounds.getWidth() < contentWidth || bounds.getHeight() < contentHeight) {
					// save the clip and clip to the bounds
					clipArea = new HitTest(fg.getClipX(), fg.getClipY(), fg.getClipWidth(), fg.getClipHeight());
					bounds.applyClip(fg);
				}
				animation.draw(fg, x, y, 0,alpha);
				if(clipArea != null)
					clipArea.applyClip(fg);
			}
		}
	}

	public final void setImage(String name) {
		// replaces the frames with a single image
		if (fromResources) {
			prepared=false;
			String headText = ResourceManager.resolveUrl(
				name);
			imageNames = new String[] { headText }; // init animation with one image
			animation = new Animation();
			Tile image = new Tile(headText);
			image.setPersistent(loop);
			ImageHolder z = new ImageHolder(image);
			animation.addFrame(z);
			prepare();
		}
	}

	/** prepare the animation for drawing and add images to resource queue */
	public final void prepare()
	{
		if (prepared)
			return;
		if ( !remote && screen.isLoading()) {
			skipped = true;
			return;
		} else {
			int count = -1;
			if (imageNames != null) {
				Tile[] images = new Tile[imageNames.length];
				for (int i=0; i<imageNames.length; i++) {
					if (!remote && !screen.isOnline() ||
							ResourceManager.containsImage(imageNames[i]) ) {
						if (count < 0)
							count = 0;
						images[i] = (ResourceManager.getImageItemNoLoad(imageNames[i], screen));
						if (images[i] != null)
							count++;
					} else {
						ResourceManager.addLoadFlags(2);
						Tile t = (ResourceManager.getImageItemFor(imageNames[i],screen));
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
				loading = true;
			}
		}
		prepared=true;
	}

	/** release all images from memory - to be used for unused animations
	 * @param follow whether to replace the animation with an empty one
	 */
	public final void releaseImages(boolean follow)
	{
		if (!prepared || imageNames == null)
			return;
		int len = imageNames.length;
		for (int i=0; i<len; i++) {
			ResourceManager.releaseImage(imageNames[i]);
		}
		if (follow) {
			animation = new Animation();
		}
	}
	public boolean tick() {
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
		if (fromCache) {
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
	public void toggle() {
		// unified button press method for button-only and links 
		if (url != null) {
			screen.openUrl(url, urlTitle, urlTarget, label, action);
		} else if (hint != null) {
			if (!screen.bonusMode) {
				screen.showHint(hint, title);
			} else {
				BonusHandler bonus = (BonusHandler) screen;
				bonus.setHints(4, hint, title);
			}
		} else if (pageUrls != null) {
			GalaxyCanvas.instance.openBrowser(pageUrl, pageUrls, pageTargets, "browser");
		} else if (BoardData.equals(action, "confirm_yes")) {
			SceneManager.updateDialog(2, null, null);
		} else if (BoardData.equals(action, "confirm_no")) {
			SceneManager.updateDialog(1, null, null);
		} else if (!screen.bonusMode) {
			screen.dispatchAction(action, new String[] {label, extraA, extraB, extraC, extraD, extraE});
		} else {
			if (BoardData.equals(action, "-") || BoardData.equals(action, "exit")) {
				SceneManager.updateDialog(1, null, null);
			} else
			if (label != null && label.length() > 0) {
				BonusHandler bonus = (BonusHandler) screen;
				String pi = bonus.getPendingBonus();
				if (pi == null) {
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
	public String getActiveText() {
		return null;
	}
	public String getValue() {
		return extraA;
	}
	/** a link too long for its line carries on as a copy of itself */
	protected TextRun split(String rest) {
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
	public final void setCaption(String h) {
		this.caption = h;
	}
	public static boolean isBoxedItem(Widget c1) {
		if (c1 instanceof ActionItem && ((ActionItem) c1).boxed) {
			return true; 
		}
		return false;
	}
	
	public static boolean hasPages(Widget c1) {
		if (c1 instanceof ActionItem && ((ActionItem) c1).pageUrls != null) {
			return true; 
		}
		return false;
	}

	public static boolean isAnimating(Widget c1) {
		if (c1 instanceof ActionItem && ((ActionItem) c1).state == 5) {
			return true; 
		}
		return false;
	}

	public static boolean isInitialized(Widget c1) {
		if (c1 instanceof ActionItem && ((ActionItem) c1).initialized) {
			return true; 
		}
		return false;
	}

	public final String getCaption() {
		return caption;
	}

	public int getWidth() {
		if (this instanceof ActionItem && (fromResources || ((ActionItem)this).fromCache) ||
				ActionItem.isBoxedItem(this)) {
			return bounds.getWidth();
		}
		return super.getWidth();
	}
	public final Tile getFirstFrame() {
		return animation.getFirstFrame();
	}
	/** sets the ID for this action button */
	public final void setItemId(String id) {
		itemId = id;
	}
	public final void setSkipped(boolean b) {
		this.skipped = b;
	}
}
