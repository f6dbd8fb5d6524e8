/*
 * Saves byte arrays under string keys in MIDP record stores, and offers small helpers: a store
 * name per mode, a non-null key, a stream closer that drops IOException, and a text box shown on
 * Browser.display; both constructors ignore their arguments.
 */
package b;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

import lib.RecordStore;
import lib.TextBox;

/* A record store per mode; each record holds its key (UTF) and then the bytes stored under it. */
public final class Record
{
    Record ( int type, short value )
    {

    }

    Record ( int type, char value )
    {

    }

    static int defaultType ()
    {
        return 0;
    }

    void open ()
    {
        Browser.display.setCurrent( new TextBox( "Browser", "", 256, TextField.ANY ) );
    }

    /**
     * For example, mode 3 gives "Browser3".
     */
    static String nameFor ( int mode )
    {
        return "Browser" + mode;
    }

    /**
     * The mode is not used; a null key becomes "", so store can call writeUTF and equals on the
     * result.
     */
    static String keyFor ( int mode, String key )
    {
        return key == null ? "" : key;
    }

    // Keeps the bytes under the key in the named store, in place of any bytes kept there before.
    static void store ( String name, String key, byte[] data, int off, int len )
    {
        javax.microedition.rms.RecordStore rs = null;

        try
        {
            // The record is the key in writeUTF form (a two-byte length, then the characters),
            // followed by len bytes of data from off; the key match below reads this leading
            // string back.
            ByteBuffer buffer = new ByteBuffer();
            DataOutputStream out = new DataOutputStream( buffer );
            out.writeUTF( key );
            out.write( data, off, len );
            byte[] record = buffer.toByteArray();

            rs = RecordStore.openRecordStore( name, true );
            // With no filter or comparator and keepUpdated false, every record is visited once, in
            // no set order.
            RecordEnumeration e = rs.enumerateRecords( null, null, false );

            while ( e.hasNextElement() )
            {
                int id = e.nextRecordId();

                // The first record whose leading key equals this one is overwritten in place and
                // the method returns, so it never also appends.
                if ( key.equals( new DataInputStream( new ByteArrayInputStream( rs.getRecord( id ) ) ).readUTF() ) )
                {
                    rs.setRecord( id, record, 0, record.length );
                    return;
                }
            }

            rs.addRecord( record, 0, record.length );
        }
        catch ( Exception e )
        {
            // Any failure while opening, reading or writing is rethrown unchecked, keeping only
            // the original's text.
            throw new RuntimeException( e.toString() );
        }
        finally
        {
            try
            {
                // The close runs on the early return after an update as well; an error while
                // closing is dropped.
                if ( rs != null ) rs.closeRecordStore();
            }
            catch ( Exception e )
            {

            }
        }
    }

    static void closeStream ( OutputStream out )
    {
        try
        {
            out.close();
        }
        catch ( IOException e )
        {

        }
    }
}
