/*
 * Builds, once and in the constructor, one CloudConfigurationImpl for each direct child of /conf
 * that has a settings/cloudconfigs/frameio resource, using the request's resource resolver;
 * getCloudConfigurations then hands out that fixed list.
 */
package com.adobe.acs.frameio.assets.core.cloudconfig.impl;

import com.adobe.acs.frameio.assets.core.cloudconfig.CloudConfiguration;
import com.adobe.acs.frameio.assets.core.cloudconfig.CloudConfigurationList;

import java.util.ArrayList;
import java.util.List;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;

/**
 * The Frame.io cloud configurations, found at /conf/&lt;name&gt;/settings/cloudconfigs/frameio
 */
public class CloudConfigurationListImpl implements CloudConfigurationList {

    private final List<CloudConfiguration> cloudConfigurations = new ArrayList<>();

    public CloudConfigurationListImpl(SlingHttpServletRequest request) {
        // If the resolver can't see /conf, the list stays empty and no error is raised.
        Resource conf = request.getResourceResolver().getResource("/conf");
        if (conf != null) {
            for (Resource confChild : conf.getChildren()) {
                // The relative path reaches three levels down in one lookup; children of /conf
                // without it are skipped.
                Resource config = confChild.getChild("settings/cloudconfigs/frameio");
                if (config != null) {
                    cloudConfigurations.add(new CloudConfigurationImpl(config));
                }
            }
        }
    }

    @Override
    public List<CloudConfiguration> getCloudConfigurations() {
        // Returns the internal list itself, so callers share and could change it.
        return cloudConfigurations;
    }
}
