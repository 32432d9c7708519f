/**
 * Marks the cloud configuration package as exported API version 1.0.
 */
@Version("1.0")
package com.adobe.acs.frameio.assets.core.cloudconfig;

import org.osgi.annotation.versioning.Version;
