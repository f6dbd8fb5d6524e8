/*
 * Declares the operations of a store of named and numbered records. They cover its lifecycle
 * (sync, clear, flush, close), metadata and free-space queries, whole-record reads, writes and
 * deletes by path, and positional byte and char reads into caller arrays. It also exposes data and
 * record streams, access to the record ids and names, and attaching a Record. Implementations and
 * their error behaviour are defined by implementing classes, since only close declares a checked
 * exception.
 */
package b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RecordStore 
{
    void sync();
    void clear();
    void close() throws IOException;

    long lastModified( String module );
    void rename( String newName, String module );

    DataOutputStream openOutput();
    DataInputStream openInput();

    int getVersion();
    String getMetadata( String version );
    
    long getFreeSpace();
    
    boolean isLocked( String version );
    Record open( String metadata, boolean module, int version );
    boolean exists( String path );
    long sizeOf( String path );

    byte[] readRecord( String path );
    int writeRecord( byte[] data, String mime );
    boolean deleteRecord( String path );
    String getRecordName( Record record, String parameter );

    String nameAt( int index );
    String getStoreName();

    int[] listIds();
    int size();
    int available();
    int nextRecordId();

    int read( byte[] dest, int pos, int size );
    void writeBytes( byte[] data, int index, int length );
    void writeBytes( byte[] data );

    int indexOf( String value );
    
    int readChars( char[] dest, int pos, int size );
    int readChar( char value );

    int getType();
    void flush();
    void attach( Record record );

    int getId();
}
