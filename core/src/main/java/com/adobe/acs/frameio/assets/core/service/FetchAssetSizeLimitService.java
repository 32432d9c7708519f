/*
 * Contract for reading the configured asset size limit as text.
 */
package com.adobe.acs.frameio.assets.core.service;

public interface FetchAssetSizeLimitService {

	public String getAssetSizeLimit();

}
