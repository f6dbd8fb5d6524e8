/*
 * Plays a sound resource from the path given at construction, subject to a rate limit shared by
 * every instance. The player is built lazily on the first play, prefetched and then reused, being
 * rewound and restarted on each play; stop(true) frees it so the next play builds a new one. The
 * static lastPlayTime and minInterval mean a play on any instance suppresses plays on all
 * instances until minInterval milliseconds have passed. The static initializer registers the class
 * and resets both to zero, so by default nothing is suppressed.
 */
package app.galaxy;

import app.Static;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class TimerCounter implements PlayerListener
{
    private int volume;
    private String mediaPath;
    private Player player;
    public static long minInterval;
    public static long lastPlayTime;

    // the second argument is ignored; the volume is always 75
    public TimerCounter ( String path, int defaultVolume ) 
    {
        this.volume = 50;
        this.mediaPath = path;
        this.volume = 75;
    }

    private Player createPlayer ( String mediaPath ) 
    {
        InputStream in;
        Player created;
        String format;

        in = null;
        created = null;
        format = "audio/midi";

        try 
        {
            // Any path ending in "mp3" is played as MPEG audio; every other path is treated as
            // MIDI.
            if ( mediaPath.endsWith( "mp3" ) ) format = "audio/mpeg";
            // A missing resource gives a null stream, so no player is made and play returns
            // silently.
            if ( ( in = getClass().getResourceAsStream( mediaPath ) ) != null )
            {
                created = Manager.createPlayer( in, format );
                // Prefetching acquires resources here so start does not have to do it later.
                created.prefetch();
            }
        }
        catch ( javax.microedition.media.MediaException err ) { }
        catch ( java.io.IOException err1 ) { }

        // a player that was made owns the stream; else it is closed here
        if ( created == null && in != null ) try { in.close(); } catch ( java.io.IOException err2 ) { }

        return created;
    }

    public final void play () 
    {
        if ( player == null ) player = createPlayer( mediaPath );
        // With minInterval 500 and lastPlayTime 1000, a call at 1300 sees 300 < 500 and is
        // dropped. A null player, such as one whose resource is missing, also returns here.
        if ( player == null || System.currentTimeMillis() - lastPlayTime < minInterval ) return;
        
        try 
        {
            // Stops without freeing the player, so a sound still playing is cut off and rewound
            // rather than overlapped.
            stop( false );

            // Applied before every start, so a newly built player also gets the stored volume.
            setVolume( volume );

            player.setMediaTime( 0 );
            player.start();

            // Stamped only after start succeeds, so a failed play does not start the quiet period.
            lastPlayTime = System.currentTimeMillis();
        }
        catch ( javax.microedition.media.MediaException err ) { }
        catch ( IllegalStateException err1 ) { }
    }

    public final void stop ( boolean dealloc )
    {
        if ( player == null ) return;
        
        try 
        {
            player.stop();

            if ( dealloc )
            {
                player.deallocate();
                player.close();

                // Cleared so the next play recreates the player from mediaPath.
                player = null;
            }
        }
        catch ( javax.microedition.media.MediaException err ) { }
    }

    private void setVolume ( int volume ) 
    {
        this.volume = volume;

        // Clamped to the 0..100 range that VolumeControl accepts, e.g. 120 becomes 100.
        if ( this.volume < 0 ) this.volume = 0;
        if ( this.volume > 100 ) this.volume = 100;

        if ( player != null ) 
        {
            try 
            {
                Control[] controls;

                controls = player.getControls();

                // MicroEmulator's players give null here, where MIDP promises an array
                for ( int i = 0; controls != null && i < controls.length; ++i ) 
                {
                    if ( controls [ i ] instanceof VolumeControl ) 
                    {
                        ( ( VolumeControl ) controls [ i ] ).setLevel( this.volume );
                        // Only the first VolumeControl found is set.
                        break;
                    }
                }
            }
            catch ( IllegalArgumentException ex ) { }
            catch ( IllegalStateException ex1 ) { }
        }
    }

    public final void playerUpdate ( Player player, String type, Object message ) 
    {
        if ( player != this.player ) return;
    }

    public static void cinitclone () 
    {
        lastPlayTime = 0L;
        minInterval = 0L;
    }

    public static void setMinInterval ( int v ) 
    {
        // Taken in milliseconds, compared against currentTimeMillis differences in play.
        minInterval = v;
    }

    static { Static.regClass( 40 ); cinitclone(); }
}
