package app.galaxy;

import app.BonusHandler;
import app.BossData;
import app.BrainController;
import app.BurnData;
import app.CameraData;
import app.ChatData;
import app.ChatItem;
import app.ChunkData;
import app.ClickHandler;
import app.CoinData;
import app.Colors;
import app.HitTest;
import app.HostPool;
import app.HttpTask;
import app.ImageKey;
import app.ImageStore;
import app.InputData;
import app.ItemList;
import app.ItemMenu;
import app.ItemPanel;
import app.KeyMapper;
import app.MessageList;
import app.OptionItem;
import app.PointerTracker;
import app.ResultListener;
import app.ResourceManager;
import app.SceneManager;
import app.SettingsList;
import app.Static;
import app.TextField;
import app.TextInput;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat client's canvas: runs the start-up loaders behind a loading bar, then one loop that takes
 * keys and taps, hands them to the top overlay (SceneManager) or to the screen in front (room,
 * settings or a server page), pumps the connection and the HTTP loader, saves what is due and paints.
 */
public class GalaxyCanvas extends lib.Canvas implements Runnable
{
    /** screenState values: loading bar, room, settings, server page */
    private static final int LOADING = 0, ROOM = 1, SETTINGS = 2, BROWSER = 3;
    /** keys of the main menu rows that open the settings screen and end the client; a chosen row reports 4 */
    private static final int MENU_SETTINGS = 10, MENU_EXIT = 9;
    /** ids of the fonts the UI draws with, and the font files beside /res/fonts/f */
    private static final int[] FONT_IDS = { 1, 2, 3, 4, 5 };
    private static final String[] FONT_FILES = { "1", "2", "3", "4", "5" };

    public static int screenWidth;
    public static int screenHeight;
    /** height of the area above the soft-key bar */
    public static int contentHeight;
    public static int canvasMode;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int waitDialogWidth;
    public static int waitDialogHeight;
    public static boolean touchMode;
    public static boolean cacheAvailable;
    public static boolean smilesEnabled;
    public static boolean iconsEnabled;
    public static boolean largeText;
    public static boolean highDensity;

    public static GalaxyCanvas instance;
    public static Midlet midlet;
    public static lib.Display display;
    public static Displayable currentDisplayable;

    public static KeyMapper inputHandler;
    public static PointerTracker pointerHandler;
    public static InputData progressBar;
    public static CameraData scrollBar;
    /** the chat log */
    public static MessageList chatLog;
    /** the soft-key bar */
    public static CoinData softKeyBar;
    /** the server page screen */
    public static ChunkData browserHandler;
    /** the user's own avatar; its level is the settings' level */
    public static ChatItem ownAvatar;
    /** the shared native text box */
    public static TextInput chatBox;

    /** text the text box offers to paste */
    public static String lastMessage;
    public static String inviteCode;
    public static long checksum;
    public static long mixSeed;
    public static long seedBase;

    public static Object secretKey;
    public static Object portParams;
    public static Object chatModel;
    public static Object sessionToken;
    public static Object sessionList;
    public static Object alertForm;
    public static Object chatWindow;
    public static Object menuCache;
    public static Object lastCommand;
    public static int panelIndex;
    public static int panelCount;
    public static int panelRow;
    public static int panelCol;
    public static int tipIndex;

    public static long startMillis;
    public static long lastPaintMillis;
    public static long pollMillis;
    public static long idleMillis;
    public static long lastPollMillis;
    public static long lastSendMillis;
    public static boolean repaintFlag;
    public static boolean networkBusy;
    public static boolean keyHeld;
    public static boolean paused;
    public static boolean debugEnabled;
    private static boolean qwerty;

    public ItemList mainMenu;
    public ItemList commandMenu;
    public int screenState;

    private lib.Thread thread;
    private boolean running;
    private ItemPanel room;
    private HostPool hostPool;
    private ClickHandler keypad;
    private HitTest settingsArea;
    private ImageKey pendingPage;
    /** the status list, and the camera preview a page opened */
    private SettingsList statuses;
    private GameMode camera;
    /** the page shown or loading, and the arguments of the last page action posted to it */
    private String pageUrl;
    private String[] postedArgs;

    public GalaxyCanvas(Midlet m)
    {
        midlet = m;
        instance = this;
        display = lib.Display.getDisplay(m);
        setFullScreenMode(true);
        refreshScreenSize();
        touchMode = hasPointerEvents();
        String keyboard = System.getProperty("com.nokia.keyboard.type");
        qwerty = keyboard != null && keyboard.toLowerCase().indexOf("qwerty") >= 0;
        progressBar = new InputData();
        progressBar.layout(240, 320);
        SceneManager.setGame(this);
    }

    final void start()
    {
        running = true;
        thread = new lib.Thread(this);
        thread.start();
    }

    final void stop()
    {
        running = false;
    }

    public void run()
    {
        startUp();
        while (running)
        {
            long frame = System.currentTimeMillis();
            if (!paused)
            {
                tick();
                repaint();
                serviceRepaints();
            }
            long rest = 50 - (System.currentTimeMillis() - frame);
            Galaxy.sleep(rest > 10 ? rest : 10);
        }
        if (hostPool != null)
            hostPool.requestStop();
    }

