// Stand-in for the framework's expression engine: runs the logic source as a JEXL script.
package com.af.v4.system.common.expression;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class Expression {
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).create();

    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
