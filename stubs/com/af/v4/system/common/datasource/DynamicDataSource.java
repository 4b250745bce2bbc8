// Stand-in for the framework's dynamic data source: the current thread's data source name.
package com.af.v4.system.common.datasource;

public class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    public static void setDataSource(String dataSource) {
        DATA_SOURCE.set(dataSource);
    }

    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }
}