    /** Each loader needs the ones before it; each step moves the loading bar. */
    private void startUp()
    {
        startMillis = System.currentTimeMillis();
        Colors.initParticles();
        requestRepaint();
        // record stores
        new ImageStore();
        progressBar.advance(1);
        // settings and saved profiles (read from the stores)
        GameSettings.loadSettings();
        GameSettings.loadProfiles();
        progressBar.advance(1);
        // fonts: the device's own, so that text is readable whatever the bitmap fonts hold
        new ChatData();
        ChatData.nativeFonts = true;
        ChatData.loadFonts(FONT_IDS, FONT_FILES, "/res/fonts/f");
        progressBar.advance(1);
        // skin (stored one if the settings say so), then the font tints it carries
        new Colors(GameSettings.customSkin);
        ChatData.applyColors(false);
        progressBar.advance(1);
        // images of /res/_res/res1
        ResourceManager.loadResources();
        // keys, pointer, then the smiles, which read keys and sizes
        inputHandler = new KeyMapper();
        inputHandler.detectSoftKeys(this);
        pointerHandler = new PointerTracker();
        new BrainController().init(inputHandler, screenWidth * 3 / 4, contentHeight * 3 / 4);
        progressBar.advance(1);

        softKeyBar = new CoinData(screenWidth, screenHeight, false);
        contentHeight = softKeyBar.getTop();
        dialogWidth = screenWidth - 20;
        dialogHeight = contentHeight * 2 / 3;
        waitDialogWidth = screenWidth * 2 / 3;
        waitDialogHeight = contentHeight / 3;
        scrollBar = new CameraData();
        chatLog = new MessageList();
        chatLog.initialize(inputHandler);
        chatLog.setMaxEntries(GameSettings.getPageSize());
        chatLog.setHeights(contentHeight / 2, contentHeight);
        chatLog.setPosition(0, contentHeight / 2);
        chatLog.setSize(screenWidth, contentHeight / 2);
        chatLog.relayout();
        room = new ItemPanel(this);
        room.layout(0, contentHeight / 2, screenWidth, contentHeight / 2);
        ownAvatar = new ChatItem();
        ownAvatar.setStatus(GameSettings.level);
        mainMenu = new ItemList(inputHandler);
        menuStyle(mainMenu);
        // titled like the soft key that opens it
        mainMenu.setText(MapData.getText(MapData.txtLeftType4));
        commandMenu = new ItemList(inputHandler);
        menuStyle(commandMenu);
        keypad = new ClickHandler(inputHandler);
        browserHandler = new ChunkData(this, inputHandler, pointerHandler);
        browserHandler.setSize(screenWidth, contentHeight);
        progressBar.finish();

        showRoom();
        // with a saved profile; a new user logs in from the menu
        if (GameSettings.autoConnect && GameSettings.selectedName.length() > 0)
            connect();
    }

    /** Menus and lists draw in the light UI font, as the smile grid does, over three quarters of the screen. */
    private static void menuStyle(ItemList list)
    {
        list.setFont(3, 2);
        list.setSize(screenWidth * 3 / 4, contentHeight * 3 / 4);
    }

    private void showRoom()
    {
        screenState = ROOM;
        softKeyBar.showButtons(4);
    }

    private void showSettings()
    {
        settingsArea = new HitTest(0, ChatData.getFontHeight(3) + 2, screenWidth, contentHeight - ChatData.getFontHeight(3) - 2);
        GameSettings.snapshot();
        GameSettings.attachScreen(settingsArea, inputHandler);
        // back at the row chosen last time, unless that row is hidden
        if (GameSettings.itemHidden[GameSettings.selectedIndex])
            GameSettings.selectFirstVisible();
        screenState = SETTINGS;
        softKeyBar.showButtons(17);
    }

    private void closeSettings()
    {
        // takes the rows' values, applies them to the chat log and saves them
        GameSettings.applyItems();
        showRoom();
        if (GameSettings.isDirty() && hostPool != null)
            connect();
        settingsChanged(GameSettings.consumePendingFlags());
    }

    /**
     * What else leaving the settings changed (isDirty has already run, it adds flag 4): 1
     * notifications, 4 image cache without a new connection, 8 vibration off, 16 tag, 32 auto-save.
     */
    private void settingsChanged(int flags)
    {
        // jar images copied into the store are read back only while the cache option is on
        if ((flags & 4) != 0 && !GameSettings.useCache)
            ImageStore.deleteImagesWithPrefix("img_jar_");
    }

    public void showMainMenu(boolean rebuild)
    {
        if (rebuild)
        {
            mainMenu.clearItems();
            mainMenu.prependItem(MapData.getText(MapData.txtRightType11), String.valueOf(MENU_EXIT));
            mainMenu.prependItem(MapData.getText(MapData.TITLE_SETTINGS), String.valueOf(MENU_SETTINGS));
            mainMenu.prependItem(MapData.getText(MapData.extraKeys), String.valueOf(MENU_KEYS));
            if (hostPool != null)
                mainMenu.prependItem(MapData.getText(MapData.LABEL_END_SESSION), String.valueOf(MENU_LEAVE));
            else
                mainMenu.prependItem(MapData.getText(MapData.LABEL_LOGIN), String.valueOf(MENU_CONNECT));
            if (chatLog.itemCount > 0)
                mainMenu.prependItem(MapData.getText(MapData.historyText), String.valueOf(MENU_HISTORY));
            if (loggedIn)
            {
                mainMenu.prependItem(MapData.getText(MapData.statusTitle), String.valueOf(MENU_STATUS));
                mainMenu.prependItem(MapData.getText(MapData.actionsTitle), String.valueOf(MENU_ACTIONS));
                mainMenu.prependItem(MapData.getText(MapData.txtLeftType14), String.valueOf(MENU_SAY));
                // the chat log's selected message, when it has a sender
                if (chatLog.getSelectedSender() != null)
                    mainMenu.prependItem(MapData.getText(MapData.txtLeftType15), String.valueOf(MENU_REPLY));
            }
        }
        mainMenu.layoutItems();
        mainMenu.layoutCentered();
    }

