/*
 * Keeps one active overlay, either a BurnData panel or a BonusHandler dialog, in the static
 * current field, and routes showing, closing, painting and messages through it. Each overlay
 * stores a parent, and closing one usually navigates to that parent, so overlays form a back
 * stack. A dialog opened over another dialog is queued with chainDialog instead of being shown at
 * once. The command menu is shown and hidden without becoming current, and paint draws it in
 * preference. setGame must be called first, since most methods dereference game.
 */
package app;

import app.galaxy.GalaxyCanvas;
import app.galaxy.GameSettings;
import app.galaxy.MapData;
import app.galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneManager {
    public static Object current;
    public static boolean redraw;
    /**
     * Latest dialog built by openDialog or showFormDialog; it stays set after that dialog closes.
     */
    public static BonusHandler popup;
    public static GalaxyCanvas game;
    /**
     * Start time and length in milliseconds of the timed wait dialog. timeout stays at 2000 until
     * startTimedDialog sets it.
     */
    public static long startTime;
    public static long timeout;

    static {
        Static.regClass(16);
        cinitclone();
    }

    public static void setRedraw(boolean value) {
        redraw = value;
    }

    public static boolean getRedraw() {
        return redraw;
    }

    public static void setGame(GalaxyCanvas canvas) {
        game = canvas;
    }

    public static void setCurrentWith(Object newCurrent) {
        setCurrent(newCurrent, current);
    }

    /**
     * Input stops before the switch, and overlayChanged runs even for null. A panel keeps its
     * parent only when that parent is also a panel, while a dialog accepts any parent.
     */
    public static void setCurrent(Object newCurrent, Object parent) {
        game.stopInput();

        current = newCurrent;

        if (newCurrent != null) {
            if (newCurrent instanceof BurnData) {
                BurnData parentPanel = null;
                if (parent instanceof BurnData) {
                    parentPanel = (BurnData) parent;
                }
                ((BurnData) newCurrent).setParent(parentPanel);
            } else if (newCurrent instanceof BonusHandler) {
                ((BonusHandler) newCurrent).setParent(parent);
            }

            if (newCurrent instanceof BurnData) {
                if (newCurrent == game.mainMenu) {
                    game.showMainMenu(true);
                }
                ((BurnData) newCurrent).show();
            } else if (newCurrent instanceof BonusHandler) {
                ((BonusHandler) newCurrent).show();
            }
        }

        game.overlayChanged(current);
    }

    /**
     * Queues child behind the chain: child takes the root's old parent and then becomes the root's
     * parent. With dialog A over screen P, chaining B makes A's parent B and B's parent P, so
     * closing A shows B and closing B returns to P. The root is the result of findRoot, or parent
     * itself when that is null.
     */
    public static void chainDialog(BonusHandler parent, BonusHandler child) {
        if (parent == null || child == null) {
            return;
        }
        BonusHandler parentRef = parent.findRoot();
        if (parentRef == null) {
            parentRef = parent;
        }

        child.setParent(parentRef.getParent());
        parentRef.setParent(child);
    }

    /**
     * The target reopens with its own stored parent rather than with the previous current, so back
     * navigation keeps the original chain. A null target clears the overlay.
     */
    public static void navigateTo(Object next) {
        game.clearPending();

        if (next == game.commandMenu) {
            game.commandMenu.show();
            game.overlayChanged(next);
            return;
        }

        Object parent = null;
        if (next != null) {
            parent = parentOf(next);
        }
        setCurrent(next, parent);
    }

    private static Object parentOf(Object target) {
        if (target instanceof BurnData) {
            return ((BurnData) target).getParent();
        }
        if (target instanceof BonusHandler) {
            return ((BonusHandler) target).getParent();
        }
        return null;
    }

    public static void refreshCurrent() {
        if (current == null) {
            return;
        }
        Object target = current;
        if (target instanceof BurnData) {
            ((BurnData) target).refresh();
            return;
        }
        if (target instanceof BonusHandler) {
            ((BonusHandler) target).applyLabels(true);
        }
    }

    /**
     * A panel decides whether closing returns to its parent; every other target does return.
     */
    public static void close(Object target) {
        boolean returnToParent = true;
        if (target instanceof BurnData) {
            returnToParent = ((BurnData) target).returnsToParent();
        }

        dismiss(target, returnToParent);
        if (target == game.commandMenu) {
            GalaxyCanvas.browserHandler.show();
        }
    }

    /**
     * Input stops even for a null target. With returnToParent set, the parent opens through
     * navigateTo, and a null parent clears the overlay. Without it, current is cleared directly.
     */
    public static void dismiss(Object target, boolean returnToParent) {
        game.stopInput();

        if (target == null) {
            return;
        }

        if (target == game.commandMenu) {
            game.commandMenu.hide();
            game.overlayChanged(target);
            return;
        }

        if (target instanceof BurnData) {
            ((BurnData) target).hide();
        } else if (target instanceof BonusHandler) {
            ((BonusHandler) target).hide();
        }

        if (returnToParent) {
            Object parent = parentOf(target);
            navigateTo(parent);
        } else {
            current = null;
            game.overlayChanged(null);
        }
    }

    public static void closeCurrent() {
        if (current != null) {
            close(current);
        }
    }

    /**
     * Inverted scrolling flips the sign first. A positive count then injects the 8-key flag 256,
     * and zero or a negative count injects the 2-key flag 4, but only when the widget scrolls and
     * contains the point. The result is 1 for any widget and 0 only for null.
     */
    public static int scrollWidget(BurnData widget, int x, int y, int steps) {
        if (widget == null) {
            return 0;
        }

        int scrollSteps = steps;
        if (GameSettings.invertScroll) {
            scrollSteps = -steps;
        }
        if (widget.isScrollable() && widget.contains(x, y)) {
            if (scrollSteps > 0) {
                game.injectKey(256);
            } else {
                game.injectKey(4);
            }
            return 1;
        }
        return 1;
    }

    public static void paint(Graphics g) {
        Object active = current;
        if (game.commandMenu.isActive()) {
            active = game.commandMenu;
        }
        if (active == null) {
            return;
        }
        // Outside screen states 3 and 4 the background is always redrawn. Inside them it is
        // redrawn only while redraw is already set, and this method never clears redraw.
        if (game.screenState != 3 && game.screenState != 4) {
            redraw = true;
        }
        if (redraw) {
            CoinData panel = GalaxyCanvas.getSoftKeyBar();
            Colors.drawBackground(g, 0, 0, GalaxyCanvas.screenWidth, panel.getTop());
        }
        if (active instanceof BurnData) {
            ((BurnData) active).paint(g);
            return;
        }
        if (active instanceof BonusHandler) {
            ((BonusHandler) active).paint(g);
        }
    }

    public static boolean hasCurrent() {
        return current != null;
    }

    public static boolean isEmpty() {
        return current == null;
    }

    public static Object getCurrent() {
        return current;
    }

    public static boolean isWaiting() {
        return (current instanceof BonusHandler) && ((BonusHandler) current).getType() == 3;
    }

    /**
     * Prefers the browser handler's dialog when its type is 4. Otherwise a current BonusHandler
     * takes over, and if there is none, a browser dialog of another type still gets the hints.
     */
    public static void updateDialog(int code, String title, String message) {
        BonusHandler dialog = GalaxyCanvas.browserHandler.getActiveDialog();
        if ((dialog == null || dialog.getType() != 4) && (current instanceof BonusHandler)) {
            dialog = (BonusHandler) current;
        }
        if (dialog != null) {
            dialog.setHints(code, title, message);
        }
    }

    public static BonusHandler showMessage(String message) {
        return openDialog(null, message, 2, current, true);
    }

    public static BonusHandler showMessageFrom(String message, Object parent, boolean dismissible) {
        return openDialog(null, message, 2, parent, dismissible);
    }

    public static BonusHandler showTitled(String title, String message, Object parent) {
        return openDialog(title, message, 2, parent, true);
    }

    public static BonusHandler showTitledFrom(String title, String message, Object parent, boolean dismissible) {
        return openDialog(title, message, 2, parent, dismissible);
    }

    private static BonusHandler openDialog(String title, String message, int type, Object parent, boolean dismissible) {
        // a current dialog with status -102 blocks any new dialog
        boolean blocking = !isEmpty() && (current instanceof BonusHandler) ? ((BonusHandler) current).getLastAction() == -102 : false;
        if (blocking) {
            return null;
        }

        // When the caller passes the previous popup as parent and a type 3 dialog is current, that
        // dialog is dismissed. The new dialog is then attached with no parent, so it replaces the
        // old one instead of queuing behind it.
        boolean samePopup = parent == popup;
        if (samePopup) {
            boolean dismissed = dismissWaiting();
            if (dismissed) {
                parent = null;
            }
        }

        // The caller's dismissible flag overrides whatever createDialog set.
        popup = createDialog(title, message, type, null);
        popup.setArmOnActivate(dismissible);
        attachDialog(popup, parent);
        return popup;
    }

    /**
     * A dialog parent only queues the new dialog, leaving the current overlay on screen. Any other
     * parent, including null, makes the new dialog current at once.
     */
    private static void attachDialog(BonusHandler dialog, Object parent) {
        game.dropRoomInput(false);
        if (parent instanceof BonusHandler) {
            chainDialog((BonusHandler) parent, dialog);
        } else {
            setCurrent(dialog, parent);
        }
    }

    /**
     * Type 3 gets the wait-dialog size and every other type the normal size. The type is applied
     * only when loading the message leaves it at 0, and types 3 and 4 start unarmed.
     */
    public static BonusHandler createDialog(String title, String message, int type, CoinData panel) {
        int width;
        int height;
        if (type != 3) {
            width = GalaxyCanvas.dialogWidth;
            height = GalaxyCanvas.dialogHeight;
        } else {
            width = GalaxyCanvas.waitDialogWidth;
            height = GalaxyCanvas.waitDialogHeight;
        }

        CoinData targetPanel = panel;
        if (targetPanel == null) {
            targetPanel = GalaxyCanvas.softKeyBar;
        }

        BonusHandler dialog = new BonusHandler(width, height, game, GalaxyCanvas.inputHandler, GalaxyCanvas.pointerHandler, targetPanel);
        dialog.clearSelection();
        dialog.setTitle(title);
        dialog.loadSource(message);
        if (dialog.getType() == 0) {
            dialog.setType(type);
        }
        if (type == 3) {
            dialog.setArmOnActivate(false);
        }
        if (type == 4) {
            dialog.setArmOnActivate(false);
        }
        dialog.refreshLabels();
        dialog.layoutItems();
        return dialog;
    }

    /**
     * Rebuilds the latest popup at the present size fields and reloads its own source text.
     */
    public static void refreshPopup() {
        BonusHandler dialog = popup;
        if (dialog == null) {
            return;
        }
        int width;
        int height;
        if (dialog.getType() != 3) {
            width = GalaxyCanvas.dialogWidth;
            height = GalaxyCanvas.dialogHeight;
        } else {
            width = GalaxyCanvas.waitDialogWidth;
            height = GalaxyCanvas.waitDialogHeight;
        }
        dialog.setSize(width, height);
        dialog.clearSelection();
        dialog.loadSource(dialog.getSourceText());
        dialog.layoutItems();
    }

    public static void showDefaultWait() {
        startTimedDialog(null, -1);
    }

    /**
     * A null message becomes the localized loading text plus three dots. A timeout of 0 takes the
     * help delay from settings, while other values, such as -1 from showDefaultWait, are stored as
     * given. The start time is taken after the dialog opens.
     */
    public static void startTimedDialog(String message, int timeoutMs) {
        String msg = message;
        if (msg == null) {
            msg = new StringBuffer().append(MapData.getText(MapData.LOADING)).append("...").toString();
        }
        openDialog(null, msg, 3, null, false);
        startTime = System.currentTimeMillis();
        int limit = timeoutMs;
        if (limit == 0) {
            limit = GameSettings.getHelpDelay();
        }
        timeout = limit;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static long getTimeout() {
        return timeout;
    }

    public static boolean isLoadingDialog(Object target) {
        if (target == null || !(target instanceof BonusHandler)) {
            return false;
        }
        return ((BonusHandler) target).getType() == 3;
    }

    public static void showSystemError(String reason) {
        showTitled(reason, MapData.getText(MapData.SYSTEM_ERROR), current);
        popup.setCommand(403);
    }

    /**
     * Skips the -102 check and the wait-dialog replacement that openDialog applies.
     */
    public static void showFormDialog(String title, String message, String optionA, String optionB, String optionC) {
        popup = createDialog(null, null, 4, null);
        popup.showConfirm(title, message, optionA, optionB, optionC, false);
        attachDialog(popup, current);
    }

    /**
     * Code 0 shows nothing. The body is markup: an image whose source is the code, e.g.
     * src="1035", sized to the icon size, followed by the message text. Code 1046 uses a fixed
     * localized text; other codes fall back to a default name when the item's text is blank.
     */
    public static void showError(ChatItem item) {
        int code = item.getErrorCode();
        if (code == 0) {
            return;
        }

        String detail = null;
        String assetTag;
        if (code == 1046) {
            detail = MapData.getText(MapData.ERROR_1046);
            assetTag = "1046";
        } else {
            detail = item.getErrorText();
            if (detail == null || detail.trim().length() == 0) {
                detail = BrainController.defaultName(code);
            }
            assetTag = new StringBuffer().append(code).toString();
        }

        // Only the standard 1035 text is swapped; a custom text for that code is kept.
        if (Midlet.fnIsVersionOvi() && code == 1035 && detail.equals(MapData.getText(MapData.ERROR_1035))) {
            detail = MapData.getText(MapData.ERROR_1035_OVI);
        }

        String body = new StringBuffer()
            .append("<img src=\"")
            .append(assetTag)
            .append("\" w=\"")
            .append(BrainController.getIconSize())
            .append("\" h=\"")
            .append(BrainController.getIconSize())
            .append("\" /> ")
            .append(detail)
            .toString();
        openDialog(MapData.getText(MapData.ERROR_TITLE), body, 2, null, true);
    }

    /**
     * Appends one entry for each item with a nonzero code: its name in a paragraph, then the same
     * image and text markup as showError, then a line break. The dialog opens even if every item
     * is skipped.
     */
    public static void showErrorList(Vector items) {
        String body = "";
        String detail = null;
        String assetTag = null;

        int index = 0;
        while (index < items.size()) {
            ChatItem item = (ChatItem) items.elementAt(index);
            int code = item.getErrorCode();
            if (code != 0) {
                if (code == 1046) {
                    detail = MapData.getText(MapData.ERROR_1046);
                    assetTag = "1046";
                } else {
                    detail = item.getErrorText();
                    if (detail == null || detail.trim().length() == 0) {
                        detail = BrainController.defaultName(code);
                    }
                    assetTag = new StringBuffer().append(code).toString();
                }

                if (Midlet.fnIsVersionOvi() && code == 1035 && detail.equals(MapData.getText(MapData.ERROR_1035))) {
                    detail = MapData.getText(MapData.ERROR_1035_OVI);
                }

                body = new StringBuffer()
                    .append(body)
                    .append("<p font=\"1\">")
                    .append(item.getName())
                    .append(": </p><img src=\"")
                    .append(assetTag)
                    .append("\" w=\"")
                    .append(BrainController.getIconSize())
                    .append("\" h=\"")
                    .append(BrainController.getIconSize())
                    .append("\" /> ")
                    .append(detail)
                    .append("<br>")
                    .toString();
            }
            index++;
        }
        openDialog(MapData.getText(MapData.ERROR_TITLE), body, 2, null, true);
    }

    /**
     * Only a current type 3 dialog is dismissed, and without returning to its parent, so current
     * becomes null. Returns whether that happened.
     */
    public static boolean dismissWaiting() {
        if (isEmpty() || !(current instanceof BonusHandler)) {
            return false;
        }

        BonusHandler dialog = (BonusHandler) current;
        if (dialog.getType() == 3) {
            dismiss(current, false);
            game.overlayChanged(current);
            return true;
        }
        return false;
    }

    public static BonusHandler getPopup() {
        return popup;
    }

    public static BonusHandler commandPopup(int code) {
        if (popup != null) {
            popup.setCommand(code);
        }
        return popup;
    }

    public static void cinitclone() {
        timeout = 2000L;
    }
}
