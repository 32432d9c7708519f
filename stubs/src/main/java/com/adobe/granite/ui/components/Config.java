/*
 * Stand-in for Adobe's Granite UI API (not to be had here): the component
 * configuration, read from the properties of the component's resource.
 */
package com.adobe.granite.ui.components;

import org.apache.sling.api.resource.Resource;

public class Config {

    private final Resource resource;

    public Config(Resource resource) {
        this.resource = resource;
    }

    public <T> T get(String name, T defaultValue) {
        return resource.getValueMap().get(name, defaultValue);
    }
}
