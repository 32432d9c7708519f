/*
 * Lists the teams of one Frame.io account. The selector string is the account id, put into the
 * accounts/{id}/teams path that FrameIOUtils requests with the incoming servlet request. On a 200
 * reply curateData keeps selected team fields and the servlet returns them as a JSON array; other
 * statuses are relayed unchanged with their body, and failures end as status 500.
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
 * Servlet to FetchTeams based on account_id
 *
 */
@Component(immediate = true, service = Servlet.class, property = { "sling.servlet.methods=GET",
                "sling.servlet.paths=/services/fetchTeams", "sling.auth.requirements=-/services/fetchTeams" })
@ServiceDescription("Fetch Teams based on account_id")
public class FetchTeams extends SlingAllMethodsServlet {

        private static final long serialVersionUID = 1L;

        @Reference
        private ResourceResolverFactory resourceResolverFactory;

        ResourceResolver resResolver;

        private static final Logger log = LoggerFactory.getLogger(FetchTeams.class);

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doGet(SlingHttpServletRequest servletRequest, SlingHttpServletResponse servletResponse) {

                try {
                        // For /services/fetchTeams.acc1.json the selector string, and so the
                        // account id, is acc1; a request with no selectors gives null.
                        String accountId = servletRequest.getRequestPathInfo().getSelectorString();
                        if (accountId == null) {
                                // Caught by the generic handler below, so a missing id becomes a
                                // 500 rather than a 400.
                                throw new Exception("please provide a valid account id");
                        }
                        // No query parameters are added; the upstream path becomes, for example,
                        // accounts/acc1/teams.
                        HttpResponse response = FrameIOUtils.fetchFrameApiRequest("accounts/" +accountId +"/teams", null, servletRequest);
                        StatusLine status = response.getStatusLine();
                        if (response.getEntity() != null) {
                                String responseJsonStr = EntityUtils.toString(response.getEntity());
                                // Only a 200 body is reshaped; error bodies are forwarded as
                                // Frame.io sent them.
                                if (status.getStatusCode() == SlingHttpServletResponse.SC_OK) {
                                        String curatedJsonStr = curateData(responseJsonStr);
                                        // curateData reports parse failures only by returning
                                        // null, so this check is the sole signal.
                                        if(curatedJsonStr == null) {
                                                throw new Exception("something went wrong while curating response entity");
                                        }
                                        servletResponse.setContentType("application/json;  charset=UTF-8");
                                        servletResponse.setStatus(SlingHttpServletResponse.SC_OK);
                                        servletResponse.getWriter().write(curatedJsonStr);
                                } else {
                                           servletResponse.setContentType("application/json;  charset=UTF-8");
                                        // Copies the upstream code, so an upstream 403 stays 403.
                                        servletResponse.setStatus(status.getStatusCode());
                                        servletResponse.getWriter().write(responseJsonStr);
                                }
                        }
                } catch (IOException e) {
                        // Reading the upstream entity or writing the reply raised an IOException.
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
                        // Throws JSONException unless the body is a JSON array, which makes this
                        // method return null.
                        JSONArray jsonArr = new JSONArray(responseJsonStr);

                        for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject eachTeamObj = jsonArr.getJSONObject(i);
                                JSONObject curatedTeam = new JSONObject();
                                // A team missing any of the nine keys read below makes get throw,
                                // dropping the whole result; keys present with JSON null stay null
                                // in the output.
                                curatedTeam.put("id", eachTeamObj.get("id"));
                                curatedTeam.put("name", eachTeamObj.get("name"));
                                curatedTeam.put("project_count", eachTeamObj.get("project_count"));
                                curatedTeam.put("creator_id", eachTeamObj.get("creator_id"));
                                curatedTeam.put("folder_count", eachTeamObj.get("folder_count"));
                                curatedTeam.put("account_id", eachTeamObj.get("account_id"));
                                curatedTeam.put("team_image", eachTeamObj.get("team_image"));
                                curatedTeam.put("file_count", eachTeamObj.get("file_count"));
                                // Renames _type to type, so {"_type":"x"} becomes {"type":"x"}.
                                curatedTeam.put("type", eachTeamObj.get("_type"));
                                newJsonArr.put(curatedTeam);
                        }

                        // The result is a bare array in the upstream order, one trimmed object per
                        // team.
                        return newJsonArr.toString();

                } catch (JSONException e) {
                        // Unlike the other curateData methods, there is no separate
                        // NullPointerException catch; the final Exception catch also covers it.
                        log.error("JSONException= {}", e);
                        return null;
                } catch (Exception e) {
                        log.error("Exception= {}", e);
                        return null;
                }
        }

}
