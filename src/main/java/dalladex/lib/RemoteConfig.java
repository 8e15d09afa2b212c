/*
 * Wraps a PriorityItem whose name holds JSON and parses it with Gson into config. Any parse
 * failure leaves config null.
 */
package dalladex.lib;

import com.google.gson.Gson;

final class RemoteConfig extends PriorityItem {
    LMConfig config;

    RemoteConfig(PriorityItem item) {
        super(item);

        Gson gson = new Gson();
        try {
            config = gson.fromJson(name, LMConfig.class);
        } catch(Exception e) {
            config = null;
        }
    }


}
