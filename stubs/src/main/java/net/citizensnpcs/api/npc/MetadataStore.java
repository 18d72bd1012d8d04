// Stand-in of the Citizens API for Neko: the data an NPC keeps under string keys.
package net.citizensnpcs.api.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataStore {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void setPersistent(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }
}
