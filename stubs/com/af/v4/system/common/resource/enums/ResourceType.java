// Stand-in for the framework's resource types.
package com.af.v4.system.common.resource.enums;

public enum ResourceType {
    LOGIC
}
