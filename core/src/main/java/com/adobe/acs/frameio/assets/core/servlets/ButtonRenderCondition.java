/*
 * Decides, per UI component, whether it renders by comparing the component's isActionButton flag
 * with whether Frame.io is configured for the request, and stores the result as the request's
 * RenderCondition attribute.
 */
package com.adobe.acs.frameio.assets.core.servlets;

import com.adobe.acs.frameio.assets.core.utils.FrameIOUtils;
import com.adobe.granite.ui.components.Config;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;
import com.adobe.granite.ui.components.rendercondition.SimpleRenderCondition;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.featureflags.Features;
import org.apache.sling.servlets.annotations.SlingServletResourceTypes;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render condition showing action buttons only when Frame.io is configured,
 * and the other components only when it is not.
 *
 */
@Component(service = Servlet.class)
@SlingServletResourceTypes(resourceTypes = "dam/gui/coral/components/frameio/condition", methods = { "GET" })
public class ButtonRenderCondition extends SlingSafeMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger( ButtonRenderCondition.class );

    @Reference
    private Features features;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) {

        // Reads properties of the resource being rendered, which is the render condition node.
        final Config cfg = new Config(request.getResource());
        
        Boolean isConfigured = FrameIOUtils.isConfigured(request);
        // A missing isActionButton property counts as false.
        boolean isActionButton = cfg.get("isActionButton",false);
        // True exactly when both flags agree: an action button shows while Frame.io is configured,
        // a non-action component shows only while it is unconfigured, and the two mixed cases
        // hide.
        if ( isActionButton && isConfigured || !isActionButton && !isConfigured) {
        	// The Granite UI reads this attribute under the RenderCondition class name to decide
        	// visibility.
        	request.setAttribute(RenderCondition.class.getName(), new SimpleRenderCondition(true));
        } else {
        	request.setAttribute(RenderCondition.class.getName(), new SimpleRenderCondition(false));
        }
    }


}
