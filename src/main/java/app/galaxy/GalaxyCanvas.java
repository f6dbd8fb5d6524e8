package app.galaxy;

import app.BonusHandler;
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
import app.ImageKey;
import app.ImageStore;
import app.InputData;
import app.ItemList;
import app.ItemPanel;
import app.KeyMapper;
import app.MessageList;
import app.PointerTracker;
import app.ResourceManager;
import app.SceneManager;
import app.Static;
import app.TextField;
import app.TextInput;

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
    /** key of the main menu row that opens the settings screen; a chosen row reports 4 */
    private static final int MENU_SETTINGS = 10;
    /** ids of the fonts the UI draws with, and the font files beside /res/fonts/f */
    private static final int[] FONT_IDS = { 1, 2, 3, 4, 5 };
    private static final String[] FONT_FILES = { "1", "2", "3", "4", "5" };

    public static int screenWidth;
    public static int screenHeight;
    /** height of the area above the soft-key bar */
    public static int screenPadding;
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
    public static MessageList statusBar;
    /** the soft-key bar */
    public static CoinData chatPanel;
    /** the server page screen */
    public static ChunkData browserHandler;
    /** the user's own avatar; its level is the settings' level */
    public static ChatItem levelHandler;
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
                lastPaintMillis = System.currentTimeMillis();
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
        new Colors(GameSettings.debugMode);
        ChatData.applyColors(false);
        progressBar.advance(1);
        // images of /res/_res/res1
        ResourceManager.loadResources();
        // keys, pointer, then the smiles, which read keys and sizes
        inputHandler = new KeyMapper();
        inputHandler.detectSoftKeys(this);
        pointerHandler = new PointerTracker();
        new BrainController().init(inputHandler, screenWidth * 3 / 4, screenPadding * 3 / 4);
        progressBar.advance(1);

        chatPanel = new CoinData(screenWidth, screenHeight, false);
        screenPadding = chatPanel.getTop();
        dialogWidth = screenWidth - 20;
        dialogHeight = screenPadding * 2 / 3;
        waitDialogWidth = screenWidth * 2 / 3;
        waitDialogHeight = screenPadding / 3;
        scrollBar = new CameraData();
        statusBar = new MessageList();
        statusBar.initialize(inputHandler);
        statusBar.setMaxEntries(GameSettings.getPageSize());
        statusBar.setOffsets(screenPadding / 2, screenPadding);
        statusBar.setPosition(0, screenPadding / 2);
        statusBar.setSize(screenWidth, screenPadding / 2);
        statusBar.relayout();
        room = new ItemPanel(this);
        room.layout(0, screenPadding / 2, screenWidth, screenPadding / 2);
        levelHandler = new ChatItem();
        levelHandler.setLevel(GameSettings.level);
        mainMenu = new ItemList(inputHandler);
        // titled like the soft key that opens it
        mainMenu.setText(MapData.getText(MapData.txtLeftType4));
        mainMenu.setSize(screenWidth * 3 / 4, screenPadding * 3 / 4);
        commandMenu = new ItemList(inputHandler);
        commandMenu.setSize(screenWidth * 3 / 4, screenPadding * 3 / 4);
        keypad = new ClickHandler(inputHandler);
        browserHandler = new ChunkData(this, inputHandler, pointerHandler);
        browserHandler.setSize(screenWidth, screenPadding);
        progressBar.finish();

        showRoom();
    }

    private void showRoom()
    {
        screenState = canvasMode = ROOM;
        chatPanel.showButtons(4);
    }

    private void showSettings()
    {
        settingsArea = new HitTest(0, ChatData.getFontHeight(3) + 2, screenWidth, screenPadding - ChatData.getFontHeight(3) - 2);
        GameSettings.attachScreen(settingsArea, inputHandler);
        GameSettings.selectFirstVisible();
        screenState = canvasMode = SETTINGS;
        chatPanel.showButtons(17);
    }

    private void closeSettings()
    {
        // takes the rows' values, applies them to the chat log and saves them
        GameSettings.applyItems();
        showRoom();
    }

    public void showMainMenu(boolean rebuild)
    {
        if (rebuild)
        {
            mainMenu.clearItems();
            mainMenu.addItem(MapData.getText(MapData.TITLE_SETTINGS), String.valueOf(MENU_SETTINGS));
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
        ImageKey text = ResourceManager.free(1);
        if (text != null && text == pendingPage)
            showPage(text.getLabel());

        int keys = inputHandler.getState();
        boolean tap = pointerHandler.isTapping();
        int x = pointerHandler.getPrevX();
        int y = pointerHandler.getPrevY();
        Object top = commandMenu.isActive() ? commandMenu : SceneManager.getCurrent();
        // a tap on a soft-key label is that soft key
        int label = tap && top == null ? chatPanel.hitTest(x, y) : -1;
        if (label >= 0)
        {
            keys = label == 0 ? 131072 : 262144;
            tap = false;
        }
        if (top instanceof BonusHandler)
            dialogInput((BonusHandler) top);
        else if (top instanceof BurnData)
            panelInput((BurnData) top, tap, x, y);
        else if (screenState == ROOM)
            roomInput(keys, tap, x, y);
        else if (screenState == SETTINGS)
            settingsInput(keys, tap, x, y);
        else if (screenState == BROWSER)
            browserInput(keys);
        inputHandler.clearState();
        if (pointerHandler.isTapping())
            pointerHandler.reset();

        if (top instanceof BurnData)
            ((BurnData) top).tick();
        if (screenState == ROOM)
            room.refresh(true);
        statusBar.checkIdle();
    }

    private void dialogInput(BonusHandler dialog)
    {
        dialog.handleKeys();
        dialog.updateTiming();
        dialog.processInput();
        if (dialog.isActionPending())
            SceneManager.close(dialog);
    }

    private void panelInput(BurnData panel, boolean tap, int x, int y)
    {
        if (tap)
        {
            // a tap becomes the key it stands for: a keypad cell, a row (select) or the title icon (back)
            int hit = panel.handlePointer(x, y);
            if (panel == keypad)
            {
                if (hit > 0)
                    inputHandler.setKey(hit);
            }
            else if (hit == 1)
                inputHandler.setKey(16384);
            else if (hit == 2)
                inputHandler.setKey(262144);
        }
        int result = panel.processInput();
        if (panel == mainMenu && result == 4 && mainMenu.getSelectedKey() == MENU_SETTINGS)
        {
            SceneManager.close(panel);
            showSettings();
        }
        else if (panel == keypad && result == 4)
        {
            ((TextField) keypad.getListener()).setText(keypad.getEntry());
            SceneManager.close(panel);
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
        else
        {
            statusBar.handleKeys();
            if (tap)
                statusBar.onPress(x, y);
            else if (pointerHandler.isDragging(false))
                statusBar.onDrag(x, y);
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
            GameSettings.selectAt(x, y);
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
            int before = GameSettings.getSelectedOption();
            GameSettings.items[GameSettings.selectedIndex].processInput();
            int after = GameSettings.getSelectedOption();
            if (after != before)
            {
                GameSettings.setSelectedOption(before);
                GameSettings.selectOption(after);
            }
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
        browserHandler.handleKeys();
    }

    /** Sends what is queued and answers the server's keep-alive; other lines go to the chat log. */
    private void pumpConnection()
    {
        if (hostPool == null)
            return;
        if (hostPool.getStatus() == -1)
        {
            SceneManager.showSystemError(hostPool.getLastError());
            hostPool = null;
            return;
        }
        hostPool.flushOutgoing();
        while (hostPool.hasIncoming())
        {
            String[] line = HostPool.parseMessage(hostPool.takeIncoming());
            lastPollMillis = System.currentTimeMillis();
            if ("PING".equals(line[1]))
                hostPool.send("PONG :" + line[3]);
            else
                statusBar.addMessageTyped(line[0], 0, line[3], 3, -1);
        }
    }

    private void showPage(String markup)
    {
        pendingPage = null;
        SceneManager.dismissWaiting();
        if (markup == null)
            return;
        browserHandler.loadHtml(markup);
        browserHandler.relayout();
        browserHandler.show();
        screenState = canvasMode = BROWSER;
        chatPanel.showButtons(17);
    }

    public void openBrowser(String url, int cellX, int cellY, boolean newWindow, boolean reuseWindow, boolean scaled)
    {
        openBrowser(url, new String[] { url }, null, "browser");
    }

    /** Loads pageUrl over HTTP and shows it as the page screen once it has come. */
    public void openBrowser(String pageUrl, String[] pageUrls, String[] pageTargets, String target)
    {
        pendingPage = ResourceManager.enqueueText(pageUrl, 0);
        SceneManager.showDefaultWait();
    }

    public void handleEvent(Object current)
    {
        if (current == null)
        {
            if (screenState == SETTINGS || screenState == BROWSER)
                chatPanel.showButtons(17);
            else
                chatPanel.showButtons(4);
        }
        else if (current instanceof BurnData)
        {
            chatPanel.showButtons(2);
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
    public void leaveRoom(boolean keep)
    {
        stopInput();
    }

    public int getScreenPadding()
    {
        return screenPadding;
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
        }
        else
        {
            room.paint(g, true);
            room.paintItems(g);
            room.paintLabel(g);
            statusBar.paint(g);
        }
        SceneManager.paint(g);
        chatPanel.paint(g);
    }

    protected void leyPressed(int keyCode)
    {
        if (inputHandler != null)
            inputHandler.pressKey(keyCode);
    }

    protected void leyReleased(int keyCode)
    {
        keyHeld = false;
        if (inputHandler != null)
            inputHandler.releaseKey(keyCode);
    }

    /** A held key repeats; a held '#' belongs to lib.Canvas (it opens the program list). */
    protected void keyRepeated(int keyCode)
    {
        keyHeld = true;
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

    /** No camera preview runs on this canvas. */
    public static boolean isRecording()
    {
        return false;
    }

    public static TextInput getChatBox()
    {
        if (chatBox == null)
            chatBox = new TextInput(instance);
        return chatBox;
    }

    public static void setCurrentScreen(Displayable d)
    {
        currentDisplayable = d;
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
        keypad.configure(title, text, image, screenWidth * 3 / 4, screenPadding * 3 / 4);
        keypad.setListener(listener);
        SceneManager.navigateTo(keypad);
    }

    public static void refreshScreenSize()
    {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        if (chatPanel == null)
            screenPadding = screenHeight;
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

    public static void showError()
    {
        requestRepaint();
    }

    /** Id of the room the user is in; none before the server names one. */
    public static int currentRoomId()
    {
        return -1;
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
        return screenPadding / 2;
    }

    public static boolean isQwerty()
    {
        return qwerty;
    }

    public static void resetDefaults()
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

    public static CoinData currentPanel()
    {
        return chatPanel;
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
