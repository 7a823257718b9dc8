import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds the localized strings. str[n] is line n of the string section of the current language
 * file.
 */
final class Texts
{


    static String str[];
    static String availableLangs[];
    static String langCodes[];
    static int LANG_COUNT = 5;         // default value, increase when adding a language here
    static String currentLang;

    // Reads the list of languages: one "name,code" entry per line
    private static void loadLanguages() {
        // Reads the whole file. Each line is "name,code".
        InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/languages.txt");
        DataInputStream dis = new DataInputStream(is);
        String langinfo = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = dis.read(); b != -1; b = dis.read())
                bytes.write(b);
            dis.close();
            langinfo = new String(bytes.toByteArray(), "ISO8859_1");
        } catch (Exception e) {
            MenuScreen.debug += "Exception loading langugage: " + e.toString() + "\n";
        }

        availableLangs = new String[LANG_COUNT];
        langCodes = new String[LANG_COUNT];

        // Stops at the first line without a comma and lowers LANG_COUNT to the number of languages
        // read, which is never more than 5.
        for (int i = 0; i < LANG_COUNT; i++) {
            if (langinfo.indexOf(',') == -1) {
                LANG_COUNT = i;
                break;
            }
            // The code is exactly the two characters after the comma.
            langCodes[i] = langinfo.substring(1+langinfo.indexOf(','), 3+langinfo.indexOf(','));
            availableLangs[i] = langinfo.substring(0, langinfo.indexOf(','));

            langinfo = langinfo.substring( langinfo.indexOf('\n') + 1,langinfo.length());
        }
    }

    /**
    * Read all strings to a String array from a text file
    */
    static boolean readLangFile()
    {
        String[] strings;
        try
        {
            // currentLang "en" opens "/texts.en.txt".
            final String STR_FILE = "/texts." + currentLang + ".txt";

            InputStream is = GameMidlet.instance.getClass().getResourceAsStream(STR_FILE);

            int count = 0; // idx
            String header;
            int linestart;

            // Reads the whole file.
            byte[] data = new byte[0];
            DataInputStream dis = new DataInputStream(is);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = dis.read(); b != -1; b = dis.read())
                    bytes.write(b);
                data = bytes.toByteArray();
                dis.close();
            }
            catch (Exception e) {
               MenuScreen.debug += "Exception reading langugage stream: " + e.toString() + "\n";
            }

            // Decoded first as ISO8859_1 only to read the count and encoding lines.
            String info = new String(data, "ISO8859_1");

            // 1st row: amount of string as a string
            // 2nd row: encoding
            // 3rd row...: strings, one per line

            //Reads the amount of strings
            linestart = info.indexOf('\n', 1+info.indexOf('\n'));
            count = Integer.parseInt( info.substring(0, info.indexOf('\n')).trim());

            strings = new String[count];  // Create array of specific size

            //Reads encoding
            header = info.substring( info.indexOf('\n')+1, linestart ).trim();
            if (header != "ISO8859_1") // ISO8859_1 is default
                info = new String(data, header);
            //Continues cutting away lines and inserting the strings to the array.
            int nString = 0;
            // Skips the newline that ends the encoding line.
            linestart = linestart + 1;
            while (nString < (count - 1)) {
                strings[nString] = info.substring(linestart, info.indexOf("\n", linestart + 1)).trim();
                linestart = info.indexOf("\n", linestart + 1);
                nString++;
            }
            // The last string runs to the end of the file. trim() removes its closing newline.
            strings[nString] = info.substring(linestart).trim();
        }
        catch ( Exception e )
        {
            MenuScreen.debug += "Exception loading langugage: " + e.toString() + "\n";
            // On any failure str becomes null, so callers must check the return value.
            str = null;
            return false;
        }
        str = strings;
        return true;
    }

    /**
     * Selects the language based on: 1) given language, 2) default locale set in the application
     * properties 3) system locale 4) first available language
     * @param lang
     */
    static void setLanguage(String lang) {

        // Load the language list on first use
        if (availableLangs == null) {
            loadLanguages();
        }

        if (lang != null) {
            for (int i = 0; i < LANG_COUNT; i++) {
                if (lang.equals(langCodes[i])) {
                    currentLang = lang;
                    return;
                }
            }
        }

        // Codes are two characters long, so only a two-letter property value can match.
        String jadLang = GameMidlet.instance.getAppProperty("x-default-locale"); //e.g. "en-US","fi-FI", might be null
        if (jadLang != null) {
            for (int i = 0; i < LANG_COUNT; i++) {
                if (jadLang.equals(langCodes[i])) {
                    currentLang = jadLang;
                    return;
                }
            }
        }

        String defLangStr = System.getProperty("microedition.locale");
        if (defLangStr != null) {
            // "en-US" becomes "en".
            String lang2 = defLangStr.substring(0, 2); // Leave only 2 letters out of ex. en-US or eng-US
            for (int i = 0; i < LANG_COUNT; i++) {
                if (lang2.equals(langCodes[i])) {
                    currentLang = lang2;
                    return;
                }
            }
        }

        // Finally, go back to some default
        currentLang = langCodes[0];

        return;
    }
}
