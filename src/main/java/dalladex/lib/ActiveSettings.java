/*
 * Wraps a PriorityItem whose name holds JSON and reads its boolean "active" key; any parse failure
 * yields false.
 */
package dalladex.lib;

import org.json.JSONObject;

final class ActiveSettings extends PriorityItem {
    boolean active;

    ActiveSettings(PriorityItem item) {
        super(item);
        try {
            this.active = new JSONObject(item.name).getBoolean("active");
        } catch (Exception ex) {
            this.active = false;
        }
    }
}
