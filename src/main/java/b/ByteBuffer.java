/*
 * A ByteArrayOutputStream with nothing added; Record builds each record in one.
 */
package b;

import java.io.ByteArrayOutputStream;

public final class ByteBuffer extends ByteArrayOutputStream
{
}
