/*
 * Wraps one Frame.io configuration resource and reads the token again on every getToken call, so
 * later changes to the repository are seen.
 */
package com.adobe.acs.frameio.assets.core.cloudconfig.impl;

import com.adobe.acs.frameio.assets.core.cloudconfig.CloudConfiguration;

import org.apache.sling.api.resource.Resource;

/**
 * A Frame.io cloud configuration, read from the jcr:content of its resource
 */
public class CloudConfigurationImpl implements CloudConfiguration {

    private final Resource resource;

    public CloudConfigurationImpl(Resource resource) {
        this.resource = resource;
    }

    @Override
    public String getToken() {
        Resource content = resource.getChild("jcr:content");
        // Yields null when the jcr:content child is missing or has no token property.
        return content == null ? null : content.getValueMap().get("token", String.class);
    }
}
