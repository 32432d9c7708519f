/*
 * Runs the fetch servlets and the chunk upload against the local API server from
 * FrameioApiStandIn, which starts once for the whole class on a port the OS chooses. The
 * frameio.api.url system property, set before any test, points at that server's v2 base. Each test
 * loads the sample content with a 1024 size limit. It then sends GETs through FrameioExample.get
 * and asserts the status and the JSON. Uploads run UploadChunkAssetThread on the test thread and
 * then read the chunk's status.
 */
package com.adobe.acs.frameio.assets.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.adobe.acs.frameio.assets.core.models.FileChunk;
import com.adobe.acs.frameio.assets.core.models.FileChunkStatus.FileChunkStatusType;
import com.adobe.acs.frameio.assets.core.utils.UploadChunkAssetThread;

import frameio.api.FrameioApiStandIn;

import java.net.ServerSocket;
import java.time.Duration;

import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 1-4 and 7, against the Frame.io API stand-in on a free port. */
@ExtendWith(SlingContextExtension.class)
class FrameioApiJobsTest {

    /**
     * Static and shared by every test, so anything uploaded in one test stays in the server's map
     * for the others.
     */
    private static FrameioApiStandIn api;

    private final SlingContext context = new SlingContext();

    @BeforeAll
    static void startApi() throws Exception {
        // The data file is read and extended before the server starts, and the server uses that
        // JSONObject as its data.
        JSONObject data = new JSONObject(new JSONTokener(FrameioApiJobsTest.class.getResourceAsStream("/frameio-data.json")));
        // a file still uploading, without its original and thumb
        data.getJSONArray("assets").put(new JSONObject("{id:asset-3,type:file,name:upload.mov,parent_id:folder-1}"));
        // Port 0 lets the OS choose a free port; getUrl reads back the port it chose.
        api = new FrameioApiStandIn(data, 0);
        // The trailing v2/ matches the /v2/ prefix the server expects for GETs.
        System.setProperty("frameio.api.url", api.getUrl() + "v2/");
    }

    @AfterAll
    static void stopApi() {
        api.stop();
        // Cleared so that test classes run later don't reach a server that has stopped.
        System.clearProperty("frameio.api.url");
    }

    @BeforeEach
    void setUp() {
        // 1024 becomes the size.limit property, which the file listing is expected to echo as
        // asset_size_limit.
        FrameioExample.setUp(context, getClass().getResourceAsStream("/frameio-content.json"), "1024");
    }

    @Test
    void fetchAccounts() throws Exception {
        JSONArray accounts = new JSONArray(ok("/services/fetchAccounts"));
        assertEquals("Sample Studio", accounts.getJSONObject(0).getString("display_name"));
    }

    @Test
    void fetchTeamsCurated() throws Exception {
        // The selector acc-1 is the account id; the server answers with the teams whose account_id
        // is acc-1.
        JSONObject team = new JSONArray(ok("/services/fetchTeams.acc-1.json")).getJSONObject(0);
        assertEquals("Editorial", team.getString("name"));
        assertEquals("team", team.getString("type"));
        assertFalse(team.has("_type"));
    }

    @Test
    void fetchProjectsCurated() throws Exception {
        JSONObject project = new JSONArray(ok("/services/fetchProjects.team-1.json")).getJSONObject(0);
        assertEquals("root-1", project.getString("root_asset_id"));
        assertEquals("project", project.getString("_type"));
    }

    @Test
    void fetchAssetsOfOneTypeWithTheSizeLimit() throws Exception {
        // With no type selector, all children of root-1 come back, and the second one is expected
        // to have no original.
        JSONObject all = new JSONObject(ok("/services/fetchAssets.root-1.json"));
        assertEquals(2, all.getJSONArray("assets").length());
        assertFalse(all.getJSONArray("assets").getJSONObject(1).has("original"));

        // The second selector, file, becomes the query type=file, so only children of that type
        // are listed.
        JSONObject files = new JSONObject(ok("/services/fetchAssets.root-1.file.json"));
        assertEquals("1024", files.getString("asset_size_limit"));
        assertEquals(1, files.getJSONArray("assets").length());
        assertEquals("video/mp4", files.getJSONArray("assets").getJSONObject(0).getString("mimetype"));
    }

    @Test
    void fetchErrors() throws Exception {
        // Each of these paths has no id selector, and each is expected to fail with 500.
        for (String path : new String[] { "/services/fetchTeams.json", "/services/fetchProjects.json",
                "/services/fetchAssets.json" }) {
            assertEquals(500, get(path).getStatus(), path);
        }
        // The server answers an unknown id with 404 and an error body, and the servlet is expected
        // to pass on both the status and the code.
        MockSlingHttpServletResponse unknown = get("/services/fetchAssets.nope.json");
        assertEquals(404, unknown.getStatus());
        assertEquals(404, new JSONObject(unknown.getOutputAsString()).getInt("code"));
        // folder-1 holds asset-3, which was added above without an original or a thumb, and
        // listing it is expected to fail with 500.
        assertEquals(500, get("/services/fetchAssets.folder-1.json").getStatus());

        // With the configuration gone there is no token, so both fetches are expected to answer
        // 401.
        context.resourceResolver().delete(context.resourceResolver().getResource("/conf/sample"));
        assertEquals(401, get("/services/fetchTeams.acc-1.json").getStatus());
        assertEquals(401, get("/services/fetchAccounts").getStatus());
    }

    @Test
    void uploadChunk() {
        // The server stores a PUT under /upload/ by the rest of the path, so it can be read back
        // as intro.mp4.
        FileChunk chunk = upload(api.getUrl() + "upload/intro.mp4", new byte[] { 1, 2, 3 });
        assertEquals(FileChunkStatusType.SUCCESS, chunk.getStatus().getStatusType());
        assertEquals(200, chunk.getStatus().getResponseCode());
        assertArrayEquals(new byte[] { 1, 2, 3 }, api.getUpload("intro.mp4"));
    }

    @Test
    void uploadChunkFailures() throws Exception {
        // A PUT outside /upload/ gets 404 from the server, which the thread is expected to record
        // as ABORTED.
        FileChunk rejected = upload(api.getUrl() + "elsewhere/intro.mp4", new byte[] { 1 });
        assertEquals(FileChunkStatusType.ABORTED, rejected.getStatus().getStatusType());

        int closedPort;
        // The socket is closed at once, which frees a port that nothing listens on, so the
        // connection is refused and the thread is expected to record FAILED with 503.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FileChunk unreachable = upload("http://localhost:" + closedPort + "/upload/intro.mp4", new byte[] { 1 });
        assertEquals(FileChunkStatusType.FAILED, unreachable.getStatus().getStatusType());
        assertEquals(503, unreachable.getStatus().getResponseCode());
    }

    private static FileChunk upload(String url, byte[] data) {
        FileChunk chunk = new FileChunk(url, "video/mp4", data);
        // run() rather than start() keeps the upload on this thread, so the status is set by the
        // time it returns; the timeout ends an upload that hangs.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new UploadChunkAssetThread(chunk).run());
        return chunk;
    }

    private String ok(String path) throws Exception {
        MockSlingHttpServletResponse response = get(path);
        // The body is passed as the failure message, so a failed assertion shows the servlet's
        // error.
        assertEquals(200, response.getStatus(), response.getOutputAsString());
        return response.getOutputAsString();
    }

    private MockSlingHttpServletResponse get(String path) throws Exception {
        return FrameioExample.get(context,
                new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext()), path);
    }
}
