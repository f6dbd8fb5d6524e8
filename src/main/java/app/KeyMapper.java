/*
 * Turns device key codes into single-bit action flags and tracks two views of input: keyState
 * holds the flag of the latest press, and pressedBits is an OR of every flag pressed and not yet
 * released. detectSoftKeys should run first so that the canvas and the soft-key codes are set.
 * pressKey and setState write both views, releaseKey clears only the released bit, and the clear
 * methods reset them. Every writer holds one static lock shared by all instances, while the
 * getters read without it.
 */
package app;

import app.galaxy.GalaxyCanvas;

import lib.Canvas;

public final class KeyMapper {
    /**
     * Raw code of the most recent key passed to mapKey, recorded even when that code maps to no
     * flag.
     */
    private int lastKey;

    /**
     * Extra codes that count as the left and right soft keys before any other check. They are
     * static, so one setting covers every instance, and cinitclone resets them to 5000.
     */
    public static int extraLeftKey;
    public static int extraRightKey;

    private Canvas canvas;

    private int softKeyLeft = 0;
    private int softKeyRight = 0;

    private int keyState;
    private int pressedBits;
    private boolean hold;
    private static Object lock;

    static {
        Static.regClass(17);
        cinitclone();
    }

    public static void cinitclone() {
        extraLeftKey = 5000;
        extraRightKey = 5000;
        lock = new Object();
    }

