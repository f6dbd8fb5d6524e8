/*
 * Acts as the MIDlet entry point and publishes itself and its Display through static fields. A
 * start that follows pauseApp only clears the paused flag. The running flag makes the Record setup
 * run once per launch. exitApp runs destroyApp and then tells the platform it is done.
 */
package b;

import lib.Display;
import lib.MIDlet;

public class Browser extends MIDlet
{
    public static Display display;
    public static Browser instance;
    public static boolean running;
    public static boolean ready;
    private boolean paused;

    protected void pauseApp ()
    {
        paused = true;
    }

    protected void startApp ()
    {
        instance = this;
        display = Display.getDisplay( this );

        // A resume after pause must not repeat the setup below.
        if ( paused )
        {
            paused = false;
            return;
        }

        if ( running ) return;
        running = true;

        new Record( 0, ( short ) 0 );
        new Record( Record.defaultType(), ( char ) 0 ).open();
    }

    protected void destroyApp ( boolean unconditional )
    {
        running = false;
    }

    static void exitApp ()
    {
        instance.destroyApp( false );
        instance.notifyDestroyed();
    }

    public static void cinitclone ()
    {
        
    }

    static { Static.regClass( 0 ); cinitclone(); }
}
