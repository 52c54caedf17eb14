/*
 * Compiles Java source held in memory and serves the resulting bytecode as classes. The
 * constructor decrypts the given text with CryptoUtil, wraps it as a source file and compiles it
 * into a MemoryFileManager. findClass later takes compiled bytes from that manager's outputs map.
 * Checked exceptions from either step are rethrown unchecked.
 */
package chat;

import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;

import app.chat2.CryptoUtil;

public class MemoryClassLoader extends ClassLoader 
{
    private final JavaCompiler compiler = javax.tools.ToolProvider.getSystemJavaCompiler();
    private MemoryFileManager fileManager = null;

    public MemoryClassLoader(String className, String source)
    {
    	try
    	{
            // getSystemJavaCompiler returns null on a runtime that ships no compiler, so
            // construction fails there.
            if (compiler == null) {
                throw new Exception("");
            }
            if (fileManager == null) {
                this.fileManager = new MemoryFileManager(compiler);
            }
            
            // Empty source leaves the file manager with no outputs, so every findClass falls
            // through to the parent lookup.
            if (source.length() == 0)
            {
    			return;
    		}
            final List<JavaFileObject> sources = new ArrayList<JavaFileObject>();
            sources.add(new MemorySourceFile(className, JavaFileObject.Kind.SOURCE, new CryptoUtil().decrypt(source)));
            // Compilation runs only when the decrypted text begins with "import"; otherwise
            // nothing is compiled.
            if (((String)(new CryptoUtil().decrypt(source)).substring(0,6)).equals("import"))
            {
            	compiler.getTask(null, fileManager, null, null, null, sources).call();
            }
    	}
    	catch (Throwable e)
    	{
    		throw sneakyThrow(e);
    	}
    }

    @Override
    public Class findClass(String className) 
    {
    	try
    	{
	        // The lock guards the shared outputs map, and remove means each compiled class is
	        // defined at most once; a second request for the same name goes to super.findClass,
	        // which throws ClassNotFoundException.
	        synchronized (fileManager) {
	            final MemoryOutputFile byteCodeFile = (MemoryOutputFile)fileManager.outputs.remove(className);
	            if (byteCodeFile != null) {
	                final byte[] bytes = byteCodeFile.getBytes();
	                return this.defineClass(className, bytes, 0, bytes.length);
	            }
	        }
	
	        return super.findClass(className);
    	}
    	catch (Throwable e)
    	{
    		throw sneakyThrow(e);
    	}
        
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the throwable leaves unchanged; the return type only
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
