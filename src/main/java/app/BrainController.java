/*
 * Shows a selectable grid of animated smile icons cut from one sprite sheet, and keeps static
 * tables that link text codes, icon slots and smile ids (numbered from 1000) to each other. init
 * attaches input, sizes the panel, slices the sheet into Animation slots and reads the display
 * names. layout then fixes the grid shape and cursor, after which paint, processInput, selectAt
 * and handlePointer read and move selectedIndex. The static image lookups go through the instance
 * set by init, so they need init to have run first. Names live in two arrays: loadedSmileNames
 * holds the MapData defaults, and smileNames holds the names in use, which may come from storage
 * and are written back by saveNames.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GameSettings;
import app.galaxy.MapData;
import app.galaxy.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** menu with a grid of smiles to pick from */
public final class BrainController extends BurnData {

	static {
		// The tables are filled at class load, so text lookups such as findLink and
		// matchesSmile work before any menu is built.
		Static.regClass(30);
		initTables();
	}

	/**
	 * Index into smileSizes and smileImages for getSmileImage and getCurrentSmileSize; loadSmiles
	 * allocates only set 0, and initTables resets this to 0.
	 */
	public static int currentSet;

	/** arrays of Animations contain all smiles */
	private Animation[][] smileImages;

	/**
	 * Set first by loadSmileImage from the sheet dimensions, then overwritten by layout with the
	 * grid shape on screen.
	 */
	private int rows;
	private int cols;

	/** sizes of the smiles for each set */
	public static int[] smileSizes;
	/** index of the currently selected smile */
	private int selectedIndex;
	/** codes for each smile */
	private static String[] smileCodes;
	/** icon index for each smile code */
	private static int[] smileIconIds;
	/** icons shown in the grid, without duplicates */
	private static int[] visibleIds;

	/**
	 * loadedSmileNames holds the MapData defaults; smileNames holds the names in use and is
	 * indexed in step with smileIds.
	 */
	public static String[] loadedSmileNames;
	public static String[] smileNames;
	/**
	 * Smile ids minus 1000, in the same order as smileNames; its length fixes smileCount.
	 */
	private static int[] smileIds;
	public static int smileCount;
	private Displayable display;
	/**
	 * Screen position of the first cell, set by layout only after the panel has been centered.
	 */
	private int gridX;
	private int gridY;
	/**
	 * Smile size plus 2; the distance between cells in drawing and hit testing is cellSize + 2.
	 */
	private int cellSize;
	/**
	 * The keyboard cursor; after every move selectedIndex is rebuilt as rowCursor * cols +
	 * colCursor.
	 */
	private int rowCursor;
	private int colCursor;
	/** the current smile menu */
	public static BrainController instance;
	public static boolean largeMode;

	/**
	 * attach must run before setText, because layoutText reads the icon settings it loads.
	 * instance is set before loadSmiles fills this object's slots. itemCount is visibleIds.length,
	 * so the grid shows each icon once even when several codes share it.
	 */
	public final void init(KeyMapper input, int parentWidth, int parentHeight) {
		super.attach(input);
		instance = this;
		// Setup the dimension symmetric with the parent.
		setSize(parentWidth, parentHeight);
		setFont(3, 2);
		setText(MapData.lookup(MapData.smilesTitle));
		loadSmiles();
		itemCount = visibleIds.length;
		loadSmileNames();
	}

