/*
 * Holds the app's settings and stored profiles as static state, builds the scrollable settings
 * screen from them, and keeps both in the record store. attachScreen turns each setting into an
 * OptionItem row. selectOption and the scroll and selection methods edit those rows. applyItems
 * copies the rows back into the fields and saves them. saveSettings and loadSettings write and
 * read one ordered settings record; persist and loadProfiles do the same for the profile record,
 * which keeps the most recent profile first. Help tips are queued with addHelpLine, fixed by
 * showHelp and shown in turn by update.
 */
package app.galaxy;

import app.Static;
import app.MessageList;
import app.ChatData;
import app.Colors;
import app.KeyMapper;
import app.HitTest;
import app.ResourceManager;
import app.ImageStore;
import app.OptionItem;
import app.ItemList;
import app.BurnData;
import app.SceneManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSettings
{
	public static int selectedId;
	public static String selectedName;
	public static String selectedAddress;
	public static int selectedSlot;
	public static boolean autoConnect;
	public static boolean vibrateOn;
	public static boolean notifyOn;
	public static boolean customSkin;
	public static boolean autoScroll;
	public static int sizeLevel;
	public static int pageSizeIndex;
	public static boolean soundOn;
	public static boolean showHints;
	public static String userName;
	public static String tag;
	public static String primaryCode;
	public static String primaryLabel;
	public static String secondaryCode;
	public static String secondaryLabel;
	public static boolean hasSecondary;
	public static boolean timestampsOn;
	public static boolean alertsOn;
	public static boolean chatFrameHidden;
	public static int mode;
	public static boolean ringOn;
	public static boolean loopOn;
	public static boolean showTimes;
	public static boolean compactView;
	/**
	 * 8 means done (isStateDone); -1 and 8 leave out the end-session row, and isStateOpen is true
	 * for -1 and for positive values other than 8.
	 */
	public static int state;
	public static boolean useCache;
	public static boolean autoSave;
	public static boolean invertScroll;
	public static boolean retryOn;
	public static boolean wrapText;
	public static int level;
	public static int versionCode;
	public static String tokenA;
	public static String tokenB;
	public static String tokenC;
	public static String tokenD;
	public static String tokenE;
	public static String tokenF;
	public static char separatorChar;
	/**
	 * The saved* fields are the copy taken by snapshot, which isDirty compares against.
	 */
	public static int savedMode;
	public static String savedTag;
	public static int savedState;
	public static boolean savedUseCache;

	/**
	 * Each *Item field is a fixed row index given by initFields; the order of the calls there is
	 * the order of the rows on screen.
	 */
	private static int vibrateItem;
	private static int autoConnectItem;
	private static int showTimesItem;
	private static int sizeItem;
	private static int soundItem;
	private static int notifyItem;
	private static int autoScrollItem;
	private static int timestampsItem;
	private static int pageSizeItem;
	private static int chatFrameItem;
	private static int hintsItem;
	private static int loopItem;
	private static int compactViewItem;
	private static int autoSaveItem;
	private static int cacheItem;
	private static int invertItem;
	private static int retryItem;
	private static int wrapItem;
	private static int alertItem;
	private static int modeItem;
	private static int tagItem;
	private static int ringsItem;
	private static int levelItem;
	private static int helpItem;
	public static int reconnectItem;
	public static int clearCacheItem;
	/**
	 * The *Slot fields are the unshifted indices; attachScreen copies them into the matching
	 * public *Item fields and moves those up by one when the end-session row is left out.
	 */
	private static int endSessionSlot;
	private static int loginSlot;
	private static int profileSlot;
	private static int changeProfileSlot;
	public static int endSessionItem;
	public static int loginItem;
	public static int profileItem;
	public static int changeProfileItem;
	/**
	 * Row totals: 28 without a user name (login and profile share a slot) and 29 with one, before
	 * the end-session adjustment.
	 */
	private static int countWithoutUser;
	private static int countWithUser;
	/**
	 * Hidden rows are still built but get no bounds, take no vertical space, are not painted and
	 * are skipped by selectNext and selectPrevious.
	 */
	public static boolean[] itemHidden;
	public static String[] itemLabels;
	public static OptionItem[] items;
	public static int selectedIndex;
	public static int itemCount;
	/**
	 * True while attachScreen is building rows, so paint draws nothing until the layout is
	 * complete.
	 */
	public static boolean layoutPending;
	/**
	 * Set once rows exist; the next attachScreen then applies their current choices before it
	 * rebuilds them.
	 */
	public static boolean rowsBuilt;
	public static int[] pageSizes;
	private static String[] pageSizeLabels;
	public static int itemCounter;
	public static HitTest screen;
	public static KeyMapper keyInput;
	/**
	 * Bit set read and cleared by consumePendingFlags: 1 notify changed, 4 cache changed without a
	 * mode change, 8 vibrate turned off, 16 tag changed, 32 auto-save changed.
	 */
	public static int pendingFlags;
	private static Vector names;
	private static Vector addresses;
	private static Vector ids;
	public static boolean helpEnabled;
	public static String helpVersion;
	public static String helpText;
	public static String[] helpLines;
	public static int helpIndex;
	/**
	 * Help lines queued by addHelpLine until showHelp turns them into helpLines.
	 */
	private static Vector helpPending;
	public static int helpDelay;
	public static int helpHold;
	/** players of the message, alert and ring sounds, made on the first sound */
	private static TimerCounter[] sounds;

	static {
		Static.regClass(39);
		// Assigns the row indices and creates the profile and help vectors before any other member
		// runs.
		initFields();
	}

	/**
	 * Post-increment, so the calls in initFields hand out 0, 1, 2 and so on in order.
	 */
	private static int nextIndex() {
		return itemCounter++;
	}

	public static boolean isStateDone() {
		boolean _ret = false;
		if (state == 8) {
			_ret = true;
		}

		return _ret;
	}

	/**
	 * Does nothing until attachScreen has given a screen; otherwise rebuilds every row with the
	 * current settings.
	 */
	public static void rebuild() {
		if (screen == null) {
			return;
		}

		attachScreen(screen, keyInput);
	}

	/**
	 * The row count depends on the user name and the state. With a user and the end-session row,
	 * the rows are 0..28, with end session at 26, profile at 27 and change profile at 28. Without
	 * a user and with state -1, the offset is -1: there are 27 rows, no end-session row, and login
	 * moves to 26.
	 */
	public static void attachScreen(HitTest hitTest, KeyMapper keyMapper) {
		screen = hitTest;
		keyInput = keyMapper;

		// Keeps edits made on the current rows; applyItems also saves them and clears rowsBuilt.
		if (rowsBuilt) {
			applyItems();
		}

		rowsBuilt = true;
		layoutPending = true;
		boolean _hasUser = userName.length() > 0;
		boolean _includeSession = false;
		if (state != -1 && state != 8) {
			_includeSession = true;
		}

		int _sessionOffset = 0;
		if (_includeSession) {
			_sessionOffset = 0;
		} else {
			_sessionOffset = -1;
		}

		if (_hasUser) {
			itemCount = countWithUser;
		} else {
			itemCount = countWithoutUser;
		}

		itemCount += _sessionOffset;
		items = new OptionItem[itemCount];
		endSessionItem = endSessionSlot;
		loginItem = loginSlot;
		profileItem = profileSlot;
		changeProfileItem = changeProfileSlot;
		itemLabels = new String[itemCount];
		// Labels are stored by row index, so every index below must be less than itemCount; the
		// end-session and login/profile rows are placed after the shift.
		itemLabels[autoConnectItem] = MapData.getText(MapData.LABEL_AUTO_CONNECT);
		itemLabels[showTimesItem] = MapData.getText(MapData.LABEL_SHOW_TIMES);
		itemLabels[vibrateItem] = MapData.getText(MapData.LABEL_VIBRATE);
		itemLabels[notifyItem] = MapData.getText(MapData.LABEL_NOTIFY);
		itemLabels[autoScrollItem] = MapData.getText(MapData.LABEL_AUTO_SCROLL);
		itemLabels[sizeItem] = MapData.getText(MapData.LABEL_SIZE);
		itemLabels[soundItem] = MapData.getText(MapData.LABEL_SOUND);
		itemLabels[hintsItem] = MapData.getText(MapData.LABEL_HINTS);
		itemLabels[tagItem] = MapData.getText(MapData.LABEL_TAG);
		itemLabels[timestampsItem] = MapData.getText(MapData.LABEL_TIMESTAMPS);
		itemLabels[alertItem] = MapData.getText(MapData.LABEL_ALERT);
		itemLabels[pageSizeItem] = MapData.getText(MapData.LABEL_PAGE_SIZE);
		itemLabels[chatFrameItem] = MapData.getText(MapData.LABEL_CHAT_FRAME);
		itemLabels[modeItem] = MapData.getText(MapData.LABEL_MODE);
		itemLabels[ringsItem] = MapData.getText(MapData.LABEL_RINGS);
		itemLabels[reconnectItem] = MapData.getText(MapData.LABEL_RECONNECT);
		itemLabels[loopItem] = MapData.getText(MapData.LABEL_LOOP);
		itemLabels[compactViewItem] = MapData.getText(MapData.LABEL_COMPACT_VIEW);
		itemLabels[cacheItem] = MapData.getText(MapData.LABEL_CACHE);
		itemLabels[autoSaveItem] = MapData.getText(MapData.LABEL_AUTO_SAVE);
		itemLabels[invertItem] = MapData.getText(MapData.LABEL_INVERT);
		itemLabels[retryItem] = MapData.getText(MapData.LABEL_RETRY);
		itemLabels[wrapItem] = MapData.getText(MapData.LABEL_WRAP);
		itemLabels[levelItem] = MapData.getText(MapData.LABEL_LEVEL);
		itemLabels[clearCacheItem] = MapData.getText(MapData.LABEL_CLEAR_CACHE);
		itemLabels[helpItem] = MapData.getText(MapData.LABEL_HELP);
		if (_sessionOffset == 0) {
			itemLabels[endSessionItem] = MapData.getText(MapData.LABEL_END_SESSION);
		} else {
			endSessionItem = -1;
		}

		loginItem += _sessionOffset;
		profileItem += _sessionOffset;
		changeProfileItem += _sessionOffset;
		if (!_hasUser) {
			// With a user, loginItem equals profileItem, so the profile label takes the shared
			// slot; without a user, only the login label is set.
			itemLabels[loginItem] = MapData.getText(MapData.LABEL_LOGIN);
		} else {
			itemLabels[profileItem] = MapData.getText(MapData.LABEL_PROFILE);
			itemLabels[changeProfileItem] = MapData.getText(MapData.LABEL_CHANGE_PROFILE);
		}

		itemHidden = new boolean[itemCount];
		// Vibrate, cache and wrap rows are always hidden; invert shows only in touch mode and
		// clear-cache only when a cache is available.
		itemHidden[vibrateItem] = true;
		GalaxyCanvas.isCameraOpen();
		itemHidden[cacheItem] = true;
		if (!GalaxyCanvas.touchMode) {
			itemHidden[invertItem] = true;
		}

		itemHidden[wrapItem] = true;
		if (!GalaxyCanvas.cacheAvailable) {
			itemHidden[clearCacheItem] = true;
		}

		// Index 0 means off and 1 means on, which matches boolToInt when writing rows and
		// isPositive when reading them back.
		String[] _yesNo = new String[]{ MapData.getText(MapData.OPTION_OFF),
				MapData.getText(MapData.OPTION_ON) };
		String[] _tagLabels = MapData.tagChoices(tag);
		String[] _tagOptions = new String[_tagLabels.length];

		for (int i = 0; i < _tagOptions.length; i++) {
			_tagOptions[i] = _tagLabels[i];
		}

		String[] _sizeOptions = new String[]{ MapData.getText(MapData.OPTION_OFF),
				MapData.getText(MapData.OPTION_SIZE_SMALL),
				MapData.getText(MapData.OPTION_SIZE_LARGE) };
		String[] _frameOptions = new String[]{ MapData.getText(MapData.OPTION_HIDDEN),
				MapData.getText(MapData.OPTION_SHOWN) };
		String[] _modeOptions = new String[]{ MapData.getText(MapData.OPTION_MODE_ALT),
				MapData.getText(MapData.OPTION_MODE_DEFAULT) };
		String[] _pageSizeOptions = new String[pageSizeLabels.length];

		for (int i = 0; i < pageSizeLabels.length; i++) {
			_pageSizeOptions[i] = pageSizeLabels[i];
		}

		String[] _levelOptions = new String[]{ MapData.getText(MapData.OPTION_LEVEL_LOW),
				MapData.getText(MapData.OPTION_LEVEL_MEDIUM),
				MapData.getText(MapData.OPTION_LEVEL_HIGH) };
		Image[] _toggleIcons = new Image[2];
		_toggleIcons[0] = ResourceManager.getImage(ResourceManager.UNCHECKED_ID);
		_toggleIcons[1] = ResourceManager.getImage(ResourceManager.CHECKED_ID);
		int _contentHeight = 0;
		int _rowInset = 5;
		int _labelOffset = 5;
		// Visible rows start 5 px below the screen top and step by the row height plus a 3 px gap.
		// In touch mode that is 33 px, so rows sit at top+5, top+38, top+71 and so on.
		int _itemWidth = GalaxyCanvas.screenWidth - 10 - _labelOffset;
		int _yOffset = screen.getTop() + _labelOffset;
		int _itemHeight;
		if (GalaxyCanvas.touchMode) {
			_itemHeight = 30;
		} else {
			_itemHeight = ChatData.getFontHeight(3) + 2;
		}

		int _spacing = 3;
		int _rowHeight = _itemHeight + _spacing;

		for (int i = 0; i < itemCount; i++) {
			String[] _itemOptions = null;
			Image[] _itemIcons = null;
			// these rows carry no value list
			if (i == loginItem || i == changeProfileItem || i == reconnectItem
					|| i == endSessionItem || i == clearCacheItem) {
				_itemOptions = null;
				_itemIcons = null;
			} else if (i == tagItem) {
				_itemOptions = _tagOptions;
				_itemIcons = null;
			} else if (i == sizeItem) {
				_itemOptions = _sizeOptions;
				_itemIcons = null;
			} else if (i == pageSizeItem) {
				_itemOptions = _pageSizeOptions;
				_itemIcons = null;
			} else if (i == chatFrameItem) {
				_itemOptions = _frameOptions;
				_itemIcons = null;
			} else if (i == modeItem) {
				_itemOptions = _modeOptions;
				_itemIcons = null;
			} else if (i == levelItem) {
				_itemOptions = _levelOptions;
				_itemIcons = null;
			} else {
				_itemOptions = _yesNo;
				_itemIcons = _toggleIcons;
			}

			// The last argument is true for every row without the shared on/off list, that is, for
			// choice rows and action rows.
			items[i] = new OptionItem(keyInput, itemLabels[i], _itemOptions,
					_itemIcons, _itemOptions != _yesNo);
			if (!itemHidden[i]) {
				items[i].setBounds(_rowInset, _yOffset, _itemWidth, _itemHeight,
						true);
				items[i].onFocusChange(_yOffset);
				// Sets value 1 on the login row, or 2 on the profile row when a user is set, since
				// both use the same index.
				if (i == loginItem) {
					if (!_hasUser) {
						items[i].setValue(1);
					} else {
						items[i].setValue(2);
					}
				}

				_yOffset += _rowHeight;
			}
		}

		// Uses the bottom of the last row, which is a login or change-profile row and is never
		// hidden, so the height covers all visible rows.
		_contentHeight = items[itemCount - 1].getBottom()
				- screen.getTop() + _labelOffset;
		// Keeps an earlier selection in range when the list shrinks, for example from 29 rows to
		// 27.
		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}

		layoutPending = false;
		int _scrollY = screen.getTop() + 2;
		int _scrollHeight = screen.getHeight() - 4;
		int _scrollX = GalaxyCanvas.screenWidth - 7 - -2;
		GalaxyCanvas.scrollBar.setBounds(_scrollX, _scrollY, _scrollHeight);
		GalaxyCanvas.scrollBar.setRange(screen.getHeight(), _contentHeight);
		GalaxyCanvas.scrollBar.setPosition(0);
		// A zero delta scrolls the selected row into view after the bar has been reset to the top.
		scrollBy(0);
		GalaxyCanvas.redraw();
		// Shows the stored values in the rows; chat frame is shown as 1 when not hidden, and size,
		// page size, mode and level use their values directly as option indices.
		int _optionIndex = boolToInt(autoConnect);
		items[autoConnectItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(showTimes);
		items[showTimesItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(vibrateOn);
		items[vibrateItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(notifyOn);
		items[notifyItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(autoScroll);
		items[autoScrollItem].setSelection(_optionIndex);
		_optionIndex = MapData.indexOfTag(tag);
		items[tagItem].setSelection(_optionIndex);
		_optionIndex = sizeLevel;
		items[sizeItem].setSelection(_optionIndex);
		_optionIndex = pageSizeIndex;
		items[pageSizeItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(soundOn);
		items[soundItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(showHints);
		items[hintsItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(timestampsOn);
		items[timestampsItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(alertsOn);
		items[alertItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(!chatFrameHidden);
		items[chatFrameItem].setSelection(_optionIndex);
		_optionIndex = mode;
		items[modeItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(ringOn);
		items[ringsItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(loopOn);
		items[loopItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(compactView);
		items[compactViewItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(useCache);
		items[cacheItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(autoSave);
		items[autoSaveItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(invertScroll);
		items[invertItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(retryOn);
		items[retryItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(wrapText);
		items[wrapItem].setSelection(_optionIndex);
		_optionIndex = level;
		items[levelItem].setSelection(_optionIndex);
		_optionIndex = boolToInt(helpEnabled);
		items[helpItem].setSelection(_optionIndex);
	}

	public static void snapshot() {
		savedMode = mode;
		savedTag = tag;
		savedState = state;
		savedUseCache = useCache;
	}

	/**
	 * Compares current values with the snapshot. A cache change on its own sets flag 4 and reports
	 * not dirty; together with a mode change it reports dirty. Otherwise a change of mode or state
	 * is dirty, and so is a tag change, but only while connected.
	 */
	public static boolean isDirty() {
		boolean _dirty = false;
		if (useCache != savedUseCache) {
			if (mode != savedMode) {
				_dirty = true;
			} else {
				pendingFlags |= 4;
				return false;
			}

			return _dirty;
		}

		if (mode != savedMode
				|| (!tag.equals(savedTag)
						&& GalaxyCanvas.isConnected())
				|| state != savedState) {
			_dirty = true;
		} else {
			_dirty = false;
		}

		return _dirty;
	}

	/**
	 * Returns the flags gathered since the last call and clears them, so each change is reported
	 * once.
	 */
	public static int consumePendingFlags() {
		int _flags = pendingFlags;
		pendingFlags = 0;
		return _flags;
	}

	/**
	 * Reads each row back into its field and pushes some of them into the live views. It then
	 * saves both the profile record and the settings record. Each row index must exist in items,
	 * so this runs only after attachScreen has built them.
	 */
	public static void applyItems() {
		int _optionIndex = items[autoConnectItem].getSelection();
		autoConnect = isPositive(_optionIndex);
		_optionIndex = items[showTimesItem].getSelection();
		showTimes = isPositive(_optionIndex);
		_optionIndex = items[vibrateItem].getSelection();
		vibrateOn = isPositive(_optionIndex);
		_optionIndex = items[notifyItem].getSelection();
		boolean _previous = notifyOn;
		notifyOn = isPositive(_optionIndex);
		// Only a real change of the notify choice raises flag 1.
		if (notifyOn != _previous) {
			pendingFlags |= 1;
		}

		_optionIndex = items[autoScrollItem].getSelection();
		autoScroll = isPositive(_optionIndex);
		GalaxyCanvas.chatLog.setAutoScroll(autoScroll);
		_optionIndex = items[tagItem].getSelection();
		tag = MapData.tagAt(_optionIndex);
		sizeLevel = items[sizeItem].getSelection();
		_optionIndex = items[soundItem].getSelection();
		soundOn = isPositive(_optionIndex);
		_optionIndex = items[hintsItem].getSelection();
		showHints = isPositive(_optionIndex);
		_optionIndex = items[timestampsItem].getSelection();
		timestampsOn = isPositive(_optionIndex);
		MessageList.setShowTimestamps(timestampsOn);
		_optionIndex = items[alertItem].getSelection();
		alertsOn = isPositive(_optionIndex);
		pageSizeIndex = items[pageSizeItem].getSelection();
		// The page-size row's index selects from pageSizes; for example, 2 gives 100 entries in
		// the chat log.
		GalaxyCanvas.chatLog.setMaxEntries(pageSizes[pageSizeIndex]);
		_optionIndex = items[chatFrameItem].getSelection();
		chatFrameHidden = !isPositive(_optionIndex);
		mode = items[modeItem].getSelection();
		_optionIndex = items[ringsItem].getSelection();
		ringOn = isPositive(_optionIndex);
		_optionIndex = items[loopItem].getSelection();
		loopOn = isPositive(_optionIndex);
		_optionIndex = items[compactViewItem].getSelection();
		compactView = isPositive(_optionIndex);
		_optionIndex = items[cacheItem].getSelection();
		useCache = isPositive(_optionIndex);
		_optionIndex = items[autoSaveItem].getSelection();
		autoSave = isPositive(_optionIndex);
		_optionIndex = items[invertItem].getSelection();
		invertScroll = isPositive(_optionIndex);
		_optionIndex = items[retryItem].getSelection();
		retryOn = isPositive(_optionIndex);
		_optionIndex = items[wrapItem].getSelection();
		_previous = wrapText;
		wrapText = isPositive(_optionIndex);
		level = items[levelItem].getSelection();
		GalaxyCanvas.ownAvatar.setStatus(level);
		_optionIndex = items[helpItem].getSelection();
		helpEnabled = isPositive(_optionIndex);
		// persist(false, true) also moves the selected profile to the front of the profile lists.
		persist(false, true);
		saveSettings();
		// Marks the rows as already applied, so the next attachScreen does not save them a second
		// time.
		rowsBuilt = false;
	}

	public static void paint(Graphics graphics) {
		// Skips frames while the rows are still being built.
		if (layoutPending) {
			return;
		}

		graphics.setColor(Colors.colorBackground);
		graphics.fillRect(0, 0, GalaxyCanvas.screenWidth,
				GalaxyCanvas.screenHeight);
		screen.paint(graphics);
		// Rows are drawn inside the screen's clip; the clip is reset afterwards so the scroll bar
		// and title bar drawn later are not cut.
		screen.applyClip(graphics);

		for (int i = 0; i < itemCount; i++) {
			if (!itemHidden[i]) {
				// Only the selected row gets the highlight, and its label scroll moves one step
				// each frame.
				if (i == selectedIndex) {
					items[i].paintBackground(graphics, Colors.selectionColor);
					items[i].stepLabelScroll();
				}

				items[i].paintValue(graphics);
			}
		}

		BoardData.resetClip(graphics);
		GalaxyCanvas.scrollBar.draw(graphics);
		BurnData.flush();
		BoardData.drawTiled(graphics, Colors.getImage(Colors.idxBarTrack), 0, 0,
				GalaxyCanvas.screenWidth, 0, 0);
		ChatData.drawString(graphics, MapData.getText(MapData.TITLE_SETTINGS),
				GalaxyCanvas.screenWidth / 2, 1, 1, 3);
	}

	/**
	 * Returns how much the scroll bar moved. When it moved, every row, hidden ones included,
	 * shifts by the change in scroll position, so row bounds keep following the bar.
	 */
	public static int scrollBy(int delta) {
		int _delta = 0;
		boolean _scaled = false;
		// a zero delta scrolls the selected row into view
		if (delta == 0 && selectedIndex >= 0) {
			_delta = items[selectedIndex].getTopOffset(screen.getTop() + 2);
			// A positive top offset is replaced by the offset against the bottom edge, and a
			// negative result there becomes 0.
			if (_delta > 0) {
				_delta = items[selectedIndex].getBottomOffset(
						screen.getBottom() - 2);
				if (_delta < 0) {
					_delta = 0;
				}
			}
		} else {
			// Non-zero deltas come from the user, are passed to the bar as scaled, and have their
			// sign flipped when invert scroll is on.
			_delta = delta;
			_scaled = true;
			if (invertScroll) {
				_delta = -delta;
			}
		}

		int _before = GalaxyCanvas.scrollBar.getScrollPosition();
		int _moved = GalaxyCanvas.scrollBar.scroll(_delta, _scaled);
		if (_moved != 0) {
			GalaxyCanvas.scrollBar.getScrollPosition();

			for (int i = 0; i < itemCount; i++) {
				items[i].shiftBy(0, GalaxyCanvas.scrollBar.getScrollPosition() - _before);
			}
		}

		return _moved;
	}

	/**
	 * Maps false to 0 and true to 1, the off/on option indices.
	 */
	private static int boolToInt(boolean value) {
		int _ret = 0;
		if (value) {
			_ret = 1;
		}

		return _ret;
	}

	/**
	 * Any index above 0 counts as on, so a choice like size level 2 also reads as true.
	 */
	private static boolean isPositive(int value) {
		boolean _ret = false;
		if (value > 0) {
			_ret = true;
		}

		return _ret;
	}

	public static void saveProfiles() {
		persist(false, true);
	}

	/**
	 * Writes the profile record: autoConnect, selectedId, selectedAddress, selectedName,
	 * selectedSlot, userName, then the names, addresses and ids, each list joined by single
	 * spaces. loadProfiles reads the record in this same order.
	 */
	public static void persist(boolean unused, boolean addSelected) {
		String _savedNames = "";
		String _savedAddresses = "";
		String _savedIds = "";
		// The selected profile is added only when its name is neither "0" nor empty. An entry with
		// the same id is removed first, so each id appears once and the newest is first.
		if (addSelected && !BoardData.equalsText(selectedName, "0")
				&& !BoardData.equalsText(selectedName, "")) {
			String _profileId = String.valueOf(selectedId);
			int _index = ids.indexOf(_profileId);
			if (_index >= 0) {
				names.removeElementAt(_index);
				addresses.removeElementAt(_index);
				ids.removeElementAt(_index);
			}

			names.insertElementAt(selectedName, 0);
			addresses.insertElementAt(selectedAddress, 0);
			ids.insertElementAt(_profileId, 0);
		}

		// The three vectors stay aligned by position; loadProfiles splits them back with
		// BoardData.splitWords and matches them index by index.
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				_savedNames = new StringBuffer().append(_savedNames)
						.append(" ").toString();
				_savedAddresses = new StringBuffer().append(_savedAddresses)
						.append(" ").toString();
				_savedIds = new StringBuffer().append(_savedIds).append(" ")
						.toString();
			}

			_savedNames = new StringBuffer().append(_savedNames)
					.append((String) names.elementAt(i)).toString();
			_savedAddresses = new StringBuffer().append(_savedAddresses)
					.append((String) addresses.elementAt(i)).toString();
			_savedIds = new StringBuffer().append(_savedIds)
					.append((String) ids.elementAt(i)).toString();
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(output);

		// Any stream failure skips ImageStore.saveGalaxy, and the old record stays as it was.
		try {
			out.writeBoolean(autoConnect);
			out.writeInt(selectedId);
			out.writeUTF(selectedAddress);
			out.writeUTF(selectedName);
			out.writeInt(selectedSlot);
			out.writeUTF(userName);
			out.writeUTF(_savedNames);
			out.writeUTF(_savedAddresses);
			out.writeUTF(_savedIds);
			out.flush();
			byte[] _data = output.toByteArray();
			out.close();
			output.close();
			ImageStore.saveGalaxy(_data);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Profile defaults: auto-connect on, no selected profile (slot -1) and no user name.
	 */
	private static void resetProfiles(boolean save) {
		autoConnect = true;
		selectedId = 0;
		selectedAddress = "";
		selectedName = "";
		selectedSlot = -1;
		userName = "";
		if (save) {
			persist(false, true);
		}
	}

	public static void loadProfiles() {
		byte[] _bytes = ImageStore.loadGalaxy();
		// With no stored record, writes the defaults so the next load finds one.
		if (_bytes == null) {
			resetProfiles(true);
		} else {
			resetProfiles(false);
			ByteArrayInputStream _input = new ByteArrayInputStream(_bytes);
			DataInputStream _stream = new DataInputStream(_input);

			try {
				autoConnect = _stream.readBoolean();
				selectedId = _stream.readInt();
				selectedAddress = _stream.readUTF();
				selectedName = _stream.readUTF().trim();
				selectedSlot = _stream.readInt();
				// Older, shorter records end early; available() guards each optional part, and
				// missing parts keep their reset values.
				if (_stream.available() > 0) {
					userName = _stream.readUTF();
				}

				// Without stored lists, the single selected profile becomes the only list entry.
				String _savedNames = selectedName;
				String _savedAddresses = selectedAddress;
				String _savedIds = String.valueOf(selectedId);
				if (_stream.available() > 0) {
					_savedNames = _stream.readUTF();
					_savedAddresses = _stream.readUTF();
					_savedIds = _stream.readUTF();
				}

				if (_savedNames != null && _savedNames.length() > 0) {
					String[] _nameArray = BoardData.splitWords(_savedNames);
					String[] _addressArray = BoardData.splitWords(_savedAddresses);
					String[] _idArray = BoardData.splitWords(_savedIds);

					for (int i = 0; i < _nameArray.length; i++) {
						// Entries named "0" are dropped, the same placeholder that persist refuses
						// to add.
						if (!_nameArray[i].equals("0")) {
							names.addElement(_nameArray[i]);
							addresses.addElement(_addressArray[i]);
							ids.addElement(_idArray[i]);
						}
					}
				}

				_stream.close();
				_input.close();
			} catch (Exception ignored) {
			}

		}
	}

	/**
	 * Removes the profile by id from all three lists and saves without re-adding the selected
	 * profile; an unknown id changes nothing.
	 */
	public static void removeProfile(String profileId) {
		int _index = ids.indexOf(profileId);
		if (_index >= 0) {
			names.removeElementAt(_index);
			addresses.removeElementAt(_index);
			ids.removeElementAt(_index);
			persist(false, false);
		}
	}

	/**
	 * Writes the settings record. loadSettings reads it in exactly this order and treats the
	 * fields after autoScroll as optional once bytes run out, so new fields belong at the end.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(output);

		try {
			out.writeBoolean(vibrateOn);
			out.writeBoolean(notifyOn);
			out.writeBoolean(autoScroll);
			// writeUTF throws on null, so these two strings are replaced with empty text before
			// writing.
			if (userName == null) {
				userName = "";
			}

			out.writeUTF(userName);
			if (tag == null) {
				tag = "";
			}

			out.writeUTF(tag);
			out.writeBoolean(customSkin);
			out.writeBoolean(soundOn);
			// A constant false keeps its slot in the record; loadSettings reads it and drops it.
			out.writeBoolean(false);
			out.writeBoolean(showHints);
			out.writeUTF(primaryCode);
			out.writeUTF(primaryLabel);
			out.writeUTF(secondaryCode);
			out.writeUTF(secondaryLabel);
			out.writeBoolean(hasSecondary);
			// format marker, compared on load
			out.writeUTF("126neo");
			out.writeBoolean(timestampsOn);
			out.writeBoolean(alertsOn);
			out.writeInt(sizeLevel);
			out.writeInt(pageSizeIndex);
			out.writeBoolean(chatFrameHidden);
			out.writeInt(mode);
			out.writeBoolean(ringOn);
			out.writeBoolean(loopOn);
			out.writeBoolean(showTimes);
			out.writeBoolean(compactView);
			out.writeInt(state);
			out.writeBoolean(useCache);
			out.writeBoolean(autoSave);
			out.writeBoolean(invertScroll);
			out.writeUTF(tokenA);
			out.writeUTF(tokenD);
			out.writeChar(separatorChar);
			out.writeUTF(tokenB);
			out.writeUTF(tokenE);
			out.writeUTF(tokenC);
			out.writeUTF(tokenF);
			out.writeBoolean(retryOn);
			out.writeBoolean(wrapText);
			out.writeInt(level);
			out.writeInt(KeyMapper.extraLeftKey);
			out.writeInt(KeyMapper.extraRightKey);
			out.writeBoolean(helpEnabled);
			out.writeUTF(helpVersion);
			out.writeUTF(helpText);
			out.writeInt(versionCode);
			out.flush();
			byte[] _data = output.toByteArray();
			out.close();
			output.close();
			ImageStore.saveAddons(_data);
		} catch (Exception ignored) {
		}

		Midlet.sout("rmsAddonsSave");
	}

	/**
	 * Defaults used for a new record and as fallbacks for any field a short record lacks. For
	 * example, pageSizeIndex 1 gives 50 entries, sizeLevel 2 is the last size option, and mode 1
	 * is the default mode.
	 */
	private static void resetSettings(boolean save) {
		vibrateOn = true;
		notifyOn = true;
		tag = "";
		GalaxyCanvas.resetExtraKeys();
		userName = "";
		customSkin = false;
		autoScroll = true;
		soundOn = false;
		sizeLevel = 2;
		timestampsOn = true;
		showHints = true;
		alertsOn = false;
		pageSizeIndex = 1;
		chatFrameHidden = false;
		primaryCode = "0";
		primaryLabel = "";
		secondaryCode = "0";
		secondaryLabel = "";
		mode = 1;
		ringOn = true;
		loopOn = true;
		showTimes = false;
		compactView = false;
		useCache = false;
		autoSave = true;
		invertScroll = false;
		tokenA = "";
		tokenB = "";
		tokenC = "";
		tokenD = "0";
		tokenE = "0";
		tokenF = "0";
		separatorChar = 0;
		retryOn = false;
		wrapText = false;
		level = 0;
		helpVersion = "0";
		helpText = "";
		helpEnabled = true;
		if (save) {
			saveSettings();
		}
	}

	public static void loadSettings() {
		byte[] _data = ImageStore.loadAddons();
		if (_data == null) {
			// With no stored record, writes the defaults right away.
			resetSettings(true);
		} else {
			resetSettings(false);
			ByteArrayInputStream _buffer = new ByteArrayInputStream(_data);
			DataInputStream _input = new DataInputStream(_buffer);

			try {
				vibrateOn = _input.readBoolean();
				notifyOn = _input.readBoolean();
				autoScroll = _input.readBoolean();
				if (_input.available() > 0) {
					userName = _input.readUTF();
				}

				if (_input.available() > 0) {
					tag = _input.readUTF();
				}

				if (_input.available() > 0) {
					customSkin = _input.readBoolean();
				}

				if (_input.available() > 0) {
					soundOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					_input.readBoolean();
				}

				if (_input.available() > 0) {
					showHints = _input.readBoolean();
				}

				if (_input.available() > 0) {
					primaryCode = _input.readUTF();
					primaryLabel = _input.readUTF();
				}

				if (_input.available() > 0) {
					secondaryCode = _input.readUTF();
					secondaryLabel = _input.readUTF();
				}

				// A record that ends before the hasSecondary flag has its codes cleared.
				if (_input.available() > 0) {
					hasSecondary = _input.readBoolean();
				} else {
					clearCodes();
				}

				String _patchVersion;
				if (_input.available() > 0) {
					_patchVersion = _input.readUTF();
					// A marker that differs from the one written clears the codes and resets
					// tokenD to "0"; a missing marker clears the codes only.
					if (!BoardData.equalsText(_patchVersion, "126neo")) {
						clearCodes();
						tokenD = "0";
					}
				} else {
					clearCodes();
				}

				if (_input.available() > 0) {
					timestampsOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					alertsOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					sizeLevel = _input.readInt();
				}

				if (_input.available() > 0) {
					pageSizeIndex = _input.readInt();
				}

				if (_input.available() > 0) {
					chatFrameHidden = _input.readBoolean();
				}

				if (_input.available() > 0) {
					mode = _input.readInt();
				}

				if (_input.available() > 0) {
					ringOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					loopOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					showTimes = _input.readBoolean();
				}

				if (_input.available() > 0) {
					compactView = _input.readBoolean();
				}

				if (_input.available() > 0) {
					state = _input.readInt();
				}

				if (_input.available() > 0) {
					useCache = _input.readBoolean();
				}

				if (_input.available() > 0) {
					autoSave = _input.readBoolean();
				}

				if (_input.available() > 0) {
					invertScroll = _input.readBoolean();
				}

				// Fields written together are read together, so a record that has the first of a
				// group has all of it.
				if (_input.available() > 0) {
					tokenA = _input.readUTF();
					tokenD = _input.readUTF();
					separatorChar = _input.readChar();
				}

				if (_input.available() > 0) {
					tokenB = _input.readUTF();
					tokenE = _input.readUTF();
					tokenC = _input.readUTF();
					tokenF = _input.readUTF();
				}

				if (_input.available() > 0) {
					retryOn = _input.readBoolean();
				}

				if (_input.available() > 0) {
					wrapText = _input.readBoolean();
				}

				if (_input.available() > 0) {
					level = _input.readInt();
					KeyMapper.extraLeftKey = _input.readInt();
					KeyMapper.extraRightKey = _input.readInt();
					helpEnabled = _input.readBoolean();
					helpVersion = _input.readUTF();
					helpText = _input.readUTF();
				}

				if (_input.available() > 0) {
					versionCode = _input.readInt();
				}
			} catch (Exception ignored) {
			} finally {
				try {
					_input.close();
					_buffer.close();
				} catch (Exception ignored) {
				}
			}

		}
	}

	public static boolean isStateOpen() {
		boolean _ret = false;
		// True for -1 and for any positive state except 8; false for 0, 8 and other negative
		// values.
		if (state == -1 || state > 0 && state != 8) {
			_ret = true;
		}

		return _ret;
	}

	/**
	 * Marks the state as done and saves it at once.
	 */
	public static void setStateDone() {
		state = 8;
		saveSettings();
	}

	/**
	 * Sets the selected row's option and, if the value changed, records why. Vibrate raises flag 8
	 * only when turned off. Tag raises 16 and auto-save 32. Mode is written at once and the rows
	 * are rebuilt. Returns true only for tag or mode changes.
	 */
	public static boolean selectOption(int optionIndex) {
		boolean _reconnect = false;
		int _before = items[selectedIndex].getSelection();
		items[selectedIndex].setSelection(optionIndex);
		if (optionIndex != _before) {
			if (selectedIndex == vibrateItem && optionIndex == 0) {
				pendingFlags |= 8;
			} else if (selectedIndex == tagItem) {
				pendingFlags |= 16;
				_reconnect = true;
			} else if (selectedIndex == autoSaveItem) {
				pendingFlags |= 32;
			} else if (selectedIndex == modeItem) {
				mode = optionIndex;
				// rebuild applies and saves every row's current choice before it builds the new
				// rows.
				rebuild();
				_reconnect = true;
			}
		}

		GalaxyCanvas.redraw();
		return _reconnect;
	}

	public static void clearCodes() {
		primaryCode = "";
		primaryLabel = "";
		secondaryCode = "";
		secondaryLabel = "";
		hasSecondary = false;
	}

	/**
	 * Picks the first row that is not hidden; if all are hidden, selectedIndex ends equal to
	 * itemCount.
	 */
	public static void selectFirstVisible() {
		int _index;
		for (_index = 0; _index < itemCount; _index++) {
			if (!itemHidden[_index]) {
				break;
			}
		}

		selectedIndex = _index;
	}

	/** A wait dialog opened with the help delay (SceneManager.startTimedDialog(text, 0)) turns into tips, a new one each hold. */
	public static void update() {
		// Acts only on a waiting dialog with a positive timeout once that timeout has passed;
		// without tips, the dialog is left as it is.
		if (SceneManager.isWaiting() && SceneManager.getTimeout() > 0
				&& System.currentTimeMillis() - SceneManager.getStartTime() >= SceneManager.getTimeout()) {
			String _tip = nextHelpText();
			if (_tip != null) {
				SceneManager.startTimedDialog(_tip, getHelpHold());
			}
		}
	}

	/**
	 * Adds each stored profile to the list, skipping empty names and the profile whose address
	 * equals exceptAddress; a null exceptAddress keeps all of them.
	 */
	public static void listProfiles(ItemList list, String exceptAddress) {
		for (int i = 0; i < names.size(); i++) {
			String _address = (String) addresses.elementAt(i);
			if (exceptAddress == null
					|| !BoardData.equalsText(_address, exceptAddress)) {
				if (((String) names.elementAt(i)).length() != 0) {
					list.appendItem((String) names.elementAt(i),
							_address);
				}
			}
		}
	}

	public static boolean hasMultipleProfiles() {
		boolean _ret = false;
		if (names.size() > 1) {
			_ret = true;
		}

		return _ret;
	}

	public static int getProfileCount() {
		return names.size();
	}

	/**
	 * Vector.firstElement throws when the list is empty, so the three getters below need
	 * getProfileCount() > 0.
	 */
	public static String getFirstName() {
		return (String) names.firstElement();
	}

	public static String getFirstAddress() {
		return (String) addresses.firstElement();
	}

	public static String getFirstId() {
		return (String) ids.firstElement();
	}

	/**
	 * Looks up the first profile with this name and makes it the selected one, taking the address
	 * from the argument. Returns its id text, or null with nothing changed when the name is
	 * absent.
	 */
	public static String selectProfile(String name, String address) {
		String _idValue = null;
		int _index = names.indexOf(name);
		if (_index >= 0) {
			_idValue = (String) ids.elementAt(_index);
			selectedId = BoardData.parseInt(_idValue);
			selectedAddress = address;
		}

		return _idValue;
	}

	/**
	 * For example, pageSizeIndex 3 gives 200.
	 */
	public static int getPageSize() {
		return pageSizes[pageSizeIndex];
	}

	public static boolean isModeOne() {
		boolean _ret = false;
		if (mode == 1) {
			_ret = true;
		}

		return _ret;
	}

	public static boolean checkModeOne() {
		isModeOne();
		return false;
	}

	/** Jar images are copied into the record store while the cache option is on. */
	public static boolean canStoreJarImages() {
		return useCache;
	}

	/** Jar images are read back from the record store once a load has stored them there. */
	public static boolean useStoredJarImages() {
		return useCache && ResourceManager.isJarImagesStored();
	}

	/**
	 * Selects the first row whose bounds contain the point and restarts the label scroll of the
	 * old and new row; returns false when no row contains it.
	 */
	public static boolean selectAt(int itemX, int itemY) {
		for (int i = 0; i < itemCount; i++) {
			if (items[i].contains(itemX, itemY)) {
				if (selectedIndex >= 0 && selectedIndex != i) {
					items[selectedIndex].restartLabelScroll();
				}

				selectedIndex = i;
				items[selectedIndex].restartLabelScroll();
				return true;
			}
		}

		return false;
	}

	public static boolean isOnSelected(int itemX, int itemY) {
		boolean _ret = false;
		if (selectedIndex >= 0 && items[selectedIndex].contains(itemX, itemY)) {
			_ret = true;
		}

		return _ret;
	}

	public static int getSelectedOption() {
		return items[selectedIndex].getSelection();
	}

	public static void setSelectedOption(int optionIndex) {
		items[selectedIndex].setSelection(optionIndex);
	}

	public static void openSelected() {
		items[selectedIndex].openPopup();
	}

	public static boolean isSelectedOpen() {
		return items[selectedIndex].isPopupOpen();
	}

	public static int getSelectedPopupIndex() {
		return items[selectedIndex].getPopupIndex();
	}

	public static void closeSelected() {
		items[selectedIndex].closePopup();
	}

	/**
	 * Moves to the next visible row below; at the last visible row the selection stays, then it is
	 * clamped into 0..itemCount-1.
	 */
	public static void selectNext() {
		int _index = -1;

		for (int i = selectedIndex + 1; i < itemCount; i++) {
			if (!itemHidden[i]) {
				_index = i;
				break;
			}
		}

		if (_index >= 0) {
			selectedIndex = _index;
		}

		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}

	}

	/**
	 * Moves to the nearest visible row above; at the first visible row the selection stays.
	 */
	public static void selectPrevious() {
		int _index = -1;

		for (int i = selectedIndex - 1; i >= 0; i--) {
			if (!itemHidden[i]) {
				_index = i;
				break;
			}
		}

		if (_index >= 0) {
			selectedIndex = _index;
		}

		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}

	}

	/**
	 * Selects a row and scrolls it into view; returns false when it is already selected, and then
	 * nothing is redrawn or scrolled.
	 */
	public static boolean focusItem(int itemIndex) {
		if (selectedIndex != itemIndex) {
			items[itemIndex].restartLabelScroll();
			items[selectedIndex].restartLabelScroll();
			selectedIndex = itemIndex;
			scrollBy(0);
			return true;
		} else {
			return false;
		}
	}

	public static int getHelpDelay() {
		return helpDelay;
	}

	public static int getHelpHold() {
		return helpHold;
	}

	/**
	 * Returns null when there are no tips or help is off. Otherwise returns the prefix text, a
	 * line break and spacing markup, then a line picked at random. With one line, that line is
	 * shown every time.
	 */
	public static String nextHelpText() {
		if (getHelpCount() == 0) {
			return null;
		} else {
			String _ret = new StringBuffer()
					.append(MapData.getText(MapData.TEXT_HELP_PREFIX))
					.append("...<br><space h=\"7").append("\" />").toString();
			// The chosen index is stored in helpIndex, so the next call can avoid it.
			int _index = BoardData.random(0, helpLines.length);
			// avoid showing the same line twice in a row
			if (helpLines.length > 1) {
				while (_index == helpIndex) {
					_index = BoardData.random(0, helpLines.length);
				}
			}

			helpIndex = _index;
			_ret = new StringBuffer().append(_ret).append(helpLines[helpIndex])
					.toString();
			return _ret;
		}
	}

	/**
	 * Turning help off hides the tips without discarding them.
	 */
	public static int getHelpCount() {
		return helpLines == null || !helpEnabled ? 0 : helpLines.length;
	}

	/**
	 * Rebuilds the tip lines from the stored text, split on CRLF as showHelp joins them.
	 * Non-positive timings fall back to 3000 and 7000 ms. Empty text clears the lines and leaves
	 * the timings unchanged.
	 */
	public static void prepareHelp(int duration, int interval) {
		if (helpText == null || helpText.length() == 0) {
			helpLines = null;
			return;
		}

		helpLines = BoardData.split(helpText, "\r\n");
		helpDelay = duration > 0 ? duration : 3000;
		helpHold = interval > 0 ? interval : 7000;
	}

	/**
	 * An empty or null message clears the current tips but keeps any lines already queued.
	 */
	public static void addHelpLine(String message) {
		if (message == null || message.length() == 0) {
			helpLines = null;
			return;
		}

		helpPending.addElement(message);
	}

	/**
	 * The version is recorded even when nothing is queued; in that case the tips are not replaced
	 * and nothing is saved.
	 */
	public static void showHelp(String version, int duration, int interval) {
		helpVersion = version;
		if (helpPending.isEmpty()) {
			return;
		}

		helpLines = new String[helpPending.size()];
		helpText = "";

		for (int i = 0; i < helpLines.length; i++) {
			helpLines[i] = (String) helpPending.elementAt(i);
			// Lines are joined with CRLF, the separator prepareHelp splits on after a reload.
			if (helpText.length() > 0) {
				helpText = new StringBuffer().append(helpText).append("\r\n")
						.toString();
			}

			helpText = new StringBuffer().append(helpText).append(helpLines[i])
					.toString();
		}

		helpDelay = duration > 0 ? duration : 3000;
		helpHold = interval > 0 ? interval : 7000;
		// the next version's lines start a new list
		helpPending.removeAllElements();
		saveSettings();
	}

	/** Plays the sound of an incoming message (0), alert (1) or ring (2) while its setting is on. */
	public static void playSound(int kind) {
		// kind indexes this array and sounds, so only 0, 1 and 2 are valid.
		boolean[] _on = new boolean[]{ soundOn, alertsOn, ringOn };
		if (!_on[kind]) {
			return;
		}

		// The three players are made on the first sound that is switched on and are reused after
		// that.
		if (sounds == null) {
			sounds = new TimerCounter[]{ new TimerCounter("/res/snd/sound.mid", 75),
					new TimerCounter("/res/snd/alert.mid", 75),
					new TimerCounter("/res/snd/ring.mid", 75) };
			TimerCounter.setMinInterval(4000);
		}

		sounds[kind].play();
	}

	public static boolean isVersionUnset() {
		boolean _ret = false;
		// versionCode is -1 only when a stored record supplied it; it starts at 0 and
		// resetSettings leaves it as it is.
		if (versionCode == -1) {
			_ret = true;
		}

		return _ret;
	}

	public static void initFields() {
		vibrateItem = nextIndex();
		autoConnectItem = nextIndex();
		showTimesItem = nextIndex();
		sizeItem = nextIndex();
		soundItem = nextIndex();
		notifyItem = nextIndex();
		autoScrollItem = nextIndex();
		timestampsItem = nextIndex();
		pageSizeItem = nextIndex();
		chatFrameItem = nextIndex();
		hintsItem = nextIndex();
		loopItem = nextIndex();
		compactViewItem = nextIndex();
		autoSaveItem = nextIndex();
		cacheItem = nextIndex();
		invertItem = nextIndex();
		retryItem = nextIndex();
		wrapItem = nextIndex();
		alertItem = nextIndex();
		modeItem = nextIndex();
		tagItem = nextIndex();
		ringsItem = nextIndex();
		levelItem = nextIndex();
		helpItem = nextIndex();
		reconnectItem = nextIndex();
		clearCacheItem = nextIndex();
		endSessionSlot = nextIndex();
		// loginSlot shares its index with profileSlot
		loginSlot = itemCounter;
		profileSlot = nextIndex();
		changeProfileSlot = nextIndex();
		// After the last slot, itemCounter is 29, so countWithoutUser is 28 and countWithUser is
		// 29.
		countWithoutUser = itemCounter - 1;
		countWithUser = itemCounter;
		selectedIndex = 0;
		itemCount = 0;
		pageSizes = new int[]{ 25, 50, 100, 200, 500 };
		pageSizeLabels = new String[]{ "25", "50", "100", "200", "500" };
		// Resetting the counter means a repeated call gives the same indices again.
		itemCounter = 0;
		names = new Vector();
		addresses = new Vector();
		ids = new Vector();
		helpPending = new Vector();
		sounds = null;
	}
}
