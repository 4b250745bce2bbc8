// Stand-in for the framework's logic index: each logic name in logic.json mapped to its path and settings.
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class LogicMapper {
    private final JSONObject index;

    public LogicMapper() {
        this.index = new JSONObject(ResourceIndexer.getString(ResourceType.LOGIC, "logic.json", "logic.json"));
    }

    /**
     * 获取Logic配置，字段值均为字符串，未知名称为空
     */
    public Map<String, String> getRes(String name) {
        Map<String, String> res = new HashMap<>();
        var entry = index.optJSONObject(name, new JSONObject());
        entry.keySet().forEach(key -> res.put(key, entry.get(key).toString()));
        return res;
    }

    /**
     * 获取Logic资源，未知名称的路径为null
     */
    public LogicResource<String> getValue(String name) {
        var entry = index.optJSONObject(name, new JSONObject());
        return new LogicResource<>(name, entry.optString("path", null), entry.optBoolean("cache"),
                entry.optString("cacheKey", null), entry.optLong("time"));
    }

    public static class LogicResource<T> {
        private final String alias;
        private final T path;
        private final boolean cache;
        private final String cacheKey;
        private final long time;

        public LogicResource(String alias, T path, boolean cache, String cacheKey, long time) {
            this.alias = alias;
            this.path = path;
            this.cache = cache;
            this.cacheKey = cacheKey;
            this.time = time;
        }

        public String getAlias() {
            return alias;
        }

        public T getPath() {
            return path;
        }

        public boolean getCache() {
            return cache;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public long getTime() {
            return time;
        }
    }
}
