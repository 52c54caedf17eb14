package server;

import java.lang.reflect.Field;

import com.norvodex.videochat.AppContext;

import dbconfig.DatabaseConnection;
import sun.misc.Unsafe;

/**
 * Test code only, behind the hidden strings: dbconfig.DatabaseConnection accepts only the database
 * types and driver that hidden strings name, and dbconfig.XmlConfig reads its file by hidden
 * element names, so the object-model chat never reaches its database. open() hands AppContext a
 * DatabaseConnection whose connection is the test database, built without its constructor;
 * close() takes it and the settings loaded through it away again.
 */
public class HiddenDatabase {

    public static void open() throws Exception {
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        DatabaseConnection db = (DatabaseConnection) ((Unsafe) unsafe.get(null)).allocateInstance(DatabaseConnection.class);
        set(DatabaseConnection.class, db, "con", TestServer.db());
        set(AppContext.class, null, "database", db);
    }

    public static void close() throws Exception {
        set(AppContext.class, null, "database", null);
        set(AppContext.class, null, "settings", null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
