/*
 * Proxies a GET for the user's Frame.io accounts: it asks FrameIOUtils to call the accounts
 * endpoint with the incoming request and writes the upstream JSON body and status code back
 * unchanged. The leading minus on the path in sling.auth.requirements lifts Sling's authentication
 * requirement for it. Any exception ends in status 500.
 */
package com.adobe.acs.frameio.assets.core.servlets;

import com.adobe.acs.frameio.assets.core.utils.FrameIOUtils;

import java.io.IOException;

import javax.servlet.Servlet;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to fetch the accounts of the current user
 *
 */
@Component(immediate = true, service = Servlet.class, property = { "sling.servlet.methods=GET",
                "sling.servlet.paths=/services/fetchAccounts",
                "sling.auth.requirements=-/services/fetchAccounts" })
@ServiceDescription("Fetch Accounts for this user in FrameIO")
public class FetchAccounts extends SlingAllMethodsServlet {

        private static final long serialVersionUID = 1L;

        @Reference
        private ResourceResolverFactory resourceResolverFactory;

        ResourceResolver resResolver;

        private static final Logger log = LoggerFactory.getLogger(FetchAccounts.class);

        /**
         * {@inheritDoc}
         */
        @Override
        protected void doGet(SlingHttpServletRequest servletRequest, SlingHttpServletResponse servletResponse) {

                try {
                        // No query parameters are sent, so the upstream request carries only what
                        // FrameIOUtils builds from the servlet request.
                        HttpResponse response = FrameIOUtils.fetchFrameApiRequest("accounts", null, servletRequest);
                        // With no body, nothing is written and no status is set here, so the
                        // client gets the container's default response.
                        if (response.getEntity() != null) {
                                String responseJsonStr = EntityUtils.toString(response.getEntity());
                                servletResponse.setContentType("application/json;  charset=UTF-8");
                                // Mirrors the upstream status, so a 401 from Frame.io reaches the
                                // caller as 401 with Frame.io's own error body.
                                servletResponse.setStatus(response.getStatusLine().getStatusCode());
                                servletResponse.getWriter().write(responseJsonStr);
                        }
                } catch (IOException e) {
                        log.error("IOException= {}", e);
                        // An IOException here comes from reading the upstream entity or from the
                        // writer.
                        servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (Exception e) {
                        log.error("Exception= {}", e);
                        servletResponse.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
        }
}
