/* Stand-in for the platform's session store entry: one session's attributes. */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {

    private final Map<String, String> attributes;

    SessionDAO(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> values = new HashMap<>();
        for (String name : names) {
            if (attributes.containsKey(name)) {
                values.put(name, attributes.get(name));
            }
        }
        return values;
    }
}
