/*
 * Lists the supported backends, each pairing the key accepted in storage.type with a default file
 * name, and maps config text back to a constant.
 */
package dev.galrafen.lightauth.storage;

public enum StorageType {
    YAML("yaml", "data.yml"),
    JSON("json", "data.json"),
    SQLITE("sqlite", "data.db"),
    MYSQL("mysql", "mysql"),
    H2("h2", "data.h2.db");
    
    private final String configKey;
    private final String defaultFile;
    
    StorageType(String configKey, String defaultFile) {
        this.configKey = configKey;
        this.defaultFile = defaultFile;
    }
    
    /**
     * Matches keys ignoring case. An unmatched or null string returns YAML, so 'postgres' gives
     * YAML.
     */
    public static StorageType fromString(String type) {
        for (StorageType t : values()) {
            if (t.configKey.equalsIgnoreCase(type)) {
                return t;
            }
        }
        return YAML;
    }
    
    public String getConfigKey() {
        return configKey;
    }
    
    public String getDefaultFile() {
        return defaultFile;
    }
}
