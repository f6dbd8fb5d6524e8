package b;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordWriter extends OutputStream
{
    private ByteBuffer bb;
    private DataOutputStream o;
    private String key;
    private int mode;

    public static RecordWriter wrap ( OutputStream stream )
    {
        RecordWriter c;

        c = new RecordWriter();
        c.bb = new ByteBuffer();
        c.o = new DataOutputStream( stream );
        
        return c;
    }

    private RecordWriter ()
    {

    }

    public static RecordWriter create ( int mode, String key )
    {
        RecordWriter c;

        c = new RecordWriter();
        c.bb = new ByteBuffer();
        c.o = new DataOutputStream( c.bb );
        c.key = key;
        c.mode = mode;

        return c;
    }

    public final void write ( byte[] b ) throws IOException
    {
        o.write( b );
    }

    public final void write ( int b ) throws IOException
    {
        o.write( b );
    }

    public final void write ( byte[] b, int offset, int len ) throws IOException
    {
        o.write( b, offset, len );
    }

    public final void writeByte ( int v ) throws IOException
    {
        o.writeByte( v );
    }

    public final void writeShort ( int v ) throws IOException
    {
        o.writeShort( v );
    }

    public final void writeInt ( int v ) throws IOException
    {
        o.writeInt( v );
    }

    public final void writeLong ( long v ) throws IOException
    {
        o.writeLong( v );
    }

    public final void flush () throws IOException
    {
        o.flush();
    }

    public final void close ()
    {
        try 
        {
            String name = Record.nameFor( mode );
            key = Record.keyFor( mode, key );
            Record.store( name, key, bb.toByteArray(), 0, bb.size() );
        } 
        finally 
        {
            Record.closeStream( o );
            o = null;
            bb = null;
            key = null;
            mode = 0;
        }
    }
}
