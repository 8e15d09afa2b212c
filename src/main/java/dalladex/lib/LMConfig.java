/*
 * Holds a list of package names and an active switch, built from a JSON string with Gson.
 */
package dalladex.lib;

import com.google.gson.Gson;

public class LMConfig {
    String[] packages;
    boolean active;


    /**
     * Returns null for input that MiscUtils.isNullOrEmpty accepts and when Gson throws on
     * malformed JSON, so callers must check for null.
     */
    static LMConfig fromJsonString(String eventConfigString) {
        if(MiscUtils.isNullOrEmpty(eventConfigString)) {
            return null;
        }
        LMConfig config = null;
        try {
            Gson gson = new Gson();
            config = gson.fromJson(eventConfigString, LMConfig.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return config;
    }
}
