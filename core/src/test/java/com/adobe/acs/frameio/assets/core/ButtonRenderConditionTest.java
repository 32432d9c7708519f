/*
 * Checks that the render conditions on the action button and the setup message follow whether a
 * Frame.io configuration exists. With the sample content loaded, only the action button renders.
 * After /conf/sample is deleted, only the setup message renders.
 */
package com.adobe.acs.frameio.assets.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.ui.components.rendercondition.RenderCondition;

import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SlingContextExtension.class)
class ButtonRenderConditionTest {

    private final SlingContext context = new SlingContext();

    @Test
    void actionButtonsShowOnlyWhenFrameioIsConfiguredAndTheOthersOnlyWhenNot() throws Exception {
        // A null size limit registers the size limit service with no properties.
        FrameioExample.setUp(context, getClass().getResourceAsStream("/frameio-content.json"), null);
        assertTrue(check("/apps/frameio/actionbutton"));
        assertFalse(check("/apps/frameio/setupmessage"));

        // Each later check builds a new request on the same resolver, so it sees the deletion.
        context.resourceResolver().delete(context.resourceResolver().getResource("/conf/sample"));
        assertFalse(check("/apps/frameio/actionbutton"));
        assertTrue(check("/apps/frameio/setupmessage"));
    }

    private boolean check(String path) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(),
                context.bundleContext());
        FrameioExample.get(context, request, path);
        // The servlet is expected to store its RenderCondition under the interface's class name;
        // without it, the cast yields null and check() throws, failing the test.
        return ((RenderCondition) request.getAttribute(RenderCondition.class.getName())).check();
    }
}