    /**
     * Picks the soft-key codes. The named platform branches are tried first; otherwise the code
     * probes. A Siemens class gives -1/-4 and ends the search. A Motorola class gives -21/-22 when
     * key -21 is named as a soft key, and 21/22 otherwise. Failing both, the names of 21, -21 and
     * -6 are checked in that order, with later matches winning, and then every code from -127 to
     * 126 is scanned.
     */
    public final void detectSoftKeys(Canvas canvas) {
        this.canvas = canvas;

        String platform = "";

        if (platform.toUpperCase().equals("MOTOROLA")) {
            String keyName = canvas.getKeyName(-21);
            if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                softKeyLeft = -21;
                softKeyRight = -22;
            } else {
                softKeyLeft = 21;
                softKeyRight = 22;
            }
        } else if (platform.toUpperCase().equals("LG")) {
            softKeyLeft = -202;
            softKeyRight = -203;
        } else if (platform.toUpperCase().equals("NOKIA")) {
            softKeyLeft = -6;
            softKeyRight = -7;
        } else if (platform.toUpperCase().equals("SIEMENS")) {
            softKeyLeft = -1;
            softKeyRight = -4;
        } else {
            softKeyLeft = 0;
            softKeyRight = 0;
            try {
                lib.Class.forName("com.siemens.mp.game.Light");
                softKeyLeft = -1;
                softKeyRight = -4;
                return;
            } catch (ClassNotFoundException e) {
                try {
                    lib.Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    String keyName = canvas.getKeyName(-21);
                    if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                        softKeyLeft = -21;
                        softKeyRight = -22;
                    } else {
                        softKeyLeft = 21;
                        softKeyRight = 22;
                    }
                } catch (ClassNotFoundException e1) {
                    try {
                        String keyName = canvas.getKeyName(21);
                        if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                            softKeyLeft = 21;
                            softKeyRight = 22;
                        }

                        keyName = canvas.getKeyName(-21);
                        if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                            softKeyLeft = -21;
                            softKeyRight = -22;
                        }

                        keyName = canvas.getKeyName(-6);
                        if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                            softKeyLeft = -6;
                            softKeyRight = -7;
                        }
                    } catch (Exception e2) {
                    }

                    // The scan runs after the probes and overrides them. A code whose name holds
                    // SOFT becomes the left key if the name also holds 1 and the right key if it
                    // holds 2.
                    for (int code = -127; code < 127; code++) {
                        try {
                            String keyName = canvas.getKeyName(code);
                            if (keyName.toUpperCase().indexOf("SOFT") >= 0) {
                                if (canvas.getKeyName(code).indexOf("1") >= 0) {
                                    softKeyLeft = code;
                                }
                                if (canvas.getKeyName(code).indexOf("2") >= 0) {
                                    softKeyRight = code;
                                }
                            }
                        } catch (Exception e2) {
                            // defaults only for a soft key not found so far
                            if (softKeyLeft == 0)
                                softKeyLeft = -6;
                            if (softKeyRight == 0)
                                softKeyRight = -7;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns keyState, which is the mapped flag unless another thread wrote to it in between.
     */
    public final int pressKey(int keyCode) {
        int state = mapKey(keyCode);
        setState(state, false);
        return keyState;
    }

    /**
     * Clears only this key's bit in pressedBits. keyState keeps the last press, so isPressed and
     * hasState can still report it until clearState runs.
     */
    public final int releaseKey(int keyCode) {
        int state = mapKey(keyCode);
        synchronized (lock) {
            pressedBits &= ~state;
        }
        return state;
    }

    public final void clearState() {
        synchronized (lock) {
            keyState = 0;
            hold = false;
        }
    }

    public final void clearPressed() {
        synchronized (lock) {
            pressedBits = 0;
        }
    }

    public final void clearAll() {
        clearPressed();
        clearState();
    }

    public final int getLastKey() {
        return lastKey;
    }

    /**
     * Checks run in a fixed order and the first match wins: extra keys, QWERTY codes, game
     * actions, detected soft keys, fixed soft-key codes, then star, pound and digits. Each flag
     * uses one bit: digits 0 to 9 take 1 to 512, dedicated directions 1024 to 8192, fire 16384,
     * star 32768, pound 65536, left soft 131072 and right soft 262144.
     */
    private int mapKey(int keyCode) {
        lastKey = keyCode;
        if (keyCode == extraLeftKey) {
            return 131072;
        }
        if (keyCode == extraRightKey) {
            return 262144;
        }
        // letter keys standing in for the soft keys on QWERTY devices
        if (GalaxyCanvas.isQwerty()) {
            if (keyCode == 113 || keyCode == 119 || keyCode == 101 || keyCode == 97 || keyCode == 32 || keyCode == 10) {
                return 131072;
            }
            if (keyCode == 105 || keyCode == 111 || keyCode == 112 || keyCode == 8) {
                return 262144;
            }
        }
        // getGameAction may throw for an unknown code, and so may a null canvas before
        // detectSoftKeys has run. The action then stays 0 and mapping continues with the later
        // checks.
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // A digit key that the device also reports as a game action keeps its digit flag. For
        // example, KEY_NUM5 reported as FIRE gives 32, while a dedicated fire key gives 16384. The
        // same split holds for the 4, 6, 2 and 8 keys.
        if (Canvas.FIRE == gameAction) {
            if (keyCode == Canvas.KEY_NUM5) {
                return 32;
            }
            return 16384;
        }
        if (Canvas.LEFT == gameAction) {
            if (keyCode == Canvas.KEY_NUM4) {
                return 16;
            }
            return 1024;
        }
        if (Canvas.RIGHT == gameAction) {
            if (keyCode == Canvas.KEY_NUM6) {
                return 64;
            }
            return 2048;
        }
        if (Canvas.UP == gameAction) {
            if (keyCode == Canvas.KEY_NUM2) {
                return 4;
            }
            return 4096;
        }
        if (Canvas.DOWN == gameAction) {
            if (keyCode == Canvas.KEY_NUM8) {
                return 256;
            }
            return 8192;
        }
        if (keyCode == softKeyLeft) {
            return 131072;
        }
        if (keyCode == softKeyRight) {
            return 262144;
        }
        // Fallback codes for when detection matched nothing; they are the same pairs that
        // detectSoftKeys probes.
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return 262144;
            case -21:
            case -6:
            case 21:
                return 131072;
            case Canvas.KEY_POUND:
                return 65536;
            case Canvas.KEY_STAR:
                return 32768;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    public final void setKey(int key) {
        setState(key, false);
    }

    /**
     * Overwrites keyState but ORs into pressedBits, so pressedBits keeps each flag until
     * releaseKey or clearPressed removes it. For example, pressing 16 and then 64 leaves keyState
     * at 64 and pressedBits at 80.
     */
    public final void setState(int state, boolean hold) {
        synchronized (lock) {
            keyState = state;
            pressedBits |= keyState;
            this.hold = hold;
        }
    }

    public final int getState() {
        return keyState;
    }

    public final int getStateCopy(boolean hold) {
        return keyState;
    }

    public final int getPressedBits() {
        return pressedBits;
    }

    /**
     * True when the key's bit is in pressedBits or keyState equals key exactly. A combined mask
     * therefore matches pressedBits on any shared bit, but matches keyState only on an exact
     * match.
     */
    public final boolean isPressed(int key) {
        return (pressedBits & key) != 0 || keyState == key;
    }

    public final boolean isLeft() {
        return isPressed(16) || isPressed(1024);
    }

    public final boolean isRight() {
        return isPressed(64) || isPressed(2048);
    }

    public final boolean isUp() {
        return isPressed(4) || isPressed(4096);
    }

    public final boolean isDown() {
        return isPressed(256) || isPressed(8192);
    }

    /**
     * These static checks test a single flag for equality, so a value carrying two flags matches
     * none of them. Star is grouped with the left soft key, and pound with the right.
     */
    public static boolean isLeftCode(int key) {
        return key == 16 || key == 1024;
    }

    public static boolean isRightCode(int key) {
        return key == 64 || key == 2048;
    }

    public static boolean isSelectCode(int key) {
        return key == 32 || key == 16384;
    }

    public static boolean isActionCode(int key) {
        return key == 131072 || key == 262144 || key == 65536 || key == 32768;
    }

    public static boolean isLeftSoftCode(int key) {
        return key == 131072 || key == 32768;
    }

    public static boolean isRightSoftCode(int key) {
        return key == 262144 || key == 65536;
    }

    public final boolean getHold() {
        return hold;
    }

    public final boolean hasState() {
        return keyState != 0 || pressedBits != 0;
    }
}
