/*
 * A page of widgets shown on the canvas. loadHtml reads markup into a tree of widgets (content,
 * also reachable as scene) and lays it out inside the page body; the page then moves the focus
 * over the widgets that can be activated, scrolls the body, opens the drop-down popup and the
 * text box, and takes the actions of the widgets: links open pages, hints open a dialog, other
 * actions are kept for the caller in getDispatchedAction. BonusHandler extends it as the dialog.
 */
package app;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.Midlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChunkData implements ResultListener {
    /**
     * Top of the body of the page laid out last; a drop-down that opens upwards stops there.
     */
    public static int bottomMargin;

    protected final GalaxyCanvas canvas;
    protected final KeyMapper keys;
    protected final PointerTracker pointer;
    protected CoinData commandBar;
    /** page area on screen; for a dialog top is the top of the body, under the title bar */
    protected int left, top, width, height, titleTop, bodyHeight;
    protected boolean shown;
    /** true for a dialog: hints and actions go to the dialog instead of the page */
    public boolean dialogMode;
    protected final HitTest touchArea = new HitTest();
    protected Page content;
    public Page scene;
    /** set by the drop-down popup on a tap: -1 outside, 0 another row, 1 the same row again */
    public int tapState;

    private ScrollMenu menu;
    /** sprite items that are prepared and ticked by the page */
    private final Vector sprites = new Vector();
    private boolean loading;
    private TextField inputTarget;
    /** the pickers of pages (digits for a short decimal field, looks for an avatar cell) and the page that opened one */
    private static BodyData digits;
    private static DualPicker looks;
    private static ChunkData picking;
    private BonusHandler activeDialog;
    private String lastAction;
    private String[] lastArgs;
    private byte[] lastData;
    private int dragDelta;

    static {
        Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone() {
        bottomMargin = 0;
        digits = null;
        looks = null;
        picking = null;
    }

    /** value of the p1 header sent with every request */
    public static String getClientParam() {
        return Midlet.PARTNER_ID;
    }

    public ChunkData(GalaxyCanvas canvas, KeyMapper keys, PointerTracker pointer) {
        this.canvas = canvas;
        this.keys = keys;
        this.pointer = pointer;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.bodyHeight = height;
    }

    public int getPadding() {
        return 4;
    }

    public GalaxyCanvas getCanvas() {
        return canvas;
    }

    public void show() {
        activate();
    }

    public void activate() {
        shown = true;
    }

    public void hide() {
        shown = false;
        if (menu != null) {
            menu.hide();
        }
    }

    /** builds the widgets of the markup and lays them out in the body */
    public void loadHtml(String markup) {
        loading = true;
        sprites.removeAllElements();
        inputTarget = null;
        if (menu != null) {
            menu.hide();
        }
        content = new Page(this);
        scene = content;
        build(markup);
        loading = false;
        int pad = getPadding();
        content.setForcedWidth(width - 2 * pad);
        content.layoutChildren(left + pad, top + pad, width - 2 * pad);
        content.viewport.setBounds(left + pad, top + pad, width - 2 * pad, bodyHeight - 2 * pad);
        bottomMargin = top + pad;
        Vector all = new Vector();
        content.collectComponents(all);
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof Collapsible) {
                ((Collapsible) all.elementAt(i)).prepareDimensions();
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((ActionItem) sprites.elementAt(i)).prepare();
        }
        updateFocusList();
    }

    /** collects the widgets that take the focus again, after a section opened or closed */
    public void updateFocusList() {
        if (content == null) {
            return;
        }
        Vector all = new Vector();
        content.collectComponents(all);
        content.items.removeAllElements();
        for (int i = 0; i < all.size(); i++) {
            Widget w = (Widget) all.elementAt(i);
            boolean takes = w instanceof LinkItem ? ((LinkItem) w).isFocusable()
                    : w instanceof ActionItem ? ((ActionItem) w).actionKind >= 1 && ((ActionItem) w).actionKind <= 4
                    : w instanceof Activatable;
            // not inside a closed section
            for (Widget p = w; p != null; p = p.parent) {
                takes &= p.visible;
            }
            if (takes) {
                content.items.addElement(w);
            }
        }
        if (content.focused != null && !content.items.contains(content.focused)) {
            content.focus(null);
        }
        content.scrollBy(0, 0);
    }

    public void setSelected(boolean selected) {
        if (content != null) {
            content.setSelection(selected ? 1 : 0);
        }
    }

    /** fills the body, paints the visible part of the content and the open drop-down; -1 when hidden */
    public int paintFrame(Graphics g) {
        if (!shown) {
            return -1;
        }
        HitTest.fillRect(g, left, top, width, bodyHeight, Colors.colorAccent);
        if (content != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            HitTest v = content.viewport;
            g.clipRect(v.getX(), v.getY(), v.getWidth(), v.getHeight());
            content.paint(g);
            g.setClip(cx, cy, cw, ch);
        }
        if (menu != null) {
            menu.paint(g);
        }
        return 0;
    }

    public int paint(Graphics g) {
        return paintFrame(g);
    }

    /** runs timed and animated widgets; -1 when hidden */
    public int updateTiming() {
        if (!shown) {
            return -1;
        }
        if (content == null) {
            return 0;
        }
        boolean changed = content.animate();
        // the open drop-down's chosen row
        if (menu != null && menu.isVisible()) {
            menu.prepareLabel();
        }
        for (int i = 0; i < sprites.size(); i++) {
            ActionItem item = (ActionItem) sprites.elementAt(i);
            item.prepare();
            item.tick();
        }
        if (changed || sprites.size() > 0) {
            GalaxyCanvas.refresh();
        }
        return 0;
    }

    /** keys: up and down move the focus or scroll, select fires; 1 when the key was used, -1 when hidden */
    public int processInput() {
        if (!shown) {
            return -1;
        }
        int key = keys.getState();
        if (key == 0 || content == null) {
            return 0;
        }
        boolean up = key == 4 || key == 4096;
        boolean down = key == 256 || key == 8192;
        if (menu != null && menu.isVisible()) {
            if (up) {
                menu.moveUp();
            } else if (down) {
                menu.moveDown();
            } else if (KeyMapper.isSelectCode(key) || KeyMapper.isLeftSoftCode(key)) {
                menu.commit();
            } else if (KeyMapper.isRightSoftCode(key)) {
                menu.hide();
            }
            return 1;
        }
        if (KeyMapper.isSelectCode(key) && content.focused != null) {
            fire(content.focused);
            return 1;
        }
        if (up || down) {
            content.moveFocus(up ? -1 : 1);
            return 1;
        }
        return 0;
    }

    /** pointer: a tap fires the widget under it, a drag scrolls; 1 when a tap was used */
    public int handlePointer() {
        if (!shown || content == null) {
            return -1;
        }
        int x = pointer.getPrevX();
        int y = pointer.getPrevY();
        if (menu != null && menu.isVisible()) {
            if (pointer.isTapping()) {
                menu.handleTap(x, y);
                if (tapState < 0) {
                    menu.hide();
                } else {
                    menu.commitTap();
                }
                return 1;
            }
            return 0;
        }
        if (pointer.isDragging(false)) {
            int d = pointer.deltaY();
            content.scrollBy(0, dragDelta - d);
            dragDelta = d;
        } else {
            dragDelta = 0;
        }
        if (pointer.isTapping() && Math.abs(pointer.deltaY()) < 10 && content.viewport.contains(x, y)) {
            Widget w = content.hitTest(new HitTest(x, y, 1, 1));
            while (w != null && !content.items.contains(w)) {
                w = w.parent;
            }
            if (w != null) {
                content.focus(w);
                fire(w);
                return 1;
            }
        }
        return 0;
    }

    /** a radio button only turns on, and turns off the others of its group */
    private void fire(Widget w) {
        if (CheckBox.isRadio(w)) {
            CheckBox radio = (CheckBox) w;
            if (radio.getFieldName() != null) {
                return;
            }
            Vector all = new Vector();
            content.collectComponents(all);
            for (int i = 0; i < all.size(); i++) {
                Widget o = (Widget) all.elementAt(i);
                if (o != w && CheckBox.isRadio(o) && BoardData.equals(((CheckBox) o).getName(), radio.getName())) {
                    ((CheckBox) o).uncheck(false);
                }
            }
        }
        if (w instanceof TextField) {
            inputTarget = (TextField) w;
        }
        ((Activatable) w).activate();
    }

    /** name and value ({name, value}) of every form widget that gives one, in page order */
    public Vector getFormValues() {
        Vector values = new Vector();
        if (content == null) {
            return values;
        }
        Vector all = new Vector();
        content.collectComponents(all);
        for (int i = 0; i < all.size(); i++) {
            Object w = all.elementAt(i);
            if (w instanceof KeyValue) {
                values.addElement(new String[] {((KeyValue) w).getFieldName(), ((KeyValue) w).getValue()});
            } else if (w instanceof Activatable && ((Activatable) w).getFieldName() != null) {
                values.addElement(new String[] {((Activatable) w).getFieldName(), ((Activatable) w).getValue()});
            }
        }
        return values;
    }

    /** opens the drop-down popup of a picker */
    public void openDropDown(OptionPicker picker) {
        if (menu == null) {
            menu = new ScrollMenu(this);
        }
        menu.setup(picker, ChatData.getFont(2));
    }

    /** opens the text box for the text field being fired; the text comes back in onResult */
    public void openInput(String text, String title, int maxLength, int constraints, boolean singleLine) {
        if (constraints == javax.microedition.lcdui.TextField.DECIMAL && maxLength <= 8) {
            if (digits == null) {
                digits = new BodyData();
                digits.attach(keys);
            }
            digits.setDigits(title, text, maxLength);
            picking = this;
            SceneManager.navigateTo(digits);
            return;
        }
        TextInput box = GalaxyCanvas.getChatBox();
        box.configure(title, text, maxLength, constraints);
        box.open(this);
    }

    public void onResult(String text, int eventType, int argument) {
        if (eventType == 1 && inputTarget != null) {
            inputTarget.setText(text);
        }
        GalaxyCanvas.clearInput();
    }

    public void openUrl(String url, String title, String target, String label, String action) {
        navigate(url, new String[] {target});
    }

    public void navigate(String page, boolean replace) {
        navigate(page, null);
    }

    public void navigate(String page, String[] targets) {
        GalaxyCanvas.instance.openPage(page, new String[] {page}, targets, "browser");
    }

    public void showHint(String hint, String title) {
        activeDialog = SceneManager.showTitled(title, hint, null);
    }

    /** the dialog the page opened last */
    public BonusHandler getActiveDialog() {
        return activeDialog;
    }

    /** keeps an application action with its arguments ({label, extraA..extraE}) for the caller */
    public void dispatchAction(String action, String[] args) {
        // a camera button: a = the action the snapshot is sent with, b its group, c its item
        if ("camera".equals(action)) {
            canvas.openCamera(this, args[1], args[2], args[3]);
            return;
        }
        lastAction = action;
        lastArgs = args;
        lastData = null;
    }

    public String getDispatchedAction() {
        return lastAction;
    }

    public String[] getDispatchedArgs() {
        return lastArgs;
    }

    /** the bytes handed with the last action by store */
    public byte[] getDispatchedData() {
        return lastData;
    }

    /** keeps a picture taken for the page and hands it on with its action ({group, item}) */
    public void store(String action, String group, String item, byte[] data) {
        dispatchAction(action, new String[] {group, item});
        lastData = data;
    }

    /** the looks picker for the avatar cell named name, starting at its upper and lower sprites */
    public void openLooks(String name, int upper, int lower, boolean upperShown, boolean lowerShown, boolean zeroAllowed) {
        if (looks == null) {
            looks = new DualPicker(keys);
        }
        looks.setCellName(name);
        looks.setUpperEnabled(upperShown);
        looks.setLowerEnabled(lowerShown);
        looks.setZeroAllowed(zeroAllowed);
        looks.setSize(GalaxyCanvas.screenWidth * 3 / 4, GalaxyCanvas.contentHeight * 3 / 4);
        looks.layoutItems();
        looks.setIndices(upper, lower, false);
        picking = this;
        SceneManager.navigateTo(looks);
    }

    /**
     * Takes what a picker of the page gave back: Ok puts the digits into the field, or the looks
     * into the avatar cell, whose form value they become. True when the picker is done.
     */
    public static boolean closePicker(BurnData panel, int result, int key) {
        if (panel == digits) {
            if (KeyMapper.isSelectCode(key) || KeyMapper.isLeftSoftCode(key)) {
                picking.inputTarget.setText(digits.getDigits());
                return true;
            }
            return KeyMapper.isRightSoftCode(key);
        }
        if (panel != looks || result != 4) {
            return false;
        }
        Vector all = new Vector();
        picking.content.collectComponents(all);
        for (int i = 0; i < all.size(); i++) {
            Object w = all.elementAt(i);
            if (w instanceof LinkItem && looks.getCellName().equals(((LinkItem) w).getFieldName())) {
                ((LinkItem) w).setCell(looks.getUpperIndex(), looks.getLowerIndex());
            }
        }
        return true;
    }

    /** a sprite item of the page, prepared and ticked by it */
    public void addSprite(Listener listener, ActionItem item) {
        sprites.addElement(item);
    }

    public boolean isLoading() {
        return loading;
    }

    /** a server page fetches its images; a dialog uses local ones */
    public boolean isOnline() {
        return !dialogMode;
    }

    public boolean isDebug() {
        return GalaxyCanvas.debugEnabled;
    }

    // ---------------------------------------------------------------- markup

    /** reads the markup into widgets added to content */
    private void build(String s) {
        Vector open = new Vector();
        open.addElement(content);
        Vector fonts = new Vector();
        int font = 2;
        int pos = 0;
        int n = s.length();
        while (pos < n) {
            int lt = s.indexOf('<', pos);
            if (lt < 0) {
                lt = n;
            }
            Widget into = (Widget) open.lastElement();
            if (lt > pos) {
                into.addChild(new TextRun(s.substring(pos, lt), font, this));
            }
            if (lt == n) {
                break;
            }
            int gt = lt + 1;
            for (boolean quoted = false; gt < n && (quoted || s.charAt(gt) != '>'); gt++) {
                if (s.charAt(gt) == '"' && s.charAt(gt - 1) != '\\') {
                    quoted = !quoted;
                }
            }
            String tag = s.substring(lt + 1, Math.min(gt, n));
            pos = gt + 1;
            int e = 0;
            while (e < tag.length() && tag.charAt(e) > ' ' && tag.charAt(e) != '>'
                    && (tag.charAt(e) != '/' || e == 0)) {
                e++;
            }
            String name = tag.substring(0, e).toLowerCase();
            Hashtable a = attributes(tag, e);
            // the text up to the closing tag of a, button, select, avatar
            String inner = null;
            if (name.equals("a") || name.equals("button") || name.equals("select") || name.equals("avatar")) {
                int end = s.indexOf("</" + name, pos);
                if (end < 0) {
                    end = n;
                }
                inner = s.substring(pos, end);
                pos = end < n ? s.indexOf('>', end) + 1 : n;
                if (pos == 0) {
                    pos = n;
                }
            }
            Widget w = null;
            int base = into.getForcedWidth() > 0 ? into.getForcedWidth() : width - 2 * getPadding();
            if (name.equals("p")) {
                fonts.addElement(new Integer(font));
                font = BoardData.parseInt(get(a, "font"), font);
            } else if (name.equals("/p")) {
                if (fonts.size() > 0) {
                    font = ((Integer) fonts.lastElement()).intValue();
                    fonts.removeElementAt(fonts.size() - 1);
                }
            } else if (name.equals("br")) {
                // a spacer of its own (2/3 of a line): the page's height is read from its first child's place
                w = new Spacer(this, 0, 66, true);
            } else if (name.equals("space")) {
                String h = get(a, "h");
                boolean relative = h != null && h.endsWith("%");
                w = new Spacer(this, BoardData.parseInt(get(a, "w")),
                        BoardData.parseInt(relative ? h.substring(0, h.length() - 1) : h), relative);
            } else if (name.equals("hr")) {
                w = new Spacer(this, size(get(a, "w"), base, base), BoardData.parseInt(get(a, "h"), 1),
                        a.containsKey("color") ? BoardData.parseHex(get(a, "color")) : -1);
            } else if (name.equals("table") || name.equals("tr") || name.equals("td")) {
                w = new Widget(this);
                w.alignment = into.alignment;
                String align = get(a, "align");
                if (align != null) {
                    w.alignment = align.equals("center") ? 1 : align.equals("right") ? 2 : 0;
                }
                w.setForcedWidth(size(get(a, "w"), base, 0));
            } else if (name.equals("section")) {
                if (into.childCount > 0 && !Spacer.isLineBreak(into.children[into.childCount - 1])) {
                    into.addChild(Spacer.getInstance(this));
                }
                Collapsible c = new Collapsible(get(a, "title"), flag(a, "collapsed"), get(a, "img_open"),
                        get(a, "img_closed"), BoardData.parseInt(get(a, "left")), BoardData.parseInt(get(a, "img_h")),
                        BoardData.parseInt(get(a, "img_x")), BoardData.parseInt(get(a, "img_y")),
                        BoardData.parseInt(get(a, "right")), true, into, this);
                c.setTarget(c);
                w = c;
            } else if (name.equals("marquee")) {
                w = new ScrollContainer(this, BoardData.parseInt(get(a, "w")), BoardData.parseInt(get(a, "h")),
                        BoardData.parseInt(get(a, "y")), get(a, "page"), flag(a, "border"));
            } else if (name.startsWith("/")) {
                if (open.size() > 1 && (name.equals("/table") || name.equals("/tr") || name.equals("/td")
                        || name.equals("/section") || name.equals("/marquee"))) {
                    open.removeElementAt(open.size() - 1);
                }
                // a section stands on lines of its own: what follows it moves when it opens or closes
                if (name.equals("/section")) {
                    ((Widget) open.lastElement()).addChild(Spacer.getInstance(this));
                }
            } else if (name.equals("a") || name.equals("img")) {
                w = link(a, inner == null ? "" : inner, name.equals("img"));
            } else if (name.equals("button")) {
                String label = display(inner, get(a, "action"));
                w = new ActionItem(get(a, "id"), label, inner, get(a, "action"), get(a, "a"), get(a, "d"),
                        get(a, "b"), get(a, "c"), get(a, "e"), this);
            } else if (name.equals("input")) {
                w = input(a);
            } else if (name.equals("select")) {
                w = select(a, inner, base);
            } else if (name.equals("redirect")) {
                w = new DelayedAction(get(a, "page"), BoardData.parseInt(get(a, "seconds")), this);
            } else if (name.equals("pulse")) {
                w = new PulseBar(get(a, "color"), BoardData.parseInt(get(a, "h")), get(a, "mode"), this);
            } else if (name.equals("label")) {
                w = new Label(get(a, "name"), this);
            } else if (name.equals("item")) {
                w = new TextItem(get(a, "name"), get(a, "desc"), this);
            } else if (name.equals("cell")) {
                w = new LinkItem(get(a, "url"), BoardData.parseInt(get(a, "type")), BoardData.parseInt(get(a, "flags")),
                        flag(a, "upper"), flag(a, "lower"), flag(a, "zero"), this);
            } else if (name.equals("avatar")) {
                w = new LinkItem(inner, BoardData.parseInt(get(a, "w")), BoardData.parseInt(get(a, "h")), this);
            }
            if (w != null) {
                into.addChild(w);
                if (name.equals("table") || name.equals("tr") || name.equals("td") || name.equals("section")
                        || name.equals("marquee")) {
                    open.addElement(w);
                }
            }
        }
    }

    /** a link, a hint, a page set or a sprite, with the attributes it reads */
    private ActionItem link(Hashtable a, String label, boolean image) {
        String action = get(a, "action");
        String href = get(a, "href");
        if (href != null && action == null) {
            action = "";
        }
        ActionItem item;
        if (image || a.containsKey("image") || a.containsKey("image_anim")) {
            int w = BoardData.parseInt(get(a, "w"));
            int h = BoardData.parseInt(get(a, "h"));
            int alpha = BoardData.parseInt(get(a, "alpha"));
            boolean loop = !"0".equals(get(a, "loop"));
            if (a.containsKey("image_anim")) {
                item = new ActionItem(w, h, get(a, "src"), get(a, "frames_delay"), get(a, "frames_seq"),
                        get(a, "play"), alpha, loop, flag(a, "remote"), this, null);
            } else {
                item = new ActionItem(w, h, get(a, "src"), get(a, "offsets"), alpha, loop, flag(a, "remote"), this, null);
            }
            if (a.containsKey("hint")) {
                item.setHint(get(a, "hint"), get(a, "title"));
            } else if (action != null) {
                item.setAction(label, action);
            }
            item.setStyle(get(a, "style"));
        } else if (a.containsKey("hint")) {
            item = new ActionItem(label, new String[] {get(a, "hint"), get(a, "title")}, this);
        } else if (a.containsKey("pages")) {
            item = new ActionItem(label, get(a, "act"), get(a, "pages"), get(a, "targets"), this);
        } else {
            item = new ActionItem(display(label, action), label, action, this);
        }
        if (href != null) {
            item.setLink(href, get(a, "title"), get(a, "target"));
        }
        String id = a.containsKey("id") ? get(a, "id") : get(a, "name");
        if (id != null) {
            item.setItemId(id);
        }
        if (a.containsKey("caption")) {
            item.setCaption(get(a, "caption"));
        }
        if (a.containsKey("value")) {
            item.setValue(get(a, "value"));
        }
        return item;
    }

    /** text shown for a label that may start with its action ("act label") */
    private static String display(String label, String action) {
        int space = label.indexOf(' ');
        return action == null && space > 0 ? label.substring(space + 1) : label;
    }

    /** text field (default), checkbox, radio button or hidden field */
    private Widget input(Hashtable a) {
        String type = get(a, "type");
        String name = get(a, "name");
        String value = get(a, "value");
        if ("checkbox".equals(type)) {
            boolean on = flag(a, "checked");
            return new CheckBox(name, on ? "1" : "0", on, 0, this);
        }
        if ("radio".equals(type)) {
            return new CheckBox(name, value, flag(a, "checked"), 1, this);
        }
        if ("hidden".equals(type)) {
            return new KeyValue(name, value, this);
        }
        TextField field = new TextField(name, value, get(a, "title"), get(a, "required"), get(a, "format"),
                get(a, "kind"), get(a, "image"), !"0".equals(get(a, "single")), this);
        field.setMaxLength(BoardData.parseInt(get(a, "maxlength"), 255));
        String w = get(a, "w");
        if (w != null && !w.endsWith("%")) {
            field.setForcedWidth(BoardData.parseInt(w));
        } else {
            field.setWidthPercent(w == null ? 100 : BoardData.parseInt(w.substring(0, w.length() - 1)));
        }
        return field;
    }

    /** drop-down of the option tags inside a select */
    private Widget select(Hashtable a, String inner, int base) {
        Vector items = new Vector();
        Vector values = new Vector();
        String selected = get(a, "selected");
        int pos = 0;
        while ((pos = inner.indexOf("<option", pos)) >= 0) {
            int gt = inner.indexOf('>', pos);
            int end = inner.indexOf("</option", gt);
            if (gt < 0 || end < 0) {
                break;
            }
            Hashtable o = attributes(inner.substring(pos + 1, gt), 6);
            String label = inner.substring(gt + 1, end);
            if (o.containsKey("selected") && selected == null) {
                selected = String.valueOf(items.size());
            }
            items.addElement(label);
            values.addElement(o.containsKey("value") ? get(o, "value") : label);
            pos = end;
        }
        String[] labelArray = new String[items.size()];
        String[] valueArray = new String[values.size()];
        items.copyInto(labelArray);
        values.copyInto(valueArray);
        OptionPicker picker = new OptionPicker(get(a, "name"), labelArray, valueArray, selected, this);
        picker.setForcedWidth(size(get(a, "w"), base, base));
        return picker;
    }

    /** attributes after the tag name: name="value" (\" and \\ escaped), name=value or a bare name */
    private static Hashtable attributes(String tag, int i) {
        Hashtable a = new Hashtable();
        int n = tag.length();
        while (i < n) {
            char c = tag.charAt(i);
            if (c <= ' ' || c == '/' || c == '=') {
                i++;
                continue;
            }
            int start = i;
            while (i < n && tag.charAt(i) > ' ' && tag.charAt(i) != '=' && tag.charAt(i) != '/') {
                i++;
            }
            String key = tag.substring(start, i).toLowerCase();
            String value = "";
            if (i < n && tag.charAt(i) == '=') {
                i++;
                if (i < n && tag.charAt(i) == '"') {
                    StringBuffer v = new StringBuffer();
                    for (i++; i < n && tag.charAt(i) != '"'; i++) {
                        if (tag.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        v.append(tag.charAt(i));
                    }
                    i++;
                    value = v.toString();
                } else {
                    start = i;
                    while (i < n && tag.charAt(i) > ' ') {
                        i++;
                    }
                    value = tag.substring(start, i);
                }
            }
            a.put(key, value);
        }
        return a;
    }

    private static String get(Hashtable a, String key) {
        return (String) a.get(key);
    }

    /** a present attribute other than "0" */
    private static boolean flag(Hashtable a, String key) {
        return a.containsKey(key) && !"0".equals(a.get(key));
    }

    /** pixels, or a percentage of base; def when absent */
    private static int size(String value, int base, int def) {
        if (value == null) {
            return def;
        }
        if (value.endsWith("%")) {
            return base * BoardData.parseInt(value.substring(0, value.length() - 1)) / 100;
        }
        return BoardData.parseInt(value);
    }

    /**
     * The root of the page's widgets and its scroll view: the widgets are laid out in screen
     * coordinates and moved by scrolling, viewport is the visible body.
     */
    public static final class Page extends Widget {
        public final HitTest viewport = new HitTest();
        /** widgets that take the focus, in page order */
        private final Vector items = new Vector();
        private Widget focused;
        private int scroll;

        Page(ChunkData screen) {
            super(screen);
        }

        /** only the root paints just the rows in view */
        public boolean isInView(Widget w) {
            return w == this;
        }

        /** the first frame of the picture named by its id */
        public Tile findImage(String name) {
            Vector all = new Vector();
            collectComponents(all);
            for (int i = 0; i < all.size(); i++) {
                Widget w = (Widget) all.elementAt(i);
                if (w instanceof ActionItem && ((ActionItem) w).actionKind == 5 && name.equals(((ActionItem) w).getItemId())) {
                    return ((ActionItem) w).getFirstFrame();
                }
            }
            return null;
        }

        public boolean hasLinks() {
            return items.size() > 0;
        }

        public boolean hasFocus() {
            return focused != null;
        }

        /** focuses the n-th widget that takes the focus, counted from 1; 0 takes the focus away */
        public void setSelection(int n) {
            focus(n > 0 && n <= items.size() ? (Widget) items.elementAt(n - 1) : null);
        }

        /** scrolls down by dy (up when negative), within the content */
        public void scrollBy(int dx, int dy) {
            int to = Math.max(0, Math.min(scroll + dy, getContentHeight() - viewport.getHeight()));
            translate(0, scroll - to);
            scroll = to;
        }

        /** moves the body to y with height h, keeping the scroll position */
        public void setViewport(int y, int h) {
            int pad = screen.getPadding();
            viewport.setBounds(screen.left + pad, y, screen.width - 2 * pad, h);
            translate(viewport.getX() - bounds.getX(), y - scroll - bounds.getY());
            bottomMargin = y;
            scrollBy(0, 0);
        }

        private void focus(Widget w) {
            if (focused != null) {
                ((Activatable) focused).loseFocus();
            }
            focused = w;
            if (w == null) {
                return;
            }
            ((Activatable) w).gainFocus();
            if (w.bounds.getBottom() > viewport.getBottom()) {
                scrollBy(0, Math.min(w.bounds.getBottom() - viewport.getBottom(), w.bounds.getY() - viewport.getY()));
            }
            if (w.bounds.getY() < viewport.getY()) {
                scrollBy(0, w.bounds.getY() - viewport.getY());
            }
        }

        /** focuses the next widget that is in view or a third of a view away, else scrolls by that third */
        private void moveFocus(int dir) {
            int step = viewport.getHeight() / 3;
            int i = focused == null ? (dir > 0 ? 0 : items.size() - 1) : items.indexOf(focused) + dir;
            for (; i >= 0 && i < items.size(); i += dir) {
                Widget w = (Widget) items.elementAt(i);
                if (w.bounds.getBottom() > viewport.getY() - (dir < 0 ? step : 0)
                        && w.bounds.getY() < viewport.getBottom() + (dir > 0 ? step : 0)) {
                    focus(w);
                    return;
                }
                if (dir > 0 ? w.bounds.getY() >= viewport.getBottom() : w.bounds.getBottom() <= viewport.getY()) {
                    break;
                }
            }
            scrollBy(0, dir * step);
        }
    }
}
