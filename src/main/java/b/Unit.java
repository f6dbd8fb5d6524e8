/*
 * Static counters and a reference with no logic; its initialiser passes id 3 to Static.regClass.
 */
package b;

public class Unit
{
    public static int unitCount1;
    public static int unitCount2;
    public static Object unitRef1;

    public static void cinitclone ()
    {

    }

    static { Static.regClass( 3 ); cinitclone(); }
}
