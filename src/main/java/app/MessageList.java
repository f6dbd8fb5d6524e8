/*
 * Keeps a scrolling chat history as a Vector of ChatRow display rows and draws it inside a framed
 * panel. Each added message gets the next group number and is split into text and icon parts,
 * which are wrapped into rows sharing that group. Once there are more than maxEntries rows, the
 * oldest are dropped and the scroll position and selection are shifted to match. When autoScroll
 * is set, keys, drags and taps move a selection that highlights a whole message; otherwise they
 * only move the view. initialize must run before messages are added, and setHeights before
 * relayout, because layout derives the page size from those heights.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.galaxy.BoardData;
import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.MapData;

public final class MessageList
extends BurnData {
    /**
     * Limits display rows, not messages, because trimOldEntries compares it with entries.size().
     */
    private int maxEntries = 50;
    /**
     * One ChatRow per display row, oldest first; all rows of one message share a group number.
     */
    private Vector entries;
    /**
     * Horizontal space taken by the margins; each row's usable width is width minus this value.
     */
    private int textInset;
    private int contentTop;
    private int baseY;
    /**
     * Every row uses the height of font 2, so the page size and the paint step are both plain
     * multiples of this value.
     */
    private int rowHeight;
    public static int paddingTop;
    public static int paddingBottom;
    public static int marginLeft;
    public static int marginRight;
    private CameraData scrollbar;
    private int normalHeight;
    private int expandedHeight;
    private boolean expanded;
    /**
     * selectedIndex is a row index; selectedGroup is that row's message group, which paint
     * highlights across every row of the message.
     */
    private int selectedIndex;
    private int selectedGroup;
    /**
     * True puts the list in selection mode, where input moves a highlighted message; false means
     * input only scrolls the view.
     */
    private boolean autoScroll = true;
    private long lastMessageTime;
    /**
     * 300000 ms is five minutes of silence before checkIdle posts one notice; idleNoticeSent stops
     * repeats until the next qualifying message arrives.
     */
    private long idleTimeout = 300000;
    private boolean idleNoticeSent;
    public static boolean showTimestamps;
    /**
     * Group number of the newest message; it is incremented before each message is laid out, so
     * the first message after clearAll gets group 1.
     */
    private int entryCounter;
    /**
     * A value of -1 means no tap is pending, so the next tap cannot complete a double tap.
     */
    private long lastTapTime;
    private long doubleTapWindow = 500;
    public static int indentWidth;
    private int savedBottomPadding;
    public static int smallInset;
    public static int largeInset;
    public static boolean visible;
    public static int mode;
    private int contentBottom;

    /**
     * Creates the row vector and scrollbar, so it must be called before any message is added. It
     * also overwrites several static layout values set by cinitclone, for example paddingTop 4
     * becomes 0 and marginRight 12 becomes 8. With marginLeft 5 the text inset becomes 13.
     */
    public final void initialize(KeyMapper keyMapper) {
        super.attach(keyMapper);
        this.rowHeight = ChatData.getFontHeight(2);
        this.active = true;
        this.entries = new Vector();
        this.scrollbar = new CameraData();
        this.hideTitleIcon(false);
        int color = Colors.colorBackground;
        paddingTop = 0;
        paddingBottom = 2;
        this.savedBottomPadding = paddingBottom;
        marginRight = 8;
        // Leaves room for a bracketed two-digit tag plus 4 px.
        indentWidth = 4 + ChatData.stringWidth("[50]", 3);
        this.textInset = marginLeft + marginRight;
    }

    public static void readBackgroundColor() {
        int color = Colors.colorBackground;
    }

    // Splits a message into text and icon parts, handling at most 15 links.
    private static Vector splitMessage(String string, int limit) {
        // Each findLink result is used as [link text, start offset, icon index]. Text before the
        // link becomes a text part, the link becomes an icon part labelled with its text, and
        // scanning continues after the link. For example, start 3 with a 5-character link yields
        // the text part rest[0..3), the icon part, and then continues from index 8. After 15 links
        // the remainder is kept as plain text, and any exception returns the parts gathered so
        // far.
        Vector<MessageLine> vector = new Vector<MessageLine>();
        String rest = string;
        int linkCount = 0;
        try {
            while (rest != null) {
                if (linkCount == 15) {
                    vector.addElement(new MessageLine(rest, -1, -1));
                    return vector;
                }
                String[] link = BrainController.findLink(rest);
                if (link == null) {
                    vector.addElement(new MessageLine(rest, -1, -1));
                    return vector;
                }
                String linkText = link[0];
                int start;
                if ((start = Integer.parseInt(link[1])) > 0) {
                    vector.addElement(new MessageLine(rest.substring(0, start), -1, -1));
                }
                int iconIndex = BoardData.toInt(link[2]);
                vector.addElement(new MessageLine(BrainController.getAnimation(iconIndex), linkText, -1));
                int end = start + linkText.length();
                ++linkCount;
                if (end >= rest.length()) {
                    return vector;
                }
                rest = rest.substring(end);
            }
        }
        catch (Exception exception) {
        }
        return vector;
    }

    public final ChatRow addMessage(String sender, int channel, String text, Animation icon) {
        return this.addMessageInternal(sender, channel, text, 4, -1, icon);
    }

    public final ChatRow addMessageTyped(String sender, int channel, String text, int type, int color) {
        return this.addMessageInternal(sender, channel, text, type, color, null);
    }

    /**
     * Null or empty text adds nothing and returns null. On success it returns the last row the
     * message occupied; any exception leaves the rows added up to that point in place.
     */
    private ChatRow addMessageInternal(String prefix, int channel, String text, int type, int colorHint, Animation customAnim) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return null;
        }
        int oldCount = this.itemCount;
        // Whether the view already showed the last row is captured before adding, so scroll mode
        // can keep following new messages.
        boolean atBottom = this.scrollPos + this.pageSize >= this.itemCount;
        ChatRow chatRow = null;
        try {
            String timestamp = "";
            if (showTimestamps) {
                timestamp = "(" + BoardData.formatTime(System.currentTimeMillis()) + ") ";
            }
            String body = BoardData.replace(text, "<br>", " ");
            String displayName = BossData.normalize(prefix);
            // With a sender, the prefix becomes "timestamp name:" and the body gets a leading
            // space to separate it from the name. plainBody keeps the body before any timestamp is
            // added to it.
            if (prefix != null) {
                prefix = timestamp + displayName + ":";
                body = " " + body;
            }
            String plainBody = body;
            // Timestamp placement by type: type 1 has it only in the sender prefix, type 5 puts it
            // in the prefix even without a sender, and other types prepend it to the body. Type 4
            // shows none, since it is built from displayName and plainBody.
            if (showTimestamps && type != 1) {
                if (type == 5) {
                    if (prefix == null) {
                        prefix = timestamp;
                    }
                } else {
                    body = timestamp + body;
                }
            }
            ++this.entryCounter;
            Vector vector;
            // Types 1 and 5 go through link splitting and use font 2. Type 4 is a "* name: " line
            // followed by the given icon and the body, with no separate name rows. Any other type
            // is a single text part in font 1.
            if (type != 1 && type != 5) {
                if (type == 4) {
                    vector = new Vector<MessageLine>();
                    vector.addElement(new MessageLine("* " + displayName + ": ", -1, -1));
                    vector.addElement(new MessageLine(customAnim, "", -1));
                    vector.addElement(new MessageLine(plainBody, -1, -1));
                    prefix = null;
                } else {
                    vector = new Vector<MessageLine>();
                    vector.addElement(new MessageLine(body, -1, -1));
                }
            } else {
                vector = MessageList.splitMessage(body, 15);
            }
            int rowWidth = this.width - this.textInset;
            // The sender prefix is wrapped to the row width and each wrapped line opens its own
            // row. Lines that BossData reports as hyphen breaks are marked split, so
            // buildGroupText joins them without a space. The last name row stays current, so the
            // body continues on the same row.
            if (prefix != null) {
                String[] nameLines = ChatData.wrapText(prefix, rowWidth, -1, 1);
                int[] hyphenLines = BossData.getHyphenLines();
                if (nameLines != null) {
                    for (int lineIndex = 0; lineIndex < nameLines.length; ++lineIndex) {
                        chatRow = MessageList.addItem(this.entries, this.entryCounter, rowWidth, colorHint, channel, displayName);
                        int lineWidth = ChatData.stringWidth(nameLines[lineIndex], 1);
                        chatRow.addText(nameLines[lineIndex], 1, lineWidth);
                        if (BoardData.contains(lineIndex, hyphenLines)) {
                            chatRow.setSplit(true);
                        }
                    }
                }
            }
            if (chatRow == null) {
                chatRow = MessageList.addItem(this.entries, this.entryCounter, rowWidth, colorHint, channel, displayName);
            }
            int font = type != 1 && type != 5 ? 1 : 2;
            MessageList.layoutLines(this.entries, vector, chatRow, font, rowWidth, this.entryCounter, colorHint, channel, displayName);
            // Trimming happens after layout, so a long message can push out rows of older ones in
            // the same call.
            int removed = this.trimOldEntries();
            this.itemCount = this.entries.size();
            // Moving the view and the selection back by the number of removed rows keeps the same
            // messages in view and selected after the oldest rows are dropped.
            if (removed > 0) {
                this.setScrollPos(this.scrollPos - removed, false);
                if (this.autoScroll) {
                    this.selectedIndex -= removed;
                }
            }
            if (this.autoScroll) {
                // The selection follows new messages only if it was on the previous newest
                // message, or if this is the first message; otherwise reselecting the same index
                // just clamps it and keeps it in view.
                if (this.selectedGroup == this.entryCounter - 1 || this.entryCounter == 1) {
                    this.selectIndex(this.itemCount - 1);
                } else {
                    this.selectIndex(this.selectedIndex);
                }
            } else if (this.scrollPos == 0 && this.itemCount > this.pageSize && oldCount < this.pageSize || atBottom) {
                this.setScrollPos(this.itemCount, false);
            }
            this.updateScrollbar();
            this.scrollbar.setPosition(this.scrollPos);
            // Only types 1 and 5 with a sender, and type 2, reset the idle timer. The type 3 idle
            // notice does not, so it cannot keep itself alive.
            if ((type == 1 || type == 5) && prefix != null || type == 2) {
                this.lastMessageTime = System.currentTimeMillis();
                this.idleNoticeSent = false;
            }
        }
        catch (Exception exception) {
        }
        return chatRow;
    }

    // Distributes the parts over rows, starting a new row whenever the current one is full.
    private static void layoutLines(Vector rows, Vector lines, ChatRow chatRow, int font, int rowWidth, int group, int color, int channel, String sender) {
        try {
            int count = lines.size();
            for (int index = 0; index < count; ++index) {
                MessageLine messageLine = (MessageLine)lines.elementAt(index);
                if (messageLine.getKind() == 1) {
                    String text = messageLine.getText();
                    if (text != null && !text.equals("")) {
                        // A whitespace-only final part is skipped so a trailing space never opens
                        // an empty row.
                        if (index == count - 1 && text.trim().equals("")) {
                            return;
                        }
                        int available;
                        // With under 20 px left, a new row is started instead of squeezing text
                        // in, and leading spaces are trimmed so the row doesn't start with a
                        // blank.
                        if ((available = chatRow.remainingWidth()) < 20) {
                            chatRow = MessageList.addItem(rows, group, rowWidth, color, channel, sender);
                            available = rowWidth;
                            text = BoardData.trimLeft(text);
                        }
                        int pass = 0;
                        while (true) {
                            if (pass > 0) {
                                chatRow = MessageList.addItem(rows, group, rowWidth, color, channel, sender);
                                available = rowWidth;
                                text = BoardData.trimLeft(text);
                            }
                            ++pass;
                            if (text.length() <= 0) {
                                break;
                            }
                            // The first wrapped line that fits the available width fills the
                            // current row; each later pass opens a fresh full-width row.
                            String part = ChatData.wrapText(text, available, 1, font)[0];
                            int partWidth = ChatData.stringWidth(part, font);
                            chatRow.addText(part, font, partWidth);
                            if (BossData.getLengthDelta() > 0) {
                                chatRow.setSplit(true);
                            }
                            int consumed;
                            // getLengthDelta is subtracted from the piece's length to get the
                            // number of source characters it used, and a positive delta marks the
                            // row as split. For example, a 12-character piece with delta 1
                            // consumes 11 characters, and the next pass starts at index 11.
                            if ((consumed = part.length() - BossData.getLengthDelta()) >= text.length()) {
                                break;
                            }
                            text = text.substring(consumed);
                        }
                    }
                } else {
                    // An icon moves to a new row only if its measured width exceeds the space left
                    // on the current row.
                    if (chatRow.remainingWidth() < messageLine.getWidth()) {
                        chatRow = MessageList.addItem(rows, group, rowWidth, color, channel, sender);
                    }
                    chatRow.addIcon(messageLine.getIcon(), messageLine.getText());
                }
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Removes rows from the front, one at a time, and returns how many were removed. A message can
     * lose only its first rows, leaving its tail in the list.
     */
    private int trimOldEntries() {
        int removed = 0;
        if (this.entries.size() > this.maxEntries) {
            removed = this.entries.size() - this.maxEntries;
            for (int index = 0; index < removed; ++index) {
                this.entries.removeElementAt(0);
            }
        }
        return removed;
    }

    public final void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    /**
     * Each row carries the message's group, colour, channel and sender, so selection, highlighting
     * and the sender and channel lookups work per row. The append happens while holding the
     * vector's lock.
     */
    private static ChatRow addItem(Vector vector, int group, int width, int color, int channel, String sender) {
        ChatRow chatRow = new ChatRow(group, width, color);
        chatRow.setChannel(channel);
        chatRow.setSender(sender);
        synchronized (vector) {
            vector.addElement(chatRow);
        }
        return chatRow;
    }

    public final void relayout() {
        this.layoutAt(this.scrollPos);
    }

    /**
     * Expanding zeroes the bottom padding and saves the old value, which collapsing restores. For
     * example, with height 60, title 12, paddingTop 0 and paddingBottom 2: contentTop is 14,
     * contentBottom is 50, and rowHeight 12 gives a pageSize of 3. In normal mode, screens up to
     * 160 px high get at least three rows.
     */
    private void layoutAt(int line) {
        if (this.expanded) {
            this.savedBottomPadding = paddingBottom;
            paddingBottom = 0;
            this.setSize(this.width, this.expandedHeight);
        } else {
            paddingBottom = this.savedBottomPadding;
            this.setSize(this.width, this.normalHeight);
        }
        this.baseY = paddingTop + this.getTitleHeight();
        this.contentTop = this.baseY + paddingBottom;
        this.contentBottom = this.height;
        if (!this.expanded) {
            this.contentBottom -= 10;
        }
        this.pageSize = (this.contentBottom - this.contentTop) / this.rowHeight;
        if (this.pageSize < 3 && !this.expanded && GalaxyCanvas.screenHeight <= 160) {
            this.pageSize = 3;
        }
        this.setScrollPos(line, false);
        this.updateScrollbar();
        this.scrollbar.setPosition(line);
    }

    private void updateScrollbar() {
        int titleHeight = this.getTitleHeight();
        // The bar sits at the panel's right edge, 3 px left of the thumb position, starting 4 px
        // below the title. Its range is the page size against the total number of rows.
        int barX = this.posX + this.width - CameraData.getThumbWidth();
        int barY = this.posY + titleHeight + 4;
        int barHeight = this.contentBottom - titleHeight - 9 + 3;
        if (this.expanded) {
            barHeight += 2;
        }
        this.scrollbar.setBounds(barX - 3, barY, barHeight);
        this.scrollbar.setRange(this.pageSize, this.itemCount);
    }

    public final int paint(Graphics graphics) {
        HitTest.fillRect(graphics, this.posX, this.posY, this.width, this.height, Colors.colorBackground);
        Tile leftTile;
        Tile rightTile;
        int leftTransform;
        int rightTransform;
        // When chatFrameHidden is set, the two corner sprites swap sides and both are drawn with
        // transform 2.
        if (!GameSettings.chatFrameHidden) {
            leftTile = Colors.getSprite(Colors.frameLeft);
            rightTile = Colors.getSprite(Colors.frameRight);
            leftTransform = 0;
            rightTransform = 0;
        } else {
            leftTile = Colors.getSprite(Colors.frameRight);
            rightTile = Colors.getSprite(Colors.frameLeft);
            leftTransform = 2;
            rightTransform = 2;
        }
        BoardData.drawImage(graphics, leftTile.getImage(), this.posX, this.posY, leftTransform, 0);
        int cornerHeight = leftTile.getHeight();
        int leftWidth = leftTile.getWidth();
        int rightWidth = rightTile.getWidth();
        int middleWidth = GalaxyCanvas.screenWidth - (leftWidth + rightWidth);
        BoardData.tileImage(graphics, Colors.getImage(Colors.frameMiddle), this.posX + leftWidth, this.posY, middleWidth, 0, 0);
        BoardData.drawImage(graphics, rightTile.getImage(), this.posX + this.width - rightWidth, this.posY, rightTransform, 0);
        int bottomHeight = 0;
        // The side strips stop above the bottom frame image in normal mode; when expanded they run
        // to the full height.
        if (!this.expanded) {
            bottomHeight = Colors.getImage(Colors.frameBottom).getHeight() - Colors.bottomInset();
        }
        Tile side = Colors.getSprite(Colors.frameSide);
        BoardData.tileImage(graphics, side.getImage(), this.posX, this.posY + cornerHeight, 0, this.height - cornerHeight - bottomHeight, 0);
        int sideWidth = side.getWidth();
        BoardData.drawTiled(graphics, side.getImage(), GalaxyCanvas.screenWidth - sideWidth, this.posY + cornerHeight, 0, this.height - cornerHeight - bottomHeight, 0, 2);
        int result;
        // A result of -1 from the base paint stops drawing; a positive result means a title was
        // drawn, so the rows start below it.
        if ((result = super.paint(graphics)) == -1) {
            return -1;
        }
        int rowY = this.posY + paddingTop;
        if (result > 0) {
            rowY += this.getTitleHeight();
        }
        int rowX = this.posX + marginLeft;
        // Only rows from scrollPos up to scrollEnd are drawn. In selection mode every row of the
        // selected message gets the highlight colour, and a colour of -1 draws no background fill.
        for (int line = this.scrollPos; line < this.scrollEnd; ++line) {
            ChatRow chatRow = (ChatRow)this.entries.elementAt(line);
            int group = chatRow.getGroup();
            int color = chatRow.getColor();
            if (this.autoScroll && group == this.selectedGroup) {
                color = Colors.colorHighlight;
            }
            if (color != -1) {
                graphics.setColor(color);
                graphics.fillRect(rowX - 1, rowY + 1, this.width - this.textInset + 2, this.rowHeight);
            }
            chatRow.draw(graphics, rowX, rowY);
            rowY += this.rowHeight;
        }
        this.scrollbar.draw(graphics);
        return 0;
    }

    /**
     * Resetting entryCounter means the next message is group 1, which addMessageInternal treats as
     * the first message and selects.
     */
    public final void clearAll() {
        this.entries.removeAllElements();
        this.entryCounter = 0;
        this.selectedGroup = 0;
        this.selectedIndex = 0;
        this.itemCount = 0;
        this.setScrollPos(0, false);
        this.updateScrollbar();
    }

    public final void restart() {
        this.clearAll();
        this.lastMessageTime = System.currentTimeMillis();
        this.idleNoticeSent = false;
    }

    public final int onPress(int x, int y) {
        int result;
        if ((result = super.handlePointer(x, y)) != 0) {
            return result;
        }
        // A second tap within 500 ms jumps to the end if rows lie below the view, and otherwise
        // toggles expansion. Resetting lastTapTime to -1 stops a third tap from counting as
        // another double tap.
        if (y < this.height) {
            if (this.lastTapTime > 0 && System.currentTimeMillis() - this.lastTapTime <= this.doubleTapWindow) {
                this.lastTapTime = -1;
                if (this.scrollPos + this.pageSize < this.itemCount) {
                    this.scrollIfNeeded(false);
                } else {
                    this.setExpanded(!this.expanded, false);
                    GalaxyCanvas.requestRepaint();
                }
            } else {
                this.lastTapTime = System.currentTimeMillis();
            }
        }
        return 0;
    }

    public final void onDrag(int x, int y) {
        if (super.handlePointer(x, y) != 0) {
            return;
        }
        if (y < this.height) {
            int row;
            // Converts y to a visible row, clamped to the last row of the page. For example, y 40
            // with title 12, paddingTop 0 and rowHeight 12 gives row 2, so scrollPos + 2 is
            // selected.
            if ((row = (y - this.getTitleHeight() - paddingTop) / this.rowHeight) > this.pageSize - 1) {
                row = this.pageSize - 1;
            }
            this.selectIndex(this.scrollPos + row);
            System.currentTimeMillis();
        }
    }

    public final void onHide() {
    }

    public final int handleKeys() {
        if (super.processInput() == -1) {
            return 0;
        }
        this.state = 0;
        int step = 0;
        // Any key activity cancels a pending tap, so a tap followed by a key press never forms a
        // double tap.
        if (this.input.getState() != 0 || this.input.getPressedBits() != 0) {
            this.lastTapTime = -1;
        }
        if (this.input.isDown()) {
            step = 1;
        } else if (this.input.isUp()) {
            step = -1;
        }
        // When expanded, key bit 8 pages up and bit 512 pages down by pageSize - 1 rows, keeping
        // one row of overlap, and the returned state becomes 1.
        if (this.expanded) {
            if (this.input.isPressed(8)) {
                step = -(this.pageSize - 1);
                this.state = 1;
            } else if (this.input.isPressed(512)) {
                step = this.pageSize - 1;
                this.state = 1;
            }
        }
        if (!this.autoScroll) {
            int oldTop = this.scrollPos;
            this.setScrollPos(this.scrollPos + step, false);
            if (this.scrollPos != oldTop) {
                this.scrollbar.setPosition(this.scrollPos);
            }
        } else if (step != 0) {
            if (!this.input.getHold()) {
                this.moveSelection(step, false);
            } else {
                int target = this.selectedIndex;
                if (step > 0) {
                    this.moveSelection(this.scrollPos + this.pageSize, true);
                    if (target < this.scrollPos) {
                        target = this.scrollPos;
                    }
                    this.selectIndex(target);
                } else {
                    this.moveSelection(this.scrollPos - 1, true);
                    if (target >= this.scrollPos + this.pageSize) {
                        target = this.scrollPos + this.pageSize - 1;
                    }
                    this.selectIndex(target);
                }
            }
        }
        return this.state;
    }

    /**
     * Returns -1 for an index outside the list or a null row, so comparisons with real groups fail
     * there.
     */
    private int groupAt(int index) {
        if (index >= 0 && index < this.entries.size()) {
            ChatRow chatRow = (ChatRow)this.entries.elementAt(index);
            if (chatRow != null) {
                return chatRow.getGroup();
            }
            return -1;
        }
        return -1;
    }

    // Moves the selection, skipping the remaining rows of the current message while they are visible.
    private void moveSelection(int amount, boolean absolute) {
        // selectedIndex must be a valid row index here, since its row is read before the target is
        // clamped.
        if (this.itemCount == 0) {
            return;
        }
        ChatRow chatRow = (ChatRow)this.entries.elementAt(this.selectedIndex);
        int currentGroup = chatRow.getGroup();
        int oldIndex = this.selectedIndex;
        int target = absolute ? amount : this.selectedIndex + amount;
        if (target < 0) {
            target = 0;
        }
        if (target >= this.itemCount) {
            target = this.itemCount - 1;
        }
        if (target == oldIndex) {
            return;
        }
        int direction;
        if (target > oldIndex) {
            direction = 1;
        } else {
            direction = -1;
        }
        // While the target is still in the current message, it keeps stepping until it reaches
        // another message or the edge of the view. At the edge it stops just outside, so
        // selectIndex scrolls by one row. For example, with view rows 4 to 9 and the message
        // spanning rows 5 to 12, moving down from 5 stops at 10.
        if (this.groupAt(target) == currentGroup) {
            while (target >= 0 && target < this.itemCount && this.groupAt(target) == currentGroup) {
                if (target <= this.scrollPos) {
                    target = this.scrollPos - 1;
                    break;
                }
                if (target >= this.scrollPos + this.pageSize) {
                    target = this.scrollPos + this.pageSize;
                    break;
                }
                target += direction;
            }
        }
        this.selectIndex(target);
    }

    /**
     * Clamps the index into the list and scrolls as little as needed to show it. For example, with
     * scrollPos 10, pageSize 5 and index 17, scrollPos becomes 13.
     */
    private void selectIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= this.itemCount) {
            index = this.itemCount - 1;
        }
        if (this.scrollPos > index) {
            this.scrollPos = index;
        }
        if (this.scrollPos + this.pageSize <= index) {
            this.scrollPos = index - this.pageSize + 1;
        }
        this.selectedIndex = index;
        this.selectedGroup = this.groupAt(this.selectedIndex);
        this.setScrollPos(this.scrollPos, false);
        this.scrollbar.setPosition(this.scrollPos);
    }

    // Scrambles the characters in place over the shared alphabet.
    public static char[] mixChars(int offset, char[] chars, long salt, int[] state, int carry) {
        String string = new String(chars);
        for (int index = 0; index < string.length(); ++index) {
            // Each character's alphabet entry, OR'd with the running carry, is added to its state
            // slot, together with offset plus salt; the carry then accumulates that slot, and
            // mixSeed is added afterwards. The output character is the alphabet entry at the
            // slot's absolute remainder, so state must be at least as long as chars.
            state[index] += carry | BoardData.alphabet.charAt(BoardData.alphabet.indexOf(new StringBuffer().append(string.charAt(index)).toString()));
            state[index] = (int)(state[index] + (offset + salt));
            carry += state[index];
            state[index] += (int)GalaxyCanvas.mixSeed;
            chars[index] = BoardData.alphabet.charAt(Math.abs(state[index] % BoardData.alphabet.length()));
        }
        return null;
    }

    public final void setHeights(int normalHeight, int expandedHeight) {
        this.normalHeight = normalHeight;
        this.expandedHeight = expandedHeight;
    }

    /**
     * Setting the current value does nothing. With scrollFirst, a collapsed list first jumps to
     * unseen content and stays collapsed if it moved, so toggleExpanded needs a second call. After
     * a change the layout is rebuilt and the view is forced to the end.
     */
    private void setExpanded(boolean value, boolean scrollFirst) {
        if (value == this.expanded) {
            return;
        }
        if (scrollFirst && !this.expanded) {
            if (this.scrollIfNeeded(false)) {
                return;
            }
        }
        this.expanded = value;
        this.layoutAt(this.scrollPos);
        this.scrollIfNeeded(true);
    }

    public static void setVisible(boolean value) {
        visible = value;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * The two insets swap with chatFrameHidden, matching the corner swap in paint.
     */
    public static int labelLeftInset() {
        if (GameSettings.chatFrameHidden) {
            return largeInset;
        }
        return smallInset;
    }

    public static int labelRightInset() {
        if (!GameSettings.chatFrameHidden) {
            return largeInset;
        }
        return smallInset;
    }

    public final void drawTag(Graphics graphics, String string) {
        if (!visible) {
            return;
        }
        int anchor = 0;
        // Uses anchor 4 instead of 0 when the text doesn't fit on one line.
        if (!this.fitsOnLine) {
            anchor = 4;
        }
        ChatData.drawString(graphics, "[" + string + "]", this.textEndX, this.labelY, anchor, this.font);
    }

    public static int getIndent() {
        if (visible) {
            return indentWidth;
        }
        return 0;
    }

    public final boolean scrollToEnd() {
        return this.scrollIfNeeded(false);
    }

    /**
     * In selection mode this always selects the last row and reports a move if the selection was
     * on an older message. In scroll mode it jumps to the end only when rows lie below the view or
     * force is set.
     */
    private boolean scrollIfNeeded(boolean force) {
        boolean moved = false;
        if (this.autoScroll) {
            if (this.selectedGroup < this.entryCounter) {
                moved = true;
            }
            this.selectIndex(this.itemCount - 1);
        } else if (this.scrollPos + this.pageSize < this.itemCount || force) {
            this.setScrollPos(this.itemCount, false);
            this.scrollbar.setPosition(this.scrollPos);
            moved = true;
        }
        return moved;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void toggleExpanded() {
        this.setExpanded(!this.expanded, true);
    }

    public final int checkIdle() {
        if (super.tick() < 0) {
            return -1;
        }
        // Posts one type 3 notice once the list has rows and no qualifying message has arrived for
        // idleTimeout. The time shown is the current time minus the timeout.
        if (!this.idleNoticeSent && this.itemCount > 0 && System.currentTimeMillis() - this.lastMessageTime >= this.idleTimeout) {
            String since = BoardData.formatTime(System.currentTimeMillis() - this.idleTimeout);
            this.addMessageTyped(null, -1, "** " + MapData.text(MapData.idleText) + " " + since, 3, Colors.noticeColor);
            this.idleNoticeSent = true;
        }
        return 0;
    }

    public final void setAutoScroll(boolean value) {
        this.autoScroll = value;
    }

    public static void setShowTimestamps(boolean value) {
        showTimestamps = value;
    }

    /**
     * Joins the rows of one message, adding a space between rows except after a split row. For
     * example, rows "hel" (split), "lo" and "world" give "hello world". The full flag is passed on
     * to each row's getText.
     */
    private String buildGroupText(int group, boolean full) {
        if (this.entries.isEmpty()) {
            return "";
        }
        String string = "";
        boolean first = true;
        boolean needSpace = false;
        for (int index = 0; index < this.entries.size(); ++index) {
            ChatRow chatRow;
            if ((chatRow = (ChatRow)this.entries.elementAt(index)).getGroup() == group) {
                if (!first && needSpace) {
                    string = string + " ";
                } else {
                    first = false;
                }
                needSpace = !chatRow.isSplit();
                string = string + chatRow.getText(full);
            }
        }
        return string;
    }

    public final String getSelectedText() {
        return this.buildGroupText(this.selectedGroup, true);
    }

    public final String buildSharePage(int count, String title) {
        String[] messages;
        if (this.entries.isEmpty()) {
            messages = null;
        } else {
            Vector<String> vector = new Vector<String>();
            int size = this.entries.size();
            // Walks back from the newest message's group, one group at a time, until count
            // messages are collected or a group yields no text. The list is then reversed, so for
            // count 3 and newest group 12 the order is 10, 11, 12.
            int group = ((ChatRow)this.entries.elementAt(size - 1)).getGroup();
            int remaining = count;
            String text;
            while (remaining > 0 && (text = this.buildGroupText(group, false)).length() != 0) {
                vector.addElement(text);
                --group;
                --remaining;
            }
            String[] ordered = new String[vector.size()];
            for (int index = 0; index < ordered.length; ++index) {
                ordered[index] = vector.elementAt(ordered.length - 1 - index);
            }
            messages = ordered;
        }
        if (messages == null) {
            return null;
        }
        String historyLabel = MapData.text(MapData.historyText);
        // The title and messages form markup that is embedded in a hint attribute, so double
        // quotes are escaped before it is inserted.
        String hint = "<p font=\"1\">" + title + "</p><br><space h=\"30%\"/>";
        for (int index = 0; index < messages.length; ++index) {
            if (index > 0) {
                hint = hint + "<br>";
            }
            hint = hint + messages[index];
        }
        String escaped = BoardData.replace(hint, "\"", "\\\"");
        return "<br><space h=\"50%\"/><a action=\"-\">" + MapData.text(MapData.backText)
                + "</a><br><space h=\"30%\"/><a hint=\"" + escaped + "\" title=\"" + historyLabel
                + "\">" + historyLabel + "</a><br><space h=\"30%\"/>";
    }

    /**
     * The sender and the channel are read from the first row of the selected message; with no
     * matching row they return null and -1.
     */
    public final String getSelectedSender() {
        for (int index = 0; index < this.entries.size(); ++index) {
            ChatRow chatRow;
            if ((chatRow = (ChatRow)this.entries.elementAt(index)).getGroup() == this.selectedGroup) {
                return chatRow.getSender();
            }
        }
        return null;
    }

    public final int getSelectedChannel() {
        for (int index = 0; index < this.entries.size(); ++index) {
            ChatRow chatRow;
            if ((chatRow = (ChatRow)this.entries.elementAt(index)).getGroup() == this.selectedGroup) {
                return chatRow.getChannel();
            }
        }
        return -1;
    }

    /**
     * Defaults applied at class load; initialize later overwrites paddingTop, paddingBottom,
     * marginRight and indentWidth.
     */
    public static void cinitclone() {
        paddingTop = 4;
        paddingBottom = 4;
        marginLeft = 5;
        marginRight = 12;
        showTimestamps = true;
        indentWidth = 20;
        smallInset = 8;
        largeInset = 46;
        visible = true;
        mode = 0;
    }

    static {
        Static.regClass(5);
        MessageList.cinitclone();
    }
}
