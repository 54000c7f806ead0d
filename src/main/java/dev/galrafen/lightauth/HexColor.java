package dev.galrafen.lightauth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Translates colour codes such as "&a" and hex colours such as "&#FF8800" into the server's form.
 */
public class HexColor {

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // The marker is quoted, so a regex metacharacter still works as the marker. For example,
        // "&#FF8800Hi" gives colour FF8800, then "Hi".
        Matcher matcher = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "#([A-Fa-f0-9]{6})").matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops appendReplacement reading "$" or "\" as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(result);
        return ChatColor.translateAlternateColorCodes(altColorChar, result.toString());
    }
}
