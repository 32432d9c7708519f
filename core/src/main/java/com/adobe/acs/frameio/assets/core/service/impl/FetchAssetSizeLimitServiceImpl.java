/*
 * Holds the asset size limit from OSGi configuration and returns it unchanged as a string;
 * activate stores the config, and getAssetSizeLimit reads it on each call.
 */
package com.adobe.acs.frameio.assets.core.service.impl;

import com.adobe.acs.frameio.assets.core.service.FetchAssetSizeLimitService;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = FetchAssetSizeLimitService.class, immediate = true,
        property = { "service.description=Configure Asset Size limit to pull from Frame.io" })
@Designate(ocd = FetchAssetSizeLimitServiceImpl.Config.class)
public class FetchAssetSizeLimitServiceImpl implements FetchAssetSizeLimitService {


    private static final Logger log = LoggerFactory.getLogger(FetchAssetSizeLimitServiceImpl.class);

    @ObjectClassDefinition(name = "Frame.io Asset Size Limit")
    public @interface Config {

    	/**
    	 * The method name size_limit maps to the property key size.limit; the default 2000000 kb
    	 * is about 2 GB.
    	 */
    	@AttributeDefinition(
	            name = "Asset Size limit",
	            type = AttributeType.STRING,
	            description = "Asset Size limit in kb AEM allows to download from Frame.io, default is 2GB")
    	String size_limit() default "2000000";
	        
    }



    @Activate
    private Config config;

    // Stores the config passed in at activation; getAssetSizeLimit depends on this having run.
    @Activate
    protected void activate(final Config config) {
        this.config = config;
    }

    @Override
    public String getAssetSizeLimit() {
        // Returns the raw text without parsing, so a non-numeric value reaches callers as is.
        return config.size_limit();

    }
}
