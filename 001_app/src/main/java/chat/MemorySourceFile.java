/*
 * Wraps a source string as a javax.tools file object so the compiler can read code held in memory.
 */
package chat;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

class MemorySourceFile extends SimpleJavaFileObject
{
    private final String source;

    MemorySourceFile(String className, Kind kind, String source)
    {
    	super(URI.create("memo:///" + className.replace('.', '/') + kind.extension), kind);
        this.source = source;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) 
    {
        return this.source;
    }
}
