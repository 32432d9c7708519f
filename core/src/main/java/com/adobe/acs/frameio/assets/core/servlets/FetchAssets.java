/*
 * Lists the children of a Frame.io asset: the first request selector names the asset, an optional
 * second becomes a type query parameter, and FrameIOUtils performs the upstream call. A 200 reply
 * is reduced by curateData to a few fields per child and wrapped together with the size limit from
 * FetchAssetSizeLimitService; other statuses pass the upstream body through untouched. Every
 * failure, including curation returning null, ends as status 500.
 */
package com.adobe.acs.frameio.assets.core.servlets;

import com.adobe.acs.frameio.assets.core.service.FetchAssetSizeLimitService;
import com.adobe.acs.frameio.assets.core.utils.FrameIOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to fetch the children of an asset, optionally filtered by type
 *
 */
@Component(immediate = true, service = Servlet.class, property = { "sling.servlet.methods=GET",
                "sling.servlet.paths=/services/fetchAssets", "sling.auth.requirements=-/services/fetchAssets" })
public class FetchAssets extends SlingAllMethodsServlet {

        private static final long serialVersionUID = 1L;

        @Reference
        private ResourceResolverFactory resourceResolverFactory;

        ResourceResolver resResolver;

        @Reference
        private FetchAssetSizeLimitService service;

        private static final Logger log = LoggerFactory.getLogger(FetchAssets.class);


/**
     * {@inheritDoc}
     */
    @Override
    protected void doGet( SlingHttpServletRequest servletRequest,
                          SlingHttpServletResponse servletResponse ) {

        try {
            // For /services/fetchAssets.a1.file.json the selectors are {"a1", "file"}; with no
            // selectors, indexing element 0 throws and the catch answers 500.
            String[] selectors = servletRequest.getRequestPathInfo().getSelectors();
            String assetId = selectors[0];
            if (assetId == null) {
                throw new Exception("please provide a valid asset id");
            }
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            if (selectors.length > 1){
                // Sent upstream as type=<value>, for example type=file, to narrow the children
                // list.
                String searchType = selectors[1];
                nameValuePairs.add(new BasicNameValuePair("type", searchType));
            }

            // Builds the relative endpoint, for example assets/a1/children for asset id a1.
            HttpResponse response = FrameIOUtils.fetchFrameApiRequest("assets/" + assetId + "/children", nameValuePairs,
                    servletRequest);
            StatusLine status = response.getStatusLine();
            if (response.getEntity() != null) {
                String responseJsonStr = EntityUtils.toString(response.getEntity());
                // Only a 200 body is curated; other statuses are relayed with their original body.
                if (status.getStatusCode() == SlingHttpServletResponse.SC_OK) {
                    String curatedJsonStr = curateData(responseJsonStr);
                    if(curatedJsonStr != null) {
                        servletResponse.setContentType("application/json;  charset=UTF-8");
                        servletResponse.setStatus(SlingHttpServletResponse.SC_OK);
                        servletResponse.getWriter().write(curatedJsonStr);
                    } else {
                        // A null from curateData means parsing failed; throwing routes it to the
                        // generic 500 handler below.
                        throw new Exception("something went wrong while curating response entity");
                    }
                } else {
                    servletResponse.setContentType("application/json;  charset=UTF-8");
                    servletResponse.setStatus(status.getStatusCode());
                    servletResponse.getWriter().write(responseJsonStr);
                }
            }
        } catch (IOException e) {
            log.error("IOException= {}", e);
            servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            // Also catches the missing-selector and failed-curation cases, which are raised as
            // plain Exception.
            log.error("Exception= {}", e);
            servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    // curate data before returning back
    public String curateData(String responseJsonStr) {
        try {
            String sizeLimit = service.getAssetSizeLimit();
            JSONObject dataJsonObj = new JSONObject();
            JSONArray newJsonArr = new JSONArray();
            // The upstream body must be a JSON array; an object or malformed text throws
            // JSONException and the method returns null.
            JSONArray jsonArr = new JSONArray(responseJsonStr);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject eachAssetObj = jsonArr.getJSONObject(i);
                JSONObject curatedAsset = new JSONObject();
                // JSONObject.get throws when a key is absent, so one child missing id, name or
                // type makes the whole result null; a key holding JSON null is kept as null.
                curatedAsset.put("id", eachAssetObj.get("id"));
                curatedAsset.put("name", eachAssetObj.get("name"));
                curatedAsset.put("type", eachAssetObj.get("type"));
                // Only files carry the extra fields; folders and other types keep just id, name
                // and type.
                if(eachAssetObj.get("type")!=null && eachAssetObj.get("type").toString().equals("file")) {
                    curatedAsset.put("original", eachAssetObj.get("original"));
                    // Frame.io's filetype is renamed to mimetype, so {"filetype":"video/mp4"}
                    // becomes {"mimetype":"video/mp4"}.
                    curatedAsset.put("mimetype", eachAssetObj.get("filetype"));
                    curatedAsset.put("filesize", eachAssetObj.get("filesize"));
                    curatedAsset.put("thumb", eachAssetObj.get("thumb"));
                }
                newJsonArr.put(curatedAsset);
            }
            // The reply shape is {"asset_size_limit":"2000000","assets":[...]}, with the limit as
            // a string, as the service returns it.
            dataJsonObj.put("asset_size_limit", sizeLimit);
            dataJsonObj.put("assets", newJsonArr);
            return dataJsonObj.toString();
        } catch (JSONException e) {
            log.error("JSONException= {}", e);
            return null;
        } catch (NullPointerException e) {
            log.error("NullPointerException= {}", e);
            return null;
        } catch (Exception e) {
            log.error("Exception= {}", e);
            return null;
        }

    }



}
