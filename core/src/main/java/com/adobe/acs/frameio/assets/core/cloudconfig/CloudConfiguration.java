package com.adobe.acs.frameio.assets.core.cloudconfig;

import com.drew.lang.annotations.NotNull;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface CloudConfiguration {

    /**
     * @return config path
     */
    @NotNull
    default String getConfigPath() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return item path
     */
    @NotNull
    default String getItemPath() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return name of integration
     */
    @NotNull
    default String getTitle() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return token for the cloud config
     */
    @NotNull
    default String getToken() {
        throw new UnsupportedOperationException();
    }
}
