package chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import app.chat2.CryptoUtil;
import server.HiddenDatabase;
import server.TestServer;

/**
 * CryptoUtil derives its key from the application's settings, which the object-model chat reads
 * through its database: the tests open that database behind its hidden strings.
 */
class MemoryClassLoaderTest {

    @Test
    void compilesAndLoadsEncryptedSource() throws Exception {
        TestServer.port();
        HiddenDatabase.open();
        try {
            String source = "import java.util.HashMap;\npublic class Greeter { public static String hello() { return new HashMap<String, String>(java.util.Map.of(\"a\", \"hi\")).get(\"a\"); } }";
            MemoryClassLoader loader = new MemoryClassLoader("Greeter", new CryptoUtil().encrypt(source));
            assertEquals("hi", loader.loadClass("Greeter").getMethod("hello").invoke(null));

            // Only a source that starts with "import" is compiled.
            String plain = "public class Plain { }";
            assertThrows(ClassNotFoundException.class,
                    () -> new MemoryClassLoader("Plain", new CryptoUtil().encrypt(plain)).loadClass("Plain"));
        } finally {
            HiddenDatabase.close();
        }
    }

    @Test
    void mapsDecodedText() {
        String text = Base64.getEncoder().encodeToString("tFGH uv#".getBytes());
        assertEquals("abcdtrs#", new TableCharMapper(text).toString());
    }
}
