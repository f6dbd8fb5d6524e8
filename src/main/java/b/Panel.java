/*
 * Holds shared static state for package b (flags, a Sprite, an int array, counters and a Graphics)
 * with no logic; its static initialiser passes id 2 to Static.regClass and then runs the empty
 * cinitclone.
 */
package b;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Panel
{
    public static boolean panelFlag1;
    public static Sprite panelRef1;
    public static int[] panelRef2;
    public static int panelCount1;
    public static int panelCount2;
    public static int panelCount3;
    public static boolean panelFlag2;
    public static Graphics panelRef3;
    public static boolean panelFlag3;
    public static boolean panelFlag4;

    public static void cinitclone ()
    {

    }

    static { Static.regClass( 2 ); cinitclone(); }
}
