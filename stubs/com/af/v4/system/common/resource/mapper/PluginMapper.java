// Stand-in for the framework's plugin registry: the embedding program puts its plugins here by name.
package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

public class PluginMapper {
    public static final Map<String, Object> pluginMap = new HashMap<>();
}
