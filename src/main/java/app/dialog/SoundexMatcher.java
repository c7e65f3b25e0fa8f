package app.dialog;

import java.util.Locale;

/**
 * American Soundex: the first letter and three digits for the consonant sounds that follow, so
 * names that sound alike get one code ("Robert" and "Rupert" give R163). Letters only count;
 * spaces and other characters are skipped, so "first last" is coded as one name.
 */
public class SoundexMatcher {

    //                                     ABCDEFGHIJKLMNOPQRSTUVWXYZ
    private static final String DIGITS = "01230120022455012623010202";

    /** "" for a text without letters. */
    public String encode(String text) {
        if (text == null) {
            return "";
        }
        String letters = text.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z]", "");
        if (letters.isEmpty()) {
            return "";
        }
        StringBuilder code = new StringBuilder().append(letters.charAt(0));
        char last = DIGITS.charAt(letters.charAt(0) - 'A');
        for (int i = 1; i < letters.length() && code.length() < 4; i++) {
            char c = letters.charAt(i);
            char digit = DIGITS.charAt(c - 'A');
            if (digit != '0' && digit != last) {
                code.append(digit);
            }
            // H and W do not separate two equal codes; vowels do.
            if (c != 'H' && c != 'W') {
                last = digit;
            }
        }
        while (code.length() < 4) {
            code.append('0');
        }
        return code.toString();
    }
}
