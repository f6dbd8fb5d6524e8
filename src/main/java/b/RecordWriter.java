/*
 * Provides an OutputStream whose writes all pass through a DataOutputStream. With wrap they go
 * straight to the caller's stream; with create they are collected in an in-memory ByteBuffer. On
 * close the buffered bytes go to Record.store under a name and key derived from the mode and key.
 * After that every field is cleared whether or not the store succeeds.
 */
package b;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordWriter extends OutputStream
{
    private ByteBuffer buffer;
    private DataOutputStream out;
    private String key;
    private int mode;

    public static RecordWriter wrap ( OutputStream stream )
    {
        RecordWriter writer;

        writer = new RecordWriter();
        writer.buffer = new ByteBuffer();
        // The buffer made here never receives writes; they go to the given stream.
        writer.out = new DataOutputStream( stream );
        
        return writer;
    }

    private RecordWriter ()
    {

    }

    public static RecordWriter create ( int mode, String key )
    {
        RecordWriter writer;

        writer = new RecordWriter();
        writer.buffer = new ByteBuffer();
        // Writing through a DataOutputStream over the buffer lets close take the bytes with
        // toByteArray.
        writer.out = new DataOutputStream( writer.buffer );
        writer.key = key;
        writer.mode = mode;

        return writer;
    }

    public final void write ( byte[] b ) throws IOException
    {
        out.write( b );
    }

    public final void write ( int b ) throws IOException
    {
        out.write( b );
    }

    public final void write ( byte[] b, int offset, int len ) throws IOException
    {
        out.write( b, offset, len );
    }

    public final void writeByte ( int v ) throws IOException
    {
        out.writeByte( v );
    }

    public final void writeShort ( int v ) throws IOException
    {
        out.writeShort( v );
    }

    public final void writeInt ( int v ) throws IOException
    {
        out.writeInt( v );
    }

    public final void writeLong ( long v ) throws IOException
    {
        out.writeLong( v );
    }

    public final void flush () throws IOException
    {
        out.flush();
    }

    public final void close ()
    {
        try 
        {
            String name = Record.nameFor( mode );
            // The stored key is the one Record.keyFor derives from the mode, replacing the
            // caller's key.
            key = Record.keyFor( mode, key );
            // Passes the whole buffer, from offset 0 for size() bytes.
            Record.store( name, key, buffer.toByteArray(), 0, buffer.size() );
        } 
        finally 
        {
            // Runs even when store throws, so the stream is always closed and the writer is left
            // empty.
            Record.closeStream( out );
            out = null;
            buffer = null;
            key = null;
            mode = 0;
        }
    }
}
