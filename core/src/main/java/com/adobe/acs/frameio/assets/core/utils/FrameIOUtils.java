/*
 * Reads a Frame.io access token from the cloud configurations resolved for a Sling request, and
 * sends authenticated GET calls to the Frame.io API. The token comes from the first configuration
 * found. Each API call opens its own HTTP client and closes it before returning. The response body
 * is buffered first, so callers can still read it after the connection is gone.
 */
package com.adobe.acs.frameio.assets.core.utils;

import com.adobe.acs.frameio.assets.core.cloudconfig.CloudConfiguration;
import com.adobe.acs.frameio.assets.core.cloudconfig.CloudConfigurationList;
import com.adobe.acs.frameio.assets.core.cloudconfig.impl.CloudConfigurationListImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.sling.api.SlingHttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameIOUtils {
    private static final Logger log = LoggerFactory.getLogger(FrameIOUtils.class);

    /**
     * Only the first configuration in the list is used, and any others are ignored; returns null
     * when the request resolves no configuration.
     */
    public static String getToken(SlingHttpServletRequest request) {
        CloudConfigurationList list = new CloudConfigurationListImpl(request);
        List<CloudConfiguration> configs = list.getCloudConfigurations();
        String token = null;
        if (configs.size() > 0) {
            CloudConfiguration frameioconfig = configs.get(0);
            token = frameioconfig.getToken();
        }
        return token;
    }

    /**
     * Builds a fresh configuration list on each call; returns true as soon as at least one
     * configuration exists.
     */
    public static Boolean isConfigured(SlingHttpServletRequest request) {
        CloudConfigurationList list = new CloudConfigurationListImpl(request);
        List<CloudConfiguration> configs = list.getCloudConfigurations();
        return configs.size() > 0;
    }

    public static HttpResponse fetchFrameApiRequest(String action, List<NameValuePair> nameValuePairs, SlingHttpServletRequest servletRequest) throws URISyntaxException, IOException {
        CloseableHttpClient client = HttpClients.createDefault();
        HttpGet request = new HttpGet(System.getProperty("frameio.api.url", "https://api.frame.io/v2/") + action);
        // With null pairs the URI is left unchanged; otherwise each pair becomes a query
        // parameter, for example page=2 gives ...v2/me?page=2.
        if(nameValuePairs != null){
            URI uri = new URIBuilder(request.getURI())
                .addParameters(nameValuePairs)
                .build();
            request.setURI(uri);
        }

        request.setHeader("Content-Type", "application/json");
        request.setHeader("Authorization", "Bearer " + getToken(servletRequest));
        HttpResponse response = client.execute(request);
        log.debug("response status code={}", response.getStatusLine().getStatusCode());
        // The body is read into memory here because closing the client below releases the
        // connection, after which streamed content could no longer be read.
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        client.close();
        return response;
    }
}
