/*
 * Fills an HTML page's {key} tokens with display text for the web panel. replacePlaceholders scans
 * the page once and hands each key to getMessage. getMessage resolves it in a fixed order: the
 * favicon key gets the constant URL, then the web language config is tried, then the built-in
 * defaults. A key found nowhere is written back unchanged as {key}. The defaults map is filled
 * once in the static block and only read afterwards, so language files can override any key here
 * except the favicon.
 */
package dev.galrafen.lightauth.Web;

import dev.galrafen.lightauth.LightAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServerPlaceholder {
    
    /**
     * Built-in text per key, used only when the web language config has no string for that key. A
     * few values carry their own tokens such as {player} or {count}; this class leaves those in
     * place because replacement text is never scanned again.
     */
    private static final Map<String, String> DEFAULT_MESSAGES = new HashMap<>();
    
    // Web-specific favicon URL (not from language files)
    private static final String FAVICON_URL = "https://8upload.com/image/68fd0d0e73f9e/Quality_Restoration-AI_UHD-lightauthlogo.jpeg";
    
    static {
        // Default messages for web interface - all can be overridden in language files (except favicon)
        DEFAULT_MESSAGES.put("web-title", "LightAuth - Player Management");
        DEFAULT_MESSAGES.put("web-subtitle", "Manage and monitor all registered players in your Minecraft server");
        DEFAULT_MESSAGES.put("web-search-placeholder", "Search players by name...");
        DEFAULT_MESSAGES.put("web-search-button", "Search");
        DEFAULT_MESSAGES.put("web-loading-players", "Loading players...");
        DEFAULT_MESSAGES.put("web-no-players-found", "No Players Found");
        DEFAULT_MESSAGES.put("web-no-players-message", "No registered players found on the server.");
        DEFAULT_MESSAGES.put("web-error-loading", "Error Loading Players");
        DEFAULT_MESSAGES.put("web-days-registered", "Days Registered");
        DEFAULT_MESSAGES.put("web-days-since-login", "Days Since Login");
        DEFAULT_MESSAGES.put("web-details-button", "Details");
        DEFAULT_MESSAGES.put("web-back-button", "Back to Players");
        DEFAULT_MESSAGES.put("web-player-identity", "Player Identity");
        DEFAULT_MESSAGES.put("web-uuid", "UUID");
        DEFAULT_MESSAGES.put("web-ip-address", "IP Address");
        DEFAULT_MESSAGES.put("web-password", "Password");
        DEFAULT_MESSAGES.put("web-registration-info", "Registration Info");
        DEFAULT_MESSAGES.put("web-registration-date", "Registration Date");
        DEFAULT_MESSAGES.put("web-last-login", "Last Login");
        DEFAULT_MESSAGES.put("web-unregister-button", "Unregister");
        DEFAULT_MESSAGES.put("web-force-change-password-button", "Force Change Password");
        DEFAULT_MESSAGES.put("web-confirm-unregister-title", "Confirm Unregister");
        DEFAULT_MESSAGES.put("web-confirm-unregister-message", "Are you sure you want to unregister {player}?");
        DEFAULT_MESSAGES.put("web-cancel-button", "Cancel");
        DEFAULT_MESSAGES.put("web-ok-button", "OK");
        DEFAULT_MESSAGES.put("web-force-change-password-title", "Force Change Password");
        DEFAULT_MESSAGES.put("web-new-password-placeholder", "Enter new password");
        DEFAULT_MESSAGES.put("web-password-too-short", "Password must be at least 3 characters long");
        DEFAULT_MESSAGES.put("web-enter-password", "Please enter a new password");
        DEFAULT_MESSAGES.put("web-unregister-success", "Player unregistered successfully!");
        DEFAULT_MESSAGES.put("web-password-change-success", "Password changed successfully!");
        DEFAULT_MESSAGES.put("web-online", "Online");
        DEFAULT_MESSAGES.put("web-offline", "Offline");
        DEFAULT_MESSAGES.put("web-never", "Never");
        DEFAULT_MESSAGES.put("web-unknown", "Unknown");
        DEFAULT_MESSAGES.put("web-search-no-results", "No players found matching");
        DEFAULT_MESSAGES.put("web-show-password", "Show password");
        DEFAULT_MESSAGES.put("web-hide-password", "Hide password");
        DEFAULT_MESSAGES.put("web-network-error", "Network connection failed");
        DEFAULT_MESSAGES.put("web-player-not-found", "Player not found");
        
        DEFAULT_MESSAGES.put("web-refresh-button", "Refresh");
        DEFAULT_MESSAGES.put("web-failed-fetch", "Failed to fetch data");
        DEFAULT_MESSAGES.put("web-action-irreversible", "This action cannot be undone!");
        DEFAULT_MESSAGES.put("web-search-suggestion", "Try searching with a different name or check spelling...");
        
        DEFAULT_MESSAGES.put("web-load-player-details-error", "Failed to load player details");
        DEFAULT_MESSAGES.put("web-search-no-results-prefix", "No players found matching");
        DEFAULT_MESSAGES.put("web-new-password-for", "New password for");
        DEFAULT_MESSAGES.put("web-search-results-count", "Found {count} {player|players}");
        DEFAULT_MESSAGES.put("web-saving", "Saving...");
    }
    
    /**
     * Replaces every {key} in htmlContent with its resolved text in a single left-to-right pass.
     * The pattern needs at least one character that is not a brace, so '{}' is left alone, and
     * each match stops at the first closing brace. Unknown keys come back as '{key}', so braces in
     * inline CSS or script, e.g. '{ color: red; }', survive unchanged. Example:
     * '<h1>{web-title}</h1>' with no config entry becomes '<h1>LightAuth - Player
     * Management</h1>'.
     */
    public static String replacePlaceholders(String htmlContent, LightAuth plugin) {
        // Pattern to find all placeholders in the format {key}
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(htmlContent);
        StringBuffer result = new StringBuffer();
        
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            String replacement = getMessage(placeholder, plugin);
            // quoteReplacement is needed because appendReplacement treats '$' and '\' in the
            // replacement as group references and escapes. Without it, a message containing '$'
            // would throw or be mangled.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        
        matcher.appendTail(result);
        return result.toString();
    }
    
    private static String getMessage(String key, LightAuth plugin) {
        // Special case for favicon URL - not from language files
        if ("web-favicon-url".equals(key)) {
            return FAVICON_URL;
        }
        
        // Try to get from web language config first
        String message = LightAuth.getWebLanguageConfig().getString(key);
        
        // Fallback to default messages
        if (message == null) {
            // An unknown key is rebuilt with its braces, so the output for that token equals the
            // input.
            message = DEFAULT_MESSAGES.getOrDefault(key, "{" + key + "}");
        }
        
        return message;
    }
}