	/**
	 * Refreshes the defaults from MapData, then loads the saved names or, when nothing is saved,
	 * copies the first smileCount defaults. When saved names exist and earlier defaults were held,
	 * every saved name still equal to its old default is replaced by the new default, so the names
	 * the user never edited follow the new defaults while edited ones stay. The names are stored
	 * again only after such a replacement.
	 */
	public static void loadSmileNames() {
		// previous default names
		String[] savedNames = loadedSmileNames;
		String[] names = MapData.smileNames();
		// A fresh array is filled, so loadedSmileNames never shares storage with the array MapData
		// returned.
		loadedSmileNames = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			loadedSmileNames[i] = names[i];
		}
		boolean result = loadSavedSmiles();
		if (!result) {
			// MapData must supply at least smileCount names here, or arraycopy throws.
			smileNames = new String[smileCount];
			System.arraycopy(loadedSmileNames, 0, smileNames, 0, smileCount);
		} else {
			if (savedNames != null) {
				boolean change = false;
				for (int i = 0; i < smileCount; i++) {
					// For example, when the saved name equals the old default, the new default
					// takes its place, while a name the user typed is kept.
					if (smileNames[i].equals(savedNames[i])) {
						smileNames[i] = loadedSmileNames[i];
						change = true;
					}
				}
				if (change == true) {
					saveNames();
				}
			}
		}
	}

	/**
	 * Matches keyword exactly, as String.equals does, against the aliases MapData lists for the
	 * smile's position in smileIds. For example, id 1017 becomes 17, which is smileIds[0], so
	 * MapData.aliases(0) is checked. An id missing from smileIds gives false.
	 */
	public static boolean matchesSmile(int smileNumber, String keyword) {
		// small hack for Ovi phone
		if (Midlet.fnIsVersionOvi() && smileNumber == 1035 && MapData.lookup(MapData.oviKey).equals(keyword))
			return true;
		smileNumber -= 1000;
		// find
		int pos = -1;
		for (int i = 0; i < smileIds.length; i++) {
			if (smileIds[i] == smileNumber) {
				pos = i;
				break;
			}
		}
		if (pos < 0)
			return false;
		// find matches
		String[] matches = MapData.aliases(pos);
		for (int i = 0; i < matches.length; i++) {
			if (matches[i].equals(keyword))
				return true;
		}
		return false;
	}

	/** loads all smiles images */
	private void loadSmiles() {
		Midlet.sout("load smiles");
		String path = "/res/smiles/sm";
		String suffix;
		// size is always 240, which is above 176, so the "2" sheet, "/res/smiles/sm2", is the one
		// loaded.
		int size = Math.min(240, 320);
		if (size <= 176)
			suffix = "1";
		else
			suffix = "2";

		GameSettings.checkModeOne();

		if (GameSettings.useCache == true)
			largeMode = true;
		else
			largeMode = false;

		// Only one set of 66 slots is allocated. Slots the sheet has no cells for stay null.
		smileImages = new Animation[1][66];
		smileSizes = new int[1];

		GameSettings.checkModeOne();

		loadSmileImage(0, path + suffix);
	}

	/**
	 * loads an image and makes slices
	 */
	private void loadSmileImage(int setIndex, String path) {
		Image image = BoardData.loadImage(path);
		// With no image, smileSizes[0] stays 0 and every slot stays null.
		if (image == null) {
			new Exception("load smiles error, img == null, index = " + setIndex + ", file = " + path)
					.printStackTrace();
			return;
		}
		// The cell size is a quarter of the sheet width, so the sheet is always read as 4 columns.
		// For example, a 128 by 256 sheet gives 32-pixel cells, cols 4 and rows 8, which is 32
		// slots.
		smileSizes[setIndex] = image.getWidth() / 4;
		int size = smileSizes[setIndex];
		cols = image.getWidth() / size;
		rows = image.getHeight() / size;
		int count = 0;
		// Cells are sliced in row-major order, so slot number = row * 4 + col, and that slot
		// number is the icon index used by the tables.
		for (int row = 0; row < rows; ++row)
			for (int col = 0; col < cols; ++col) {
				// Make a slice from an image.
				Image img = Image.createImage(image, col * size, row * size, size, size, Sprite.TRANS_NONE);
				// create and setup animation for slice
				smileImages[setIndex][count] = new Animation(img, 1, 0);
				++count;
				if (count >= 66)
					break;
			}
	}

	/** draws the smile grid */
	public final int paint(Graphics g) {
		// The base paint draws the panel and title; -1 means the panel is inactive, and the grid
		// is skipped.
		int ret = super.paint(g);
		if (ret == -1) return -1;
		int x, y;
		// Cell i sits at column i % cols and row i / cols. For example, with cols 7 and cellSize
		// 26 (a step of 28), i = 9 is at column 2, row 1, so x = gridX + 56 and y = gridY + 28.
		for (int i = 0; i < itemCount; i++) {
			x = gridX + (i % cols) * (cellSize + 2);
			y = gridY + (i / cols) * (cellSize + 2);
			if (i == selectedIndex) {
				g.setColor(Colors.colorBackground);
				g.fillRect(x, y, smileSizes[0] + 2, smileSizes[0] + 2);
			}
			// Every visible animation is advanced once per paint and then drawn at the middle of
			// its cell.
			smileImages[0][visibleIds[i]].advance();
			smileImages[0][visibleIds[i]].draw(g, x + (cellSize >> 1), y + (cellSize >> 1));
		}
		return 0;
	}

	public final void setDisplay(Displayable disp) {
		this.display = disp;
	}

	public final Displayable getDisplay() {
		return display;
	}

	public final void layout() {
		// Example: with 24-pixel smiles and width 240, cellSize is 26 and the step is 28. cols =
		// 220 / 28 = 7, and width shrinks to 7 * 28 + 20 = 216. With 32 items, rows = 4 plus 1 for
		// the remainder = 5. width must leave room for at least one column, or the division by
		// cols fails.
		this.cellSize = smileSizes[0] + 2;
		//=== prepare the width to have enough space on both sides
		this.cols = (width - 20) / (cellSize + 2);
		this.width = cols * (cellSize + 2) + 20;
		//=== prepare the height to cover all grid
		this.rows = itemCount / cols;
		if (itemCount % cols != 0)
			rows++;
		this.height = rows * (cellSize + 2) + 16 + getTitleHeight();
		// layoutGrid computes pageSize and contentHeight and centers the panel; gridX and gridY
		// are only set after it, because they depend on the centered posX and posY.
		layoutGrid(cellSize + 2, 8, 8);
		// compute the position
		layoutCentered();
		// make few more indents
		gridX = posX + 8;
		gridY = posY + 8 + getTitleHeight();
		// init cursors
		selectedIndex = 0;
		rowCursor = 0;
		colCursor = 0;
	}

	/** handles keys, returns the new state: 4 on select, 2 on right soft key, else 0 */
	public final int processInput() {
		// An inactive or disabled panel ignores keys and reports 0.
		if (super.processInput() == -1)
			return 0;
		// state is cleared on every call, so a select reports 4 only for the call that sees it.
		state = 0;
		int code = input.getState();
		if (input.isDown()) {
			// move cursor down by a row, wrapping to the first row
			rowCursor++;
			if (rowCursor > rows - 1) {
				rowCursor = 0;
			}
			selectedIndex = rowCursor * cols + colCursor;
			// This handles a short last row. With cols 7 and 32 items, the last row holds indices
			// 28 to 31; moving down from index 26 (row 3, column 5) gives 33, so the cursor wraps
			// to row 0, index 5.
			if (selectedIndex > itemCount - 1) {
				rowCursor = 0;
				selectedIndex = colCursor;
			}
		} else if (input.isUp()) {
			// move cursor up by a row, wrapping to the last row
			rowCursor--;
			if (rowCursor < 0) {
				rowCursor = rows - 1;
			}
			selectedIndex = rowCursor * cols + colCursor;
			if (selectedIndex > itemCount - 1) {
				// Same grid: going up from row 0, column 5 lands on 33, so the cursor drops to row
				// 32 / 7 - 1 = 3, index 26.
				rowCursor = itemCount / cols - 1;
				selectedIndex = rowCursor * cols + colCursor;
			}
		} else if (input.isLeft()) {
			// move cursor left by a column, wrapping to the last column
			colCursor--;
			if (colCursor < 0) {
				colCursor = cols - 1;
			}
			selectedIndex = rowCursor * cols + colCursor;
			if (selectedIndex > itemCount - 1) {
				// Same grid: going left from column 0 on row 4 lands on 34, so colCursor becomes
				// 32 % 7 - 1 = 3, index 31, which is the last item.
				colCursor = itemCount % cols - 1;
				selectedIndex = rowCursor * cols + colCursor;
			}
		} else if (input.isRight()) {
			// move cursor right by a column, wrapping to the first column
			colCursor++;
			if (colCursor > cols - 1) {
				colCursor = 0;
			}
			selectedIndex = rowCursor * cols + colCursor;
			if (selectedIndex > itemCount - 1) {
				colCursor = 0;
				selectedIndex = rowCursor * cols;
			}
		} else {// no cursor key: check the select and soft keys
			// Select and left soft key both report 4; the right soft key reports 2.
			if (KeyMapper.isSelectCode(code) || KeyMapper.isLeftSoftCode(code)) {
				state = 4;
			} else if (KeyMapper.isRightSoftCode(code))
				state = 2;
		}
		return state;
	}

	public final String getSelectedSmileCode() {
		int idx = 0;
		// Maps the grid cell to its icon slot through visibleIds, then returns the first code
		// whose smileIconIds entry names that slot. For example, cell 0 holds slot 0, and the
		// first code using slot 0 is ":)". If no code matches, idx stays 0 and smileCodes[0] is
		// returned.
		if (selectedIndex >= 0 && selectedIndex <= smileCodes.length) {
			int index = visibleIds[selectedIndex];
			for (int i = 0; i < smileCodes.length; i++) {
				if (smileIconIds[i] == index) {
					idx = i;
					break;
				}
			}
			return smileCodes[idx];
		}
		return null;
	}

	public final void selectAt(int x, int y) {
		// tapState ends as -1 for a point outside the grid or on an empty cell, 0 when a
		// different cell was selected, and 1 when the tapped cell was already selected.
		tapState = -1;
		// check the control bounds
		if (x < gridX || x >= gridX + cols * (cellSize + 2))
			return;
		if (y < gridY || y > gridY + rows * (cellSize + 2))
			return;
		// compute the index using the col/row of the mouse coord.
		x -= gridX;
		y -= gridY;
		// With a step of 28 and cols 7, an offset of (60, 30) gives column 2, row 1, so idx = 2 +
		// 7 = 9.
		int idx = x / (cellSize + 2) + (y / (cellSize + 2)) * cols;
		// correct for range
		if (idx > itemCount - 1)
			return;
		tapState = 0;
		int previous = selectedIndex;
		selectedIndex = idx;
		rowCursor = idx / cols;
		colCursor = idx % cols;
		if (selectedIndex == previous)
			tapState = 1;
	}

	public final int handlePointer(int x, int y) {
		int state = super.handlePointer(x, y);
		if (state < 0)
			return 0;
		// 2 from the base means the title icon was hit; the key code is pushed into input for the
		// next processInput, and the tap is consumed.
		if (state == 2) {
			input.setKey(262144);
			return 0;
		}
		// nothing under the pointer
		if (tapState < 0)
			return 0;
		// menus with needsSecondTap act only on a second click on the same smile
		if (needsSecondTap && tapState <= 0)
			return 0;
		return 1;
	}

	/** retrieves the frame with the smiley */
	public static Animation getAnimation(int smileId) {
		return getSmileAt(0, smileId);
	}

	public static Tile getSmileSprite(int smileId) {
		return getSpriteAt(0, smileId);
	}

	private static Tile getSpriteAt(int setIndex, int smileId) {
		Animation anim = getSmileAt(setIndex, smileId);
		if (anim == null) return null;
		return anim.getTile();
	}

	private static Animation getSmileAt(int setIndex, int smileId) {
		// Ids 1000 to 1065 map to slots 0 to 65; anything else, or a slot the sheet did not fill,
		// gives null. This reads instance, so init must have run.
		smileId -= 1000;
		if (smileId < 0 || smileId >= 66)
			return null;
		return instance.smileImages[setIndex][smileId];
	}

	/** returns the image of a smiley */
	public static Image getSmileImage(int smileId) {
		// Unlike the other getters, this one uses currentSet instead of set 0.
		Tile spr = getSpriteAt(currentSet, smileId);
		if (spr == null) return null;
		return spr.getImage();
	}

	/** finds the earliest smile code in the text; returns code, position and smile id */
	public static String[] findLink(String text) {
		// Every code is searched with indexOf and the earliest start is kept; because the test is
		// strictly less than, a tie goes to the code listed first. For example, "hi :)" finds ":)"
		// at 3 and returns {":)", "3", "1000"}, since its icon slot is 0. Empty text, or text with
		// no code, returns null.
		int pos, minPos = text.length();
		int match = -1;
		for (int i = 0; i < smileCodes.length; i++) {
			pos = text.indexOf(smileCodes[i]);
			if (pos >= 0 && pos < minPos) {
				minPos = pos;
				match = i;
			}
		}
		if (match >= 0) {
			return new String[]{smileCodes[match], String.valueOf(minPos), String.valueOf(1000 + smileIconIds[match])};
		}
		return null;
	}

	public static int getSmileCount() {
		return smileCount;
	}

	public static int getSmileId(int idx) {
		if (idx >= 0 && idx < smileCount)
			return 1000 + smileIds[idx];
		return -1;
	}

	public static String getSmileName(int idx) {
		if (idx >= 0 && idx < smileCount)
			return smileNames[idx];
		return null;
	}

	/** returns the default smile name by smile id number */
	public static String defaultName(int smileId) {
		// Returns the default from loadedSmileNames, not the name in use.
		smileId -= 1000;
		int idx = -1;
		for (int i = 0; i < smileCount; i++) {
			if (smileIds[i] == smileId) {
				idx = i;
				break;
			}
		}
		if (idx < 0)
			return null;
		return loadedSmileNames[idx];
	}

	/** sets the smile name by smile id number */
	public static void setName(String value, int smileId) {
		// Changes only the in-memory name; saveNames must be called to keep it.
		smileId -= 1000;
		int idx = -1;
		for (int i = 0; i < smileCount; i++) {
			if (smileIds[i] == smileId) {
				idx = i;
				break;
			}
		}
		if (idx < 0)
			return;
		smileNames[idx] = value;
	}

	public static void saveNames() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Format: the UTF marker "2", a short count, then that many UTF names. Any write error
			// drops the save silently.
			dos.writeUTF("2");
			dos.writeShort(smileCount);
			for (int i = 0; i < smileCount; i++)
				dos.writeUTF(smileNames[i]);
			dos.flush();
			byte[] result = baos.toByteArray();
			dos.close();
			baos.close();
			// store
			ImageStore.saveSmiles(result);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the format written by saveNames. It returns false for no data, another marker or a
	 * read error. After a failed read, smileNames may already be replaced, but loadSmileNames then
	 * rebuilds it from the defaults. The stored count may differ from smileCount.
	 */
	private static boolean loadSavedSmiles() {
		byte[] data = ImageStore.loadSmiles();
		if (data == null) return false;
		boolean result = false;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		try {
			String version = dis.readUTF();
			if (version.equals("2")) {
				int storedCount = dis.readShort();
				// names a shorter stored list lacks keep their defaults
				smileNames = new String[Math.max(storedCount, smileCount)];
				System.arraycopy(loadedSmileNames, 0, smileNames, 0, smileCount);
				for (int i = 0; i < storedCount; i++)
					smileNames[i] = dis.readUTF();
				result = true;
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
		}
		return result;
	}

	public static int getIconSize() {
		return smileSizes[0];
	}

	public static int getCurrentSmileSize() {
		return smileSizes[currentSet];
	}

	/** returns the id if it is a known smile (or 1046/1032), else 0 */
	public static int filterSmileId(int itemIn) {
		// Examples: 1017 gives 17, which is in smileIds, so 1017 is returned; 1002 gives 2, which
		// is not, so 0; 999 gives -1, so 0. 1046 and 1032 are returned unchecked.
		if (itemIn != 1046 && itemIn != 1032) {
			int itemOut = itemIn;
			// only known smile ids pass
			itemOut -= 1000;
			if (itemOut < 0) {
				itemOut = 0;
			} else {
				int i;
				boolean isFound = false;
				for (i = 0; i < smileIds.length; i++) {
					if (itemOut == smileIds[i]) {
						isFound = true;
						break;
					}
				}
				if (isFound == false) {
					itemOut = 0;
				} else {
					itemOut = itemIn;
				}
			}
			return itemOut;
		}
		return itemIn;
	}

	public static void initTables() {
		currentSet = 0;
		// smileCodes and smileIconIds are parallel and must stay the same length. Every icon slot
		// in smileIconIds and visibleIds must be below 66, and the order of smileIds fixes the
		// order of the stored names.
		smileCodes = new String[]{"0:)", "0:-)", "{:)", "<:)", "<:-)", ":)", ":-)", ":]", ";)", ";-)",
		":D", ":p", ":\u0440", ":\u0420", ":P",
				"\u041e:}", "O:}", ":(", ":\u043e", ":o", ":|", ":-/", ":\\", "\u043e_\u041e", "o_O",
				":[", "\u0425(", "X(", ":\u041e", ":O",
				"()", "(-)", "\\_/", "]:->",
				"^_^", ":-.", ":-*", ":-!",
				"8-)", "%)", "%D",
				"(*)", "(|)", "(I)", "@}", "(d=)", "(q=)",
				"8(", "8-(", "(:@", "(.)(.)", "@=", "..|.."};

		smileIconIds = new int[]{52, 52, 53, 53, 53, 0, 0, 1, 3, 3, 4, 5, 5, 5, 5, 7, 7, 8, 9,
				9, 10, 11, 12, 13, 13, 14, 15, 15, 16, 16, 17, 18, 19, 20, 21,
				22, 23, 40, 41, 42, 45,
				47, 48, 48,
				49, 50, 51,
				54, 54,
				55, 57, 56, 59};

		visibleIds = new int[]{0, 1, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
				21, 22, 23, 40, 41, 42, 45,
				50, 51,
				52, 53, 54, 55};

		smileIds = new int[]{17, 18, 0, 1, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 21, 65,
				22, 40, 41, 42, 45, 25, 24, 44, 26, 27, 43, 58, 39, 61, 28, 29, 30, 31, 63, 62, 64,
				36, 19, 60, 33, 34, 35, 37, 38};
		smileCount = smileIds.length;
	}
}
