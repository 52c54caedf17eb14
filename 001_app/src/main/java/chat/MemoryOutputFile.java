/*
 * Holds one compiled class's bytes in memory: the compiler writes through openOutputStream into
 * the buffer, and getBytes copies out everything written so far.
 */
package chat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

class MemoryOutputFile extends SimpleJavaFileObject
{
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    MemoryOutputFile(String className, Kind kind)
    {
    	 super(URI.create("memo:///" + className.replace('.', '/') + kind.extension), kind);
    }

    byte[] getBytes()
    {
        return buffer.toByteArray();
    }

    public ByteArrayOutputStream getBuffer() 
    {
        return buffer;
    }

    @Override
    public OutputStream openOutputStream()
    {
        return getBuffer();
    }
   
}
