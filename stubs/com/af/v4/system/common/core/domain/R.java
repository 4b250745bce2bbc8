// Stand-in for the framework's response wrapper: holds a result's data.
package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

public class R<T> {
    private final T data;

    private R(T data) {
        this.data = data;
    }

    public static <T> R<T> ok(T data) {
        return new R<>(data);
    }

    /**
     * 响应数据转为JSONObject
     */
    public JSONObject parseResponseJson() {
        return (JSONObject) JSONObject.wrap(data);
    }
}
