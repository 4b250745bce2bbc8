// Stand-in for the framework's resource indexer: reads a resource's text under -Dresource.root (classpath by default).
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.DefaultResourceLoader;

public class ResourceIndexer {
    private static final DefaultResourceLoader LOADER = new DefaultResourceLoader();

    public static String getString(ResourceType type, String name, String path) {
        try {
            return LOADER.getResource(System.getProperty("resource.root", "classpath:") + path)
                    .getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceException(type + "资源未找到: " + name, 400);
        }
    }
}
