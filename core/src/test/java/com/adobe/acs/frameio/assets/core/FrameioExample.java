package com.adobe.acs.frameio.assets.core;

import com.adobe.acs.frameio.assets.core.models.FileChunk;
import com.adobe.acs.frameio.assets.core.service.impl.FetchAssetSizeLimitServiceImpl;
import com.adobe.acs.frameio.assets.core.servlets.ButtonRenderCondition;
import com.adobe.acs.frameio.assets.core.servlets.FetchAccounts;
import com.adobe.acs.frameio.assets.core.servlets.FetchAssets;
import com.adobe.acs.frameio.assets.core.servlets.FetchProjects;
import com.adobe.acs.frameio.assets.core.servlets.FetchTeams;
import com.adobe.acs.frameio.assets.core.utils.UploadChunkAssetThread;
import com.adobe.granite.ui.components.rendercondition.RenderCondition;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Servlet;

import org.apache.sling.featureflags.impl.FeatureManager;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The start: does the AEM host's part with Apache Sling Mocks. It loads the repository
 * content, registers the bundle's components and sends a GET for each request path to
 * the servlet Sling would pick, printing the status and the body (for a render condition,
 * its check()). Or it uploads a local file as one chunk to an upload URL.
 *
 * Usage: FrameioExample &lt;content.json&gt; &lt;request path&gt;...
 *        FrameioExample upload &lt;file&gt; &lt;upload url&gt;
 * Settings: -Dframeio.api.url=&lt;Frame.io API base URL&gt; -Dframeio.size_limit=&lt;asset size limit in kb&gt;
 */
public class FrameioExample {

    public static void main(String[] args) throws Exception {
        // args[0] is always read, so running with no arguments throws.
        if (args[0].equals("upload")) {
            Path file = Paths.get(args[1]);
            // probeContentType may give null for an unknown type; octet-stream is used then.
            FileChunk chunk = new FileChunk(args[2],
                    Objects.requireNonNullElse(Files.probeContentType(file), "application/octet-stream"),
                    Files.readAllBytes(file));
            // run() is called on the calling thread, so the status can be printed right after it.
            new UploadChunkAssetThread(chunk).run();
            System.out.println(chunk.getStatus().getStatusType() + " " + chunk.getStatus().getResponseCode() + " "
                    + chunk.getStatus().getMessage());
            return;
        }
        // setUp and tearDown are protected in SlingContextImpl; this subclass calls them, and
        // close() exposes tearDown to main.
        var context = new SlingContextImpl() {
            {
                setUp();
            }

            void close() {
                tearDown();
            }
        };
        try (InputStream content = new FileInputStream(args[0])) {
            // Without -Dframeio.size_limit the service is activated with no configuration.
            setUp(context, content, System.getProperty("frameio.size_limit"));
        }
        // Every argument after the content file is one request path.
        for (String path : Arrays.copyOfRange(args, 1, args.length)) {
            MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(),
                    context.bundleContext());
            MockSlingHttpServletResponse response = get(context, request, path);
            // A render condition servlet leaves its condition in this attribute and writes no
            // body, so check() is printed instead.
            Object condition = request.getAttribute(RenderCondition.class.getName());
            System.out.println("GET " + path + " -> " + response.getStatus() + " " + (condition == null
                    ? response.getOutputAsString() : "check()=" + ((RenderCondition) condition).check()));
        }
        context.close();
    }

    /** Loads the content (each top-level key a resource under /) and registers the components as the host does. */
    static void setUp(SlingContextImpl context, InputStream content, String sizeLimit) {
        JSONObject roots = new JSONObject(new JSONTokener(content));
        // Each top-level key becomes a resource under the root, e.g. {"conf":{...}} is loaded at
        // /conf.
        for (String root : roots.keySet()) {
            context.load().json(new ByteArrayInputStream(
                    roots.getJSONObject(root).toString().getBytes(StandardCharsets.UTF_8)), "/" + root);
        }
        // Registered ahead of the servlets so that references to it can be injected when they are
        // registered.
        context.registerInjectActivateService(new FeatureManager());
        context.registerInjectActivateService(new FetchAssetSizeLimitServiceImpl(),
                sizeLimit == null ? Map.of() : Map.of("size.limit", sizeLimit));
        for (Servlet servlet : new Servlet[] { new FetchAccounts(), new FetchTeams(), new FetchProjects(),
                new FetchAssets(), new ButtonRenderCondition() }) {
            context.registerInjectActivateService(servlet);
        }
    }

    /** Splits the path as Sling does and sends the GET to the servlet for its path, else for its resource type. */
    static MockSlingHttpServletResponse get(SlingContextImpl context, MockSlingHttpServletRequest request,
            String path) throws Exception {
        // The search for the dot starts at the last slash, so dots in parent names do not split
        // the path. For example, "/services/fetchAssets.root-1.file.json" gives the resource
        // "/services/fetchAssets", selectors "root-1.file" and extension "json".
        int dot = path.indexOf('.', path.lastIndexOf('/'));
        String resourcePath = dot < 0 ? path : path.substring(0, dot);
        MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
        pathInfo.setResourcePath(resourcePath);
        // With no dot, as in "/services/fetchAccounts", extension and selectors stay unset.
        if (dot >= 0) {
            String rest = path.substring(dot + 1);
            int last = rest.lastIndexOf('.');
            pathInfo.setExtension(rest.substring(last + 1));
            // With a single part after the dot, e.g. "fetchTeams.json", that part is the extension
            // and there are no selectors.
            pathInfo.setSelectorString(last < 0 ? null : rest.substring(0, last));
        }
        request.setResource(context.resourceResolver().resolve(resourcePath));
        BundleContext bundleContext = context.bundleContext();
        Collection<ServiceReference<Servlet>> servlets = bundleContext.getServiceReferences(Servlet.class,
                "(sling.servlet.paths=" + resourcePath + ")");
        // As in Sling, a servlet bound to the path wins over one bound to the resource type.
        if (servlets.isEmpty()) {
            servlets = bundleContext.getServiceReferences(Servlet.class,
                    "(sling.servlet.resourceTypes=" + request.getResource().getResourceType() + ")");
        }
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        // If neither lookup finds a servlet, next() throws NoSuchElementException.
        bundleContext.getService(servlets.iterator().next()).service(request, response);
        return response;
    }
}
