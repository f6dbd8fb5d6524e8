package app.galaxy;

import app.ImageStore;
import app.Static;

import lib.Display;
import lib.MIDlet;

public class Midlet extends MIDlet
{
    public static GalaxyCanvas game;
    public static Midlet instance;
    public static long memoryFreeAtStart;
    public static int launchCount;
    public static String PARTNER_ID;
    public static String SMS_PHONE_NUMBER;
    public static String SMS_TEXT;

    protected void pauseApp ()
    {
        GalaxyCanvas.paused = true;
    }

    protected void startApp ()
    {
        instance = this;
        // a resumed client goes on where it was
        GalaxyCanvas.paused = false;
        if ( game != null ) return;

        launchCount++;
        PARTNER_ID = getAppProperty( "PARTNER_ID" );

        game = new GalaxyCanvas( this );
        Display.getDisplay( this ).setCurrent( game );
        game.start();
    }

    protected void destroyApp ( boolean req )
    {
        if ( game != null ) game.stop();
        // the temporary image stores last one run
        ImageStore.clearTemp();
    }

    /** Debug log. */
    public static void sout ( String s )
    {
        System.out.println( s );
    }

    /** Build for the Ovi store channel. */
    public static boolean fnIsVersionOvi ()
    {
        return "ovi".equalsIgnoreCase( PARTNER_ID );
    }

    /** Build for the KCell operator channel. */
    public static boolean fnIsVersionKCell ()
    {
        return "kcell".equalsIgnoreCase( PARTNER_ID );
    }

    public static void cinitclone ()
    {
    }

    static { Static.regClass( 34 ); cinitclone(); }
}