    /** One frame of work: input to whatever is on top, then connection, loads, saves and animation. */
    private void tick()
    {
        pointerHandler.snapshot();
        if (chatBox != null)
            chatBox.flushResult();
        pumpConnection();
        // finished HTTP loads, and the image index once its save is due
        ResourceManager.update();
        ImageKey loaded = ResourceManager.takeLoadedText(1);
        if (loaded != null && loaded == pendingPage)
            showPage(loaded.getText());
        // the skin pack the server named
        if (skinPack != null && skinPack.isFinished())
        {
            byte[] pack = skinPack.takeResponse();
            skinPack = null;
            if (pack != null)
                Colors.loadSkinFromBytes(pack);
        }

        // the image cache, cleared from the settings, is done
        if (screenState == SETTINGS && SceneManager.isWaiting() && ResourceManager.isReady())
            SceneManager.dismissWaiting();
        if (learnedKey != 0)
            learnKey();
        int keys = inputHandler.getState();
        boolean tap = pointerHandler.isTapping();
        int x = pointerHandler.getPrevX();
        int y = pointerHandler.getPrevY();
        Object top = commandMenu.isActive() ? commandMenu : SceneManager.getCurrent();
        // a tap on a soft-key label is that soft key
        int label = tap && top == null ? softKeyBar.hitTest(x, y) : -1;
        if (label >= 0)
        {
            keys = label == 0 ? 131072 : 262144;
            tap = false;
        }
        if (top instanceof BonusHandler)
            dialogInput((BonusHandler) top);
        else if (top instanceof BurnData)
            panelInput((BurnData) top, tap, x, y);
        else if (camera != null)
            cameraInput(keys);
        else if (screenState == ROOM)
            roomInput(keys, tap, x, y);
        else if (screenState == SETTINGS)
            settingsInput(keys, tap, x, y);
        else if (screenState == BROWSER)
            browserInput(keys);
        // ended: the statics are cleared
        if (!running)
            return;
        // a key counts once, in the frame that took it; a held key comes again as keyRepeated gives it
        inputHandler.clearAll();
        if (pointerHandler.isTapping())
            pointerHandler.reset();

        if (top instanceof BurnData)
            ((BurnData) top).tick();
        if (screenState == ROOM)
            room.refresh(true);
        chatLog.checkIdle();
        GameSettings.update();
    }

    /**
     * A dialog closes on the choice it keeps (BonusHandler.setHints): a link's action (3, hint B), the
     * confirm's yes (2, hint A) or its no (1, hint B) is the answer the server gets; a hint link (4) opens its hint.
     */
    private void dialogInput(BonusHandler dialog)
    {
        dialog.handlePointer();
        dialog.updateTiming();
        // a tapped link has chosen already (setHints); processInput would reset its choice
        if (!dialog.isActionPending())
            dialog.processInput();
        if (!dialog.isActionPending())
            return;
        int action = dialog.getLastAction();
        if (action == 4)
            SceneManager.showTitledFrom(dialog.getHintB(), dialog.getHintA(), dialog, false);
        SceneManager.close(dialog);
        String answer = action == 2 ? dialog.getHintA() : dialog.getHintB();
        if (dialog.isAlternateAction() && action < 4 && answer != null)
            send("ANSWER :" + answer);
    }

