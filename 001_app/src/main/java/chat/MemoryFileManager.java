package chat;

import java.util.HashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

/**
 * Keeps the class files that the compiler writes in memory, by class name, until
 * MemoryClassLoader.findClass takes them out.
 */
class MemoryFileManager extends ForwardingJavaFileManager<JavaFileManager>
{
    final Map<String, MemoryOutputFile> outputs = new HashMap<String, MemoryOutputFile>();

    MemoryFileManager(JavaCompiler compiler)
    {
        super(compiler.getStandardFileManager(null, null, null));
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling)
    {
        MemoryOutputFile file = new MemoryOutputFile(className, kind);
        outputs.put(className, file);
        return file;
    }
}
