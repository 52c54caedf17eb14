package app.chat3;

/**
 * Filters text that other users are shown: user names at connect and private and public message
 * text.
 */
public class TextFilter {

    /**
     * Removes markup tags, the same way setProperty strips profile values.
     */
    public static String filter(String text) {
        return text.replaceAll("\\<.*?\\>", "");
    }

    /**
     * A name that carries markup characters is not allowed.
     */
    public static boolean isForbidden(String name) {
        return name.indexOf('<') >= 0 || name.indexOf('>') >= 0;
    }
}
