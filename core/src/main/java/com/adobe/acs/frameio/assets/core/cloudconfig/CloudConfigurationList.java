package com.adobe.acs.frameio.assets.core.cloudconfig;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface CloudConfigurationList {

    /**
     * Get all the cloud configurations
     *
     * @return list of cloud configuration
     */
    default List<CloudConfiguration> getCloudConfigurations() {
        // Implementations must override this; the default throws rather than returning an empty
        // list.
        throw new UnsupportedOperationException();
    }

}
