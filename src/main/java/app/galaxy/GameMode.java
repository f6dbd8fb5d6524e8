/*
 * Shows a live camera preview on the shared canvas, takes one snapshot and hands the image bytes
 * to the page's store with the action, group and item names given at construction. Construction
 * either records an error, when capture is unsupported or setup throws, or leaves a started player
 * whose video is drawn directly on the canvas. Calling capture then snapshots, releases the camera
 * on success and failure alike, and reports success, with getError giving the reason otherwise.
 * The player and videoControl fields are set only between a successful setup and releaseCapture,
 * which close also calls.
 */
package app.galaxy;

import app.ChunkData;
import app.Colors;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class GameMode
{
    private Player player;
    private VideoControl videoControl;
    private boolean needsRedraw;

    private ChunkData page;
    private String action;
    private String groupName;
    private String itemName;
    private String error;

    public GameMode ( ChunkData page, String action, String groupName, String itemName ) 
    {
        needsRedraw = true;

        // Unsupported devices keep every other field null and only get the error text.
        if ( supportsCapture() == false )
        {
            error = MapData.getText( MapData.ERROR_1035 );
            return;
        }

        this.itemName = itemName;
        this.groupName = groupName;
        this.action = action;
        this.page = page;

        try 
        {
            // Some devices reject the image locator, so any failure falls back to the video
            // locator.
            try {
                player = javax.microedition.media.Manager.createPlayer( "capture://image" );
            } catch ( Exception e ) {
                player = javax.microedition.media.Manager.createPlayer( "capture://video" ); //or other devices
            }

            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            videoControl = ( VideoControl ) player.getControl( "VideoControl" );
            
            videoControl.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, GalaxyCanvas.instance );
            // Inset by 2 pixels on each side, so the width is screen width minus 4; this matches
            // the rectangle paintPreview clears.
            videoControl.setDisplayLocation( 2, 2 );
            videoControl.setDisplaySize( GalaxyCanvas.screenWidth - 4, page.getCanvas().getContentHeight() );
            videoControl.setVisible( true );
            
            player.start();
        }
        catch ( Exception e ) { error = e.toString(); releaseCapture(); }
    }

    public static boolean supportsCapture () 
    {
        return "true".equals( System.getProperty( "supports.video.capture" ) );
    }

    private void releaseCapture ()
    {
        // No-op when setup never made a player or it was already released, so close after capture
        // is harmless.
        if ( player == null ) return;

        try 
        {
            // A failing setVisible is swallowed on its own so deallocate and close still run.
            try { videoControl.setVisible( false ); } catch ( Exception e ) { }
            player.deallocate();
            player.close();

            player = null;
            videoControl = null;
        }
        catch ( Exception e ) { }
    }

    public final boolean capture () 
    {	
        byte[] img;
        String param, encodings;

        try {
            encodings = System.getProperty( "video.snapshot.encodings" );
            if ( encodings == null ) encodings = "";

            // For example "encoding=jpeg encoding=png" contains "jpeg" and yields "encoding=jpeg";
            // a null param asks for the device's default snapshot encoding.
            if ( encodings.indexOf( "jpeg" ) != -1 ) param = "encoding=jpeg";
            else if ( encodings.indexOf( "jpg" ) != -1 ) param = "encoding=jpg";
            else param = null;		

            img = videoControl.getSnapshot( param );
        } catch ( Exception e ) {
            releaseCapture();
            error = e.toString();
            return false;
        }

        // The camera is freed before the bytes are handed to the page.
        releaseCapture();
        this.page.store( this.action, this.groupName, this.itemName, img );

        return true;
    }

    public final String getError ()
    {
        return this.error;
    }

    public final void paintPreview ( Graphics g )
    {
        // The area is cleared once after construction; later calls return early because nothing
        // here sets the flag again.
        if ( needsRedraw == false ) return;

    	g.setColor( Colors.colorBackground );
    	g.fillRect( 2, 2, GalaxyCanvas.screenWidth - 4, this.page.getCanvas().getContentHeight() );
        
        needsRedraw = false;
    }

    public final void close ()
    {
        releaseCapture();
    }
}
