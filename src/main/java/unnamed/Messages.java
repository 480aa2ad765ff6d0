package unnamed;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The program's texts by index, read once from the resource /messages.txt, whose lines are
 * "index=text". Arguments fill "%U" or "%0U", "%1U"... as in WvImSession.formatResource; an index
 * without a text gives "Err".
 */
public class Messages {
    /** Two-letter language of the phone, naming the /wvim_res.* file to read; "xx" when unknown. */
    public static String localeSuffix = language(System.getProperty("microedition.locale"));
    private static String[] texts;

    private static String language(String locale) {
        return locale == null || locale.length() < 2 ? "xx" : locale.substring(0, 2).toLowerCase();
    }

    public static String getString(int index) {
        return getString(index, null);
    }

    public static synchronized String getString(int index, String[] args) {
        if (texts == null) {
            texts = load();
        }
        if (index < 0 || index >= texts.length || texts[index] == null) {
            return "Err";
        }
        return WvImSession.fillArguments(texts[index], args);
    }

    private static String[] load() {
        String[] table = new String[128];
        try {
            Reader reader = new InputStreamReader(Messages.class.getResourceAsStream("/messages.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); c != -1 || line.length() > 0; c = reader.read()) {
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int separator = text.indexOf('=');
                    if (separator > 0) {
                        table[Integer.parseInt(text.substring(0, separator))] = text.substring(separator + 1);
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        return table;
    }
}
