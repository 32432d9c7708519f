/*
 * Lists the projects of one Frame.io team. The whole selector string is taken as the team id and
 * placed in the teams/{id}/projects path for FrameIOUtils to fetch. A 200 reply is trimmed by
 * curateData to a fixed set of project fields and returned as a bare JSON array; any other
 * upstream status is relayed with its body, and errors become status 500.
 */
package com.adobe.acs.frameio.assets.core.servlets;

import com.adobe.acs.frameio.assets.core.utils.FrameIOUtils;

import java.io.IOException;

import javax.servlet.Servlet;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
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
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to fetch the projects of a team
 *
 */
@Component(immediate = true, service = Servlet.class, property = { "sling.servlet.methods=GET",
                "sling.servlet.paths=/services/fetchProjects", "sling.auth.requirements=-/services/fetchProjects" })
@ServiceDescription("Fetch Teams based on account_id")
public class FetchProjects extends SlingAllMethodsServlet {

        private static final long serialVersionUID = 1L;

        @Reference
        private ResourceResolverFactory resourceResolverFactory;

        ResourceResolver resResolver;

        private static final Logger log = LoggerFactory.getLogger(FetchProjects.class);

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doGet(SlingHttpServletRequest servletRequest, SlingHttpServletResponse servletResponse) {

                try {
                        // getSelectorString joins all selectors with dots, so
                        // /services/fetchProjects.t1.json yields t1, while two selectors such as
                        // t1.x would yield "t1.x" as the id.
                        String teamId = servletRequest.getRequestPathInfo().getSelectorString();
                        // Sling returns null when there are no selectors; throwing sends the
                        // request to the 500 handler.
                        if (teamId == null) {
                                throw new Exception("please provide a valid team id");
                        }
                        // Sends no query parameters; the id is concatenated into the path as is.
                        HttpResponse response = FrameIOUtils.fetchFrameApiRequest("teams/" +teamId +"/projects", null, servletRequest);
                        StatusLine status = response.getStatusLine();
                        // If the upstream reply has no entity, the servlet writes nothing and sets
                        // no status itself.
                        if (response.getEntity() != null) {
                                String responseJsonStr = EntityUtils.toString(response.getEntity());
                                if (status.getStatusCode() == SlingHttpServletResponse.SC_OK) {
                                        String curatedJsonStr = curateData(responseJsonStr);
                                        // Curation failure is turned into an exception so it
                                        // shares the generic 500 path.
                                        if(curatedJsonStr == null) {
                                                throw new Exception("something went wrong while curating response entity");
                                        }
                                        servletResponse.setContentType("application/json;  charset=UTF-8");
                                        servletResponse.setStatus(SlingHttpServletResponse.SC_OK);
                                        servletResponse.getWriter().write(curatedJsonStr);
                                } else {
                                           // Non-200 replies keep the upstream status and body, so
                                           // the caller sees Frame.io's own error content.
                                           servletResponse.setContentType("application/json;  charset=UTF-8");
                                        servletResponse.setStatus(status.getStatusCode());
                                        servletResponse.getWriter().write(responseJsonStr);
                                }
                        }
                } catch (IOException e) {
                        log.error("IOException= {}", e);
                        servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (Exception e) {
                        log.error("Exception= {}", e);
                        servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
        }


        // curate data before returning back
         public String curateData(String responseJsonStr) {
                try {
                        JSONArray newJsonArr = new JSONArray();
                        // Expects a top-level JSON array of projects; anything else throws and
                        // yields null.
                        JSONArray jsonArr = new JSONArray(responseJsonStr);

                        for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject eachProjectObj = jsonArr.getJSONObject(i);
                                JSONObject curatedProject = new JSONObject();
                                // Every listed key must exist in each project, since
                                // JSONObject.get throws on a missing key and one bad entry voids
                                // the whole array; a present key whose value is JSON null is
                                // copied as null.
                                curatedProject.put("id", eachProjectObj.get("id")); 
                                curatedProject.put("name", eachProjectObj.get("name")); 
                                curatedProject.put("root_asset_id", eachProjectObj.get("root_asset_id")); 
                                curatedProject.put("description", eachProjectObj.get("description")); 
                                // Unlike FetchTeams, the _type key keeps its leading underscore in
                                // the output.
                                curatedProject.put("_type", eachProjectObj.get("_type")); 
                                curatedProject.put("file_count", eachProjectObj.get("file_count")); 
                                curatedProject.put("folder_count", eachProjectObj.get("folder_count")); 
                                curatedProject.put("owner_id", eachProjectObj.get("owner_id")); 
                                curatedProject.put("team_id", eachProjectObj.get("team_id")); 
                                // Output order follows the upstream array; two projects in give
                                // two trimmed objects in the same order.
                                newJsonArr.put(curatedProject);
                        }

                        // Returns, for example, [{"id":"p1","name":"Demo",...}] without any
                        // wrapper object.
                        return newJsonArr.toString();

                } catch (JSONException e) {
                        // Each catch logs and returns null; doGet treats null as failure.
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
