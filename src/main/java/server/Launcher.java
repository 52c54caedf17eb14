package server;

import java.io.File;
import java.util.Arrays;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts a Red5 server in this process from Red5's jars: the core context of
 * ${red5.root}/conf/red5-core.xml, then one child context for each
 * ${red5.root}/webapps/<name>/WEB-INF/red5-web.xml. Properties: red5.root (default "red5"),
 * red5.port (default 1935). Before the applications it starts the licence server stand-in
 * (stubs/license) on 127.0.0.1 and points the setting license.url at it.
 */
public class Launcher {

    public static FileSystemXmlApplicationContext start(String root, int port) {
        root = new File(root).getAbsolutePath();
        System.setProperty("red5.root", root);
        System.setProperty("red5.deployment.type", "embedded");
        System.setProperty("red5.port", String.valueOf(port));
        System.setProperty("license.url", license.LicenseServer.start());
        FileSystemXmlApplicationContext core = new FileSystemXmlApplicationContext("file:" + root + "/conf/red5-core.xml");
        File[] apps = new File(root, "webapps").listFiles();
        Arrays.sort(apps);
        for (File app : apps) {
            File web = new File(app, "WEB-INF/red5-web.xml");
            if (web.isFile())
                new FileSystemXmlApplicationContext(new String[] { "file:" + web.getAbsolutePath() }, core);
        }
        return core;
    }

    public static void main(String[] args) {
        start(System.getProperty("red5.root", "red5"), Integer.getInteger("red5.port", 1935));
        System.out.println("Red5 listening on 127.0.0.1:" + System.getProperty("red5.port"));
    }
}