    private void panelInput(BurnData panel, boolean tap, int x, int y)
    {
        if (tap)
        {
            // a tap becomes the key it stands for: a keypad cell, a row (select) or the title icon (back);
            // a list's row or the smile grid's cell under it is chosen first
            if (panel instanceof ItemList)
                ((ItemList) panel).handleTap(x, y);
            else if (panel instanceof BrainController)
                ((BrainController) panel).selectAt(x, y);
            int hit = panel.handlePointer(x, y);
            if (panel == keypad)
            {
                if (hit > 0)
                    inputHandler.pressKey(hit);
            }
            else if (hit == 1)
                inputHandler.setKey(16384);
            else if (hit == 2)
                inputHandler.setKey(262144);
        }
        int result = panel.processInput();
        if (panel == mainMenu && result == 4 && mainMenu.getSelectedKey() == MENU_EXIT)
        {
            // the launcher clears the statics and shows the Programs List; the next start is fresh
            leave();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        else if (panel == mainMenu && result == 4 && mainMenu.getSelectedKey() == MENU_SETTINGS)
        {
            SceneManager.close(panel);
            showSettings();
        }
        else if (panel == keypad && result == 4)
        {
            ((TextField) keypad.getListener()).setText(keypad.getEntry());
            SceneManager.close(panel);
        }
        else if (ChunkData.closePicker(panel, result, inputHandler.getState()))
        {
            SceneManager.close(panel);
        }
        else if (panel == statuses && result == 2)
        {
            // left with a row chosen (not with back): that status is sent; the names were saved
            SceneManager.close(panel);
            if (statuses.isClicked())
                send("STATUS " + statuses.getSelectedKey());
        }
        else if (panel == BrainController.instance && result == 2)
        {
            SceneManager.close(panel);
            chatBox.reopen();
        }
        else if (panel == listMenu && listKind == LIST_PROFILES && KeyMapper.isLeftCode(inputHandler.getState()))
        {
            // left removes the chosen saved profile (selectProfile gives its id); the selection stays as it was
            int selected = GameSettings.selectedId;
            String id = GameSettings.selectProfile(listMenu.getSelectedValue(), GameSettings.selectedAddress);
            GameSettings.selectedId = selected;
            GameSettings.removeProfile(id);
            showList(LIST_PROFILES);
        }
        else if (result == 4 && (panel == mainMenu || panel == listMenu || panel == BrainController.instance))
        {
            SceneManager.close(panel);
            menuChosen(panel);
        }
        else if (result == 2)
        {
            SceneManager.close(panel);
        }
    }

    private void roomInput(int keys, boolean tap, int x, int y)
    {
        if (KeyMapper.isLeftSoftCode(keys))
        {
            SceneManager.navigateTo(mainMenu);
        }
        else if (KeyMapper.isLeftCode(keys))
        {
            room.selectPrevious();
        }
        else if (KeyMapper.isRightCode(keys))
        {
            room.selectNext();
        }
        else if (KeyMapper.isSelectCode(keys) && loggedIn)
        {
            showList(LIST_ACTIONS);
        }
        else if (tap && loggedIn && room.contains(x, y))
        {
            if (room.selectAt(x, y) == null)
                send("WALK " + (x - ItemPanel.scrollX));
        }
        else
        {
            chatLog.handleKeys();
            if (tap)
                chatLog.onPress(x, y);
            else if (pointerHandler.isDragging(false))
                chatLog.onDrag(x, y);
        }
    }

    private void settingsInput(int keys, boolean tap, int x, int y)
    {
        if (KeyMapper.isRightSoftCode(keys))
        {
            closeSettings();
            return;
        }
        if (tap)
        {
            // a tap on the chosen row is its select key; on another row it chooses that row
            if (GameSettings.isOnSelected(x, y))
                settingsRow(true);
            else
                GameSettings.selectAt(x, y);
        }
        else if (pointerHandler.isDragging(false) && pointerHandler.deltaY() != 0)
        {
            GameSettings.scrollBy(pointerHandler.deltaY());
            pointerHandler.beginVertical(false);
        }
        else if (keys == 4 || keys == 4096)
        {
            GameSettings.selectPrevious();
            GameSettings.scrollBy(0);
        }
        else if (keys == 256 || keys == 8192)
        {
            GameSettings.selectNext();
            GameSettings.scrollBy(0);
        }
        else if (keys != 0)
        {
            settingsRow(false);
        }
    }

    /** Left and right step the chosen row's value, and so does select, except on the clear-cache row and the action rows. */
    private void settingsRow(boolean tap)
    {
        OptionItem row = GameSettings.items[GameSettings.selectedIndex];
        int before = row.getSelection();
        boolean select = tap || row.processInput() == 3;
        int at = GameSettings.selectedIndex;
        if (select && at == GameSettings.clearCacheItem)
        {
            // the background task clears it; the wait shows until it is done (tick)
            ResourceManager.clearCacheInBackground();
            SceneManager.showDefaultWait();
        }
        else if (select && (at == GameSettings.reconnectItem || at == GameSettings.endSessionItem || at == GameSettings.loginItem || at == GameSettings.changeProfileItem))
        {
            // the action rows: reconnect, end the session, log in / profiles
            closeSettings();
            if (at == GameSettings.reconnectItem)
                connect();
            else if (at == GameSettings.endSessionItem)
                leave();
            else
                showList(LIST_PROFILES);
            return;
        }
        else if (select)
            row.nextOption();
        int after = row.getSelection();
        if (after != before)
        {
            row.setSelection(before);
            GameSettings.selectOption(after);
        }
    }

    private void browserInput(int keys)
    {
        browserHandler.updateTiming();
        if (browserHandler.processInput() == 0 && KeyMapper.isRightSoftCode(keys))
        {
            browserHandler.hide();
            showRoom();
            return;
        }
        browserHandler.handlePointer();
        // an action of the page (a button, or a picture it stores) posts the page's form to the page's URL
        if (browserHandler.getDispatchedArgs() != postedArgs)
        {
            postedArgs = browserHandler.getDispatchedArgs();
            pendingPage = ResourceManager.enqueueForm(pageUrl, browserHandler);
            SceneManager.showDefaultWait();
        }
    }

    /** Main menu rows of the connection; MENU_SETTINGS is the settings row. */
    private static final int MENU_CONNECT = 11, MENU_SAY = 12, MENU_ACTIONS = 13, MENU_STATUS = 14, MENU_LEAVE = 15, MENU_KEYS = 16, MENU_REPLY = 17, MENU_HISTORY = 18;
    /** What listMenu offers: the saved profiles, or the actions of the selected user or object. */
    private static final int LIST_PROFILES = 1, LIST_ACTIONS = 2;
    private static int roomId = -1;
    private ItemList listMenu;
    private int listKind;
    /** id of the user or object whose actions listMenu shows */
    private int actionTarget;
    private boolean loginSent;
    private boolean loggedIn;
    private HttpTask skinPack;

    /** Sends what is queued, logs in once the link is open and hands each received line to dispatch. */
    private void pumpConnection()
    {
        if (hostPool == null)
            return;
        if (hostPool.getStatus() == -1 || loginSent && !hostPool.isConnected())
        {
            String reason = hostPool.getLastError();
            leave();
            SceneManager.showSystemError(reason != null ? reason : MapData.getText(MapData.CONNECTION_ERROR));
            return;
        }
        if (hostPool.getStatus() == 1 && !loginSent)
        {
            loginSent = true;
            String address = GameSettings.selectedAddress;
            send("LOGIN " + GameSettings.selectedName + " " + (address == null || address.length() == 0 ? "-" : address) + " " + GameSettings.helpVersion);
        }
        hostPool.flushOutgoing();
        while (hostPool != null && hostPool.hasIncoming())
            dispatch(hostPool.takeIncoming());
    }

    /**
     * Hands one server line, [:sender] COMMAND params [:text], to the handler of its command word.
     * The words and their payloads are listed in the README (chat protocol).
     */
    public void dispatch(String raw)
    {
        String[] line = HostPool.parseMessage(raw);
        if (line == null)
            return;
        String command = line[1], params = line[2], text = line[3];
        String[] values = BoardData.split(params);
        try
        {
            if (command.equals("PING"))
                send("PONG :" + text);
            else if (command.equals("WELCOME"))
                welcome(BoardData.parseInt(values[0]), values[1], text);
            else if (command.equals("ERROR") && values.length > 1)
                SceneManager.showError(userWithError(values, 0, text));
            else if (command.equals("ERRORS"))
            {
                Vector users = new Vector();
                String[] texts = BoardData.split(text, "|");
                for (int i = 0; i < values.length / 2; i++)
                    users.addElement(userWithError(values, i, texts[i]));
                SceneManager.showErrorList(users);
            }
            else if (command.equals("CONFIRM"))
            {
                String[] parts = BoardData.split(text, "|");
                SceneManager.showFormDialog(parts[0], parts[1], parts[2], parts[3], parts[4]);
            }
            else if (command.equals("ERROR"))
            {
                // a refused login ends the link
                if (!loggedIn)
                    leave();
                SceneManager.showSystemError(text);
            }
            else if (command.equals("DIALOG"))
            {
                // DIALOG n [title…]: n 0 holds the dialog's OK for the arming delay
                if (params.length() == 0)
                    SceneManager.showMessage(text);
                else if (values.length == 1)
                    SceneManager.showMessageFrom(text, SceneManager.getCurrent(), !values[0].equals("0"));
                else
                    SceneManager.showTitledFrom(params.substring(params.indexOf(' ') + 1), text, SceneManager.getCurrent(), !values[0].equals("0"));
                GameSettings.playSound(1);
            }
            else if (command.equals("ROOM"))
            {
                room.clearItems();
                room.reset();
                ChatItem.clearLists();
                roomId = BoardData.parseInt(params);
                room.setTitle(text);
            }
            else if (command.equals("BG"))
                room.setBackground(params);
            else if (command.equals("DECOR"))
                room.setSprites(params);
            else if (command.equals("WEATHER"))
                room.setWeather(params);
            else if (command.equals("USERS"))
                room.parseItems(params);
            else if (command.equals("ENTER"))
                room.addParsedItem(params);
            else if (command.equals("LEAVE"))
                room.dropItem(room.findItemById(BoardData.parseInt(params)));
            else if (command.equals("SHAKE"))
                room.shakeItem(room.findItemById(BoardData.parseInt(params)));
            else if (command.equals("SIZE"))
                room.setItemSizes(params);
            else if (command.equals("COLOR"))
                room.recolorItem(params);
            else if (command.equals("WALK"))
                room.walkItem(params);
            else if (command.equals("JUMP"))
                room.jumpItem(params);
            else if (command.equals("SPARKLE"))
                room.setItemSparkles(params);
            else if (command.equals("LOOK"))
            {
                // -n: the user's looks become n rings
                room.setItemLooks(params);
                if (BoardData.parseInt(values[1]) < 0)
                    GameSettings.playSound(2);
            }
            else if (command.equals("MARK"))
                room.setItemMarker(params.substring(params.indexOf(' ') + 1), BoardData.parseInt(values[0]));
            else if (command.equals("RENAME"))
                room.setItemCaption(params);
            else if (command.equals("STATUS"))
            {
                ChatItem user = room.findItemById(BoardData.parseInt(values[0]));
                if (user != null)
                    user.setStatus(BoardData.parseInt(values[1]));
            }
            else if (command.equals("UMENU"))
                ItemPanel.addUserMenuRow(params, text);
            else if (command.equals("ULINK"))
                ChatItem.addMenuLink(params);
            else if (command.equals("UMENUDEL"))
                ChatItem.removeMenuRows(BoardData.parseInt(params));
            else if (command.equals("SELECT"))
                room.selectUserOrObject(params);
            else if (command.equals("OBJ"))
                room.addObject(params, text);
            else if (command.equals("OBJMOVE"))
                room.moveObject(params);
            else if (command.equals("OBJPLACE"))
                room.jumpObject(params);
            else if (command.equals("OBJPARTS"))
                room.setObjectParts(params);
            else if (command.equals("OBJROOM"))
                room.setObjectRoom(params);
            else if (command.equals("OBJANIM"))
                room.animateObject(params);
            else if (command.equals("OBJSTATE"))
                ItemPanel.addObjectState(params);
            else if (command.equals("OBJMENU"))
                ItemPanel.addObjectMenuRow(params, text);
            else if (command.equals("OBJDEL"))
                room.removeObject(BoardData.parseInt(params));
            else if (command.equals("OBJDELKIND"))
                room.removeObjectsOfKind(BoardData.parseInt(params));
            else if (command.equals("MSG"))
            {
                chatLog.addMessageTyped(line[0], BoardData.parseInt(values[0]), text, values.length > 1 ? BoardData.parseInt(values[1]) : 1,
                        values.length > 2 ? BoardData.toInt(values[2]) : -1);
                GameSettings.playSound(0);
            }
            else if (command.equals("ME"))
                chatLog.addMessage(line[0], BoardData.parseInt(params), text, null);
            else if (command.equals("NOTICE"))
                chatLog.addMessageTyped(null, 0, text, 3, -1);
            else if (command.equals("TIP"))
                GameSettings.addHelpLine(text);
            else if (command.equals("TIPS"))
                GameSettings.showHelp(values[0], BoardData.parseInt(values[1]), BoardData.parseInt(values[2]));
            else if (command.equals("TIPSOK"))
                GameSettings.prepareHelp(BoardData.parseInt(values[0]), BoardData.parseInt(values[1]));
            else if (command.equals("SKIN") && params.length() == 0)
                Colors.reloadSkin();
            else if (command.equals("SKIN"))
            {
                skinPack = new HttpTask();
                skinPack.setUrl(params);
                skinPack.startThread(true);
            }
            else if (command.equals("HOSTS"))
                HostPool.setHosts(text);
            else if (command.equals("FILTER"))
            {
                String[] lists = BoardData.split(text, "|");
                BossData.loadRules(lists[0], lists[1], lists[2], params.equals("0") ? (char) 0 : params.charAt(0));
            }
        }
        catch (RuntimeException e)
        {
            Midlet.sout("bad line: " + raw);
        }
    }

    /** The user of the i-th (id code) pair of an error line, with that error and its text. */
    private ChatItem userWithError(String[] values, int i, String text)
    {
        ChatItem user = room.findItemById(BoardData.parseInt(values[2 * i]));
        user.setError(BoardData.parseInt(values[2 * i + 1]), text);
        return user;
    }

    /** Says the text to the room on a channel (0, or that of the message it answers), through the word filter. */
    public void say(String text, int channel)
    {
        lastMessage = text;
        send("SAY " + channel + " :" + BossData.applyRules(text));
    }

    private void send(String line)
    {
        if (hostPool == null)
            return;
        hostPool.send(line);
    }

    /** The server took the login: the profile it names is saved as the first one and is the user's own avatar. */
    private void welcome(int id, String address, String name)
    {
        loggedIn = true;
        GameSettings.selectedId = id;
        GameSettings.selectedAddress = address;
        GameSettings.selectedName = GameSettings.userName = name;
        GameSettings.saveProfiles();
        room.setOwnId(id);
        SceneManager.dismissWaiting();
    }

    /** Opens the link to the server the application property Galaxy-Server names (socket://host:port). */
    public void connect()
    {
        leave();
        String server = midlet.getAppProperty("Galaxy-Server");
        int colon = server.lastIndexOf(':');
        hostPool = new HostPool();
        loginSent = loggedIn = false;
        hostPool.connect(server.substring(server.indexOf("//") + 2, colon), server.substring(colon + 1), 2048);
        // tips show while it lasts
        SceneManager.startTimedDialog(null, 0);
    }

    /** Says goodbye and closes the link; the room empties. */
    public void leave()
    {
        if (hostPool == null)
            return;
        send("QUIT");
        hostPool.flushOutgoing();
        hostPool.requestStop();
        hostPool = null;
        loginSent = loggedIn = false;
        roomId = -1;
        room.clearItems();
        room.reset();
    }

    private void showList(int kind)
    {
        if (listMenu == null)
        {
            listMenu = new ItemList(inputHandler);
            menuStyle(listMenu);
        }
        listKind = kind;
        listMenu.clearItems();
        if (kind == LIST_PROFILES)
        {
            listMenu.setText(MapData.getText(MapData.LABEL_LOGIN));
            GameSettings.listProfiles(listMenu, null);
            listMenu.appendItem(MapData.getText(MapData.newProfile), "");
        }
        else
        {
            listMenu.setText(MapData.getText(MapData.actionsTitle));
            ItemMenu object = room.getSelectedObject();
            ChatItem user = room.getSelectedItem();
            if (object != null)
            {
                actionTarget = object.getId();
                object.fillMenu(listMenu);
            }
            else if (user != null)
            {
                actionTarget = user.getId();
                user.collectButtons(listMenu);
            }
            if (listMenu.isEmpty())
                return;
        }
        listMenu.layoutItems();
        listMenu.layoutCentered();
        SceneManager.navigateTo(listMenu);
    }

    private void menuChosen(BurnData panel)
    {
        if (panel == mainMenu)
        {
            int key = mainMenu.getSelectedKey();
            if (key == MENU_CONNECT)
                showList(LIST_PROFILES);
            else if (key == MENU_LEAVE)
                leave();
            else if (key == MENU_SAY)
                openTextBox(MapData.getText(MapData.txtLeftType14), "", 0, true);
            else if (key == MENU_REPLY)
            {
                // the text box pastes the message (its "Вставить"); the answer goes on the message's channel
                lastMessage = chatLog.getSelectedText();
                openTextBox(MapData.getText(MapData.txtLeftType15), chatLog.getSelectedSender() + ", ", chatLog.getSelectedChannel(), true);
            }
            else if (key == MENU_HISTORY)
                SceneManager.showMessage(chatLog.buildSharePage(GameSettings.getPageSize(), room.getTitle()));
            else if (key == MENU_ACTIONS)
                showList(LIST_ACTIONS);
            else if (key == MENU_STATUS)
                showStatuses();
            else if (key == MENU_KEYS)
            {
                keyToLearn = 1;
                SceneManager.startTimedDialog(MapData.getText(MapData.pressLeftKey), -1);
            }
        }
        else if (panel == listMenu)
        {
            if (listKind == LIST_ACTIONS)
                send("ACT " + actionTarget + " :" + listMenu.getSelectedName());
            else if (listMenu.getSelectedIndex() == listMenu.getItemCount() - 1)
                openTextBox(MapData.getText(MapData.newProfile), "", 0, false);
            else
            {
                GameSettings.selectedName = listMenu.getSelectedValue();
                GameSettings.selectProfile(GameSettings.selectedName, listMenu.getSelectedName());
                connect();
            }
        }
        else
        {
            // a smile of the grid goes into the text at the caret
            chatBox.insertText(((BrainController) panel).getSelectedSmileCode());
            chatBox.reopen();
        }
    }

    /** The text box, either for what to say on a channel (with the smile grid at hand) or for the name of a new profile. */
    private void openTextBox(String title, String text, int channel, final boolean say)
    {
        TextInput box = getChatBox();
        box.configure(title, text, say ? 255 : 20, 0);
        box.setCaretCommandShown(say);
        box.openWithArg(new ResultListener()
        {
            public void onResult(String text, int eventType, int argument)
            {
                clearInput();
                if (eventType == 2)
                {
                    BrainController.instance.layout();
                    SceneManager.navigateTo(BrainController.instance);
                }
                else if (eventType == 1 && text.trim().length() > 0)
                    typed(text.trim(), say, argument);
            }
        }, channel);
    }

    private void typed(String text, boolean say, int channel)
    {
        if (say)
        {
            say(text, channel);
            return;
        }
        GameSettings.selectedName = BoardData.replace(text, " ", "_");
        GameSettings.selectedAddress = "";
        GameSettings.selectedId = 0;
        connect();
    }

    private void showPage(String markup)
    {
        pendingPage = null;
        SceneManager.dismissWaiting();
        if (markup == null)
            return;
        browserHandler.loadHtml(markup);
        browserHandler.updateFocusList();
        browserHandler.show();
        screenState = BROWSER;
        softKeyBar.showButtons(17);
    }

    /** An avatar cell of the page ("browser_" + its name) opens the looks picker; Ok puts the looks back into the cell. */
    public void openLooks(String url, int upper, int lower, boolean upperShown, boolean lowerShown, boolean zeroAllowed)
    {
        browserHandler.openLooks(url.substring(url.indexOf('_') + 1), upper, lower, upperShown, lowerShown, zeroAllowed);
    }

    /** The statuses: choosing one sends it; left and right restore or rename a name (kept in SMILE_STATUSES). */
    private void showStatuses()
    {
        if (statuses == null)
        {
            statuses = new SettingsList(inputHandler);
            menuStyle(statuses);
        }
        statuses.loadStatuses(MapData.getText(MapData.statusTitle));
        statuses.layoutCentered();
        SceneManager.navigateTo(statuses);
    }

    /** A camera button of a page: the preview, or the camera's error when there is none. */
    public void openCamera(ChunkData page, String action, String group, String item)
    {
        GameMode preview = new GameMode(page, action, group, item);
        if (preview.getError() != null)
        {
            SceneManager.showTitled(MapData.getText(MapData.ERROR_TITLE), preview.getError(), null);
            return;
        }
        camera = preview;
        softKeyBar.showButtons(2);
    }

    /** Ok takes the picture (the page sends it with its action), back closes the preview. */
    private void cameraInput(int keys)
    {
        GameMode preview = camera;
        if (KeyMapper.isSelectCode(keys) || KeyMapper.isLeftSoftCode(keys))
        {
            camera = null;
            if (!preview.capture())
                SceneManager.showTitled(MapData.getText(MapData.ERROR_TITLE), preview.getError(), null);
        }
        else if (KeyMapper.isRightSoftCode(keys))
        {
            camera = null;
            preview.close();
        }
        if (camera == null)
            overlayChanged(null);
    }

    /** Loads pageUrl over HTTP and shows it as the page screen once it has come. */
    public void openPage(String pageUrl, String[] pageUrls, String[] pageTargets, String target)
    {
        this.pageUrl = pageUrl;
        pendingPage = ResourceManager.enqueueText(pageUrl, 0);
        SceneManager.showDefaultWait();
    }

    public void overlayChanged(Object current)
    {
        if (current == null)
        {
            if (screenState == SETTINGS || screenState == BROWSER)
                softKeyBar.showButtons(17);
            else
                softKeyBar.showButtons(4);
        }
        else if (current instanceof BurnData)
        {
            softKeyBar.showButtons(2);
        }
        requestRepaint();
    }

    public void stopInput()
    {
        inputHandler.clearAll();
        pointerHandler.reset();
    }

    public void clearPending()
    {
        inputHandler.clearState();
    }

    public void injectKey(int keyBit)
    {
        inputHandler.setKey(keyBit);
    }

    /** A dialog is about to take the keys: what the room had pending is dropped. */
    public void dropRoomInput(boolean keep)
    {
        stopInput();
    }

    public int getContentHeight()
    {
        return contentHeight;
    }

    protected void paint(Graphics g)
    {
        if (screenState == LOADING)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            Colors.drawParticles(g, false);
            progressBar.draw(g);
            return;
        }
        g.setColor(Colors.colorBackground);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screenState == SETTINGS)
        {
            GameSettings.paint(g);
        }
        else if (screenState == BROWSER)
        {
            browserHandler.paint(g);
            if (camera != null)
                camera.paintPreview(g);
        }
        else
        {
            room.paint(g, true);
            room.paintFlashes(g);
            room.paintLabel(g);
            chatLog.paint(g);
        }
        SceneManager.paint(g);
        softKeyBar.paint(g);
    }

    protected void programKeyPressed(int keyCode)
    {
        if (keyToLearn > 0)
            learnedKey = keyCode;
        else if (inputHandler != null)
            inputHandler.pressKey(keyCode);
    }

    /** After the extra-keys menu row: 1 while the extra left soft key is asked for, 2 for the right one. */
    private int keyToLearn;
    private volatile int learnedKey;

    /** The key pressed at the prompt becomes that extra soft key; after the right one both are saved. */
    private void learnKey()
    {
        if (keyToLearn == 1)
            KeyMapper.extraLeftKey = learnedKey;
        else
            KeyMapper.extraRightKey = learnedKey;
        learnedKey = 0;
        SceneManager.dismissWaiting();
        if (keyToLearn++ == 1)
            SceneManager.startTimedDialog(MapData.getText(MapData.pressRightKey), -1);
        else
        {
            keyToLearn = 0;
            GameSettings.saveSettings();
        }
    }

    protected void programKeyReleased(int keyCode)
    {
        if (inputHandler != null)
            inputHandler.releaseKey(keyCode);
    }

    /** A held key repeats; a held '#' belongs to lib.Canvas (it opens the program list). */
    protected void keyRepeated(int keyCode)
    {
        if (inputHandler != null && keyCode != KEY_POUND)
            inputHandler.setState(inputHandler.pressKey(keyCode), true);
    }

    protected void pointerPressed(int x, int y)
    {
        if (pointerHandler != null)
            pointerHandler.press(x, y);
    }

    protected void pointerDragged(int x, int y)
    {
        if (pointerHandler != null)
            pointerHandler.move(x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        if (pointerHandler != null)
            pointerHandler.release();
    }

    protected void sizeChanged(int w, int h)
    {
        refreshScreenSize();
    }

    public static boolean isActive()
    {
        return instance != null && !paused;
    }

    /** True while a page's camera preview is open. */
    public static boolean isCameraOpen()
    {
        return instance != null && instance.camera != null;
    }

    public static TextInput getChatBox()
    {
        if (chatBox == null)
            chatBox = new TextInput(instance);
        return chatBox;
    }

    public static void setCurrentScreen(Displayable d)
    {
        display.setCurrent(d);
    }

    /** Back from the text box to the canvas. */
    public static void clearInput()
    {
        setCurrentScreen(instance);
        instance.stopInput();
    }

    /** The keypad for a number shown next to a picture; Ok hands the entry to the field. */
    public static void showImageInput(String title, String text, Image image, TextField listener)
    {
        ClickHandler keypad = instance.keypad;
        keypad.configure(title, text, image, screenWidth * 3 / 4, contentHeight * 3 / 4);
        keypad.setListener(listener);
        SceneManager.navigateTo(keypad);
    }

    public static void refreshScreenSize()
    {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        if (softKeyBar == null)
            contentHeight = screenHeight;
        highDensity = largeText = screenWidth >= 320;
    }

    public static void requestRepaint()
    {
        repaintFlag = true;
        if (instance != null)
            instance.repaint();
    }

    public static void refresh()
    {
        requestRepaint();
    }

    public static void redraw()
    {
        requestRepaint();
    }

    /** Id of the room the user is in; none before the server names one. */
    public static int currentRoomId()
    {
        return roomId;
    }

    public static boolean hideKeyHints()
    {
        return touchMode;
    }

    public static String getConnectionSuffix()
    {
        return "";
    }

    public static int computeTop(BurnData panel)
    {
        return getCenterY(panel);
    }

    /** Middle of the area above the soft-key bar. */
    public static int getCenterY(Object panel)
    {
        return contentHeight / 2;
    }

    public static boolean isQwerty()
    {
        return qwerty;
    }

    public static void resetExtraKeys()
    {
        KeyMapper.extraLeftKey = 5000;
        KeyMapper.extraRightKey = 5000;
    }

    public static boolean isConnected()
    {
        return instance != null && instance.hostPool != null && instance.hostPool.isConnected();
    }

    public static boolean isBrowserActive()
    {
        return instance != null && instance.screenState == BROWSER;
    }

    public static boolean isPaintPending()
    {
        return repaintFlag;
    }

    public static void setPaintPending(boolean pending)
    {
        repaintFlag = pending;
    }

    public static CoinData getSoftKeyBar()
    {
        return softKeyBar;
    }

    /** Widget layout calls this per child; the canvas keeps no per-child input state. */
    public static void resetInput()
    {
    }

    public static void cinitclone()
    {
        lastMessage = "";
        inviteCode = "";
        checksum = 1;
        smilesEnabled = true;
        iconsEnabled = true;
        cacheAvailable = true;
    }

    static { Static.regClass(37); cinitclone(); }
}
