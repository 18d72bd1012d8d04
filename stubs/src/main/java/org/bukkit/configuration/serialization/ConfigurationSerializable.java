// Stand-in of the Paper API for Neko: a value that YAML keeps as a map tagged with its class ("==").
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
