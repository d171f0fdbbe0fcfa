package com.zalvidor.shentu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvidor.shentu.util.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Launches the app against a folder served on the settings' port, as the files' CDN; the mirrors
 * are the folder's sub-folders named by the settings' URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Written from the server's threads while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String[] urls;
    private File served;
    private File extra;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowLog.stream = System.out;
        urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.extra_urls);
        served = Files.createTempDirectory("cdn").toFile();
        extra = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/extra");
        // Only the first URL's port is bound, so every mirror URL must share this host and port;
        // backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(urls[0]).getPort()), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The request path is taken under served, so "/cdn1/7/a.txt" maps to
            // served/cdn1/7/a.txt.
            File file = new File(served, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // Length -1 sends no body; the 404 makes fetch throw, so the next mirror is tried.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void launch() throws InterruptedException {
        requests.clear();
        // Cleared first so requests holds only this launch; joining the update thread makes the
        // launch wait until the saved files are written.
        Robolectric.buildActivity(MainActivity.class).create().get().updateThread.join();
    }

    private File onMirror(int mirror, String path) {
        File file = new File(served, URI.create(urls[mirror]).getPath() + "7" + path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Puts a file on a mirror and returns its line for the file list. */
    private String serve(int mirror, String path, byte[] content) throws IOException {
        File file = onMirror(mirror, path);
        Files.write(file.toPath(), content);
        // Status is always 0, and the md5 is of the file as written.
        return path + "," + content.length + "," + MD5Util.getFileMD5(file) + ",0";
    }

    private void list(int mirror, String... lines) throws IOException {
        // CRLF ends every line, as in the saved list, so the two can be compared whole.
        Files.write(onMirror(mirror, "/filelist.txt").toPath(), (String.join("\r\n", lines) + "\r\n").getBytes());
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so an unpacked file can be checked by its text.
                out.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String md5(String line) {
        return line.split(",")[2];
    }

    @Test
    public void launchFetchesChecksUnpacksAndSavesThenRelaunchFetchesNothing() throws Exception {
        String png = serve(0, "/ui/a.png", "png-a".getBytes());
        String zip = serve(0, "/ui/pack/p.zip", zip("sub/x.txt", "y.txt"));
        list(0, png, zip, "/empty.txt,0,d41d8cd98f00b204e9800998ecf8427e,0");
        launch();

        assertEquals("png-a", read(new File(extra, "7/ui/a.png")));
        assertEquals("sub/x.txt", read(new File(extra, "7/ui/pack/sub/x.txt")));
        assertEquals("y.txt", read(new File(extra, "7/ui/pack/y.txt")));
        // The archive is removed once it is unpacked into its folder.
        assertFalse(new File(extra, "7/ui/pack/p.zip").exists());
        // A zero-size entry is neither written nor kept in the saved list.
        assertFalse(new File(extra, "7/empty.txt").exists());
        assertEquals(png + "\r\n" + zip + "\r\n", read(new File(extra, "7/filelist.txt")));
        String json = read(new File(extra, "extra.json"));
        // extra.json maps each md5 to the paths that hold it, relative to res/extra.
        assertTrue(json, json.contains("\"" + md5(png) + "\":[\"7/ui/a.png\"]"));
        assertTrue(json, json.contains("\"" + md5(zip) + "\":[\"7/ui/pack/p.zip\"]"));

        launch();
        // Nothing differs from the saved list, so only the list is fetched.
        assertEquals(Arrays.asList("/cdn1/7/filelist.txt"), requests);
        assertEquals(json, read(new File(extra, "extra.json")));
    }

    @Test
    public void mirrorsAreTriedInTurnAndAFileNoneHasIsFetchedAgain() throws Exception {
        String a = serve(1, "/a.txt", "aaa".getBytes());
        // b.txt is listed but no mirror has it, and mirror 0 has no list, so the list request 404s
        // there first.
        list(1, a, "/b.txt,3,0123456789abcdef0123456789abcdef,0");
        launch();
        assertEquals("aaa", read(new File(extra, "7/a.txt")));
        // The loop stopped at b.txt, so the saved list holds only a.txt.
        assertEquals(a + "\r\n", read(new File(extra, "7/filelist.txt")));

        launch();
        // Both mirrors are asked for the list again, a.txt now matches, and b.txt is tried on each
        // mirror in turn.
        assertEquals(Arrays.asList("/cdn1/7/filelist.txt", "/cdn2/7/filelist.txt", "/cdn1/7/b.txt", "/cdn2/7/b.txt"),
                requests);
    }

    @Test
    public void noListSavesNothing() throws Exception {
        launch();
        // With no list from any mirror, the update returns before writing anything under
        // res/extra.
        assertFalse(extra.exists());
    }

    @Test
    public void changedArchiveIsFetchedAndItsOldCacheDropped() throws Exception {
        String v1 = serve(0, "/p.zip", zip("x.txt"));
        list(0, v1);
        launch();
        // A fetched archive is also kept under cache/<md5>/.
        File oldCache = new File(extra, "cache/" + md5(v1));
        assertTrue(new File(oldCache, "p.zip").isFile());

        String v2 = serve(0, "/p.zip", zip("x.txt", "y.txt"));
        list(0, v2);
        launch();
        assertTrue(requests.contains("/cdn1/7/p.zip"));
        assertTrue(new File(extra, "7/y.txt").isFile());
        // The new md5 replaced the old one, so its cache folder and its json key are gone.
        assertFalse(oldCache.exists());
        assertTrue(new File(extra, "cache/" + md5(v2) + "/p.zip").isFile());
        assertFalse(read(new File(extra, "extra.json")).contains(md5(v1)));
    }

    @Test
    public void knownMd5IsCopiedOrUnpackedFromCacheInsteadOfFetched() throws Exception {
        String png = serve(0, "/ui/a.png", "png-a".getBytes());
        String zip = serve(0, "/ui/p.zip", zip("sub/x.txt"));
        list(0, png, zip);
        launch();

        list(0, png, zip, png.replace("/ui/", "/copy/"), zip.replace("/ui/", "/other/"));
        launch();
        // New entries whose md5 is already known are taken from the existing files and cache, not
        // fetched.
        assertEquals(Arrays.asList("/cdn1/7/filelist.txt"), requests);
        assertEquals("png-a", read(new File(extra, "7/copy/a.png")));
        assertEquals("sub/x.txt", read(new File(extra, "7/other/sub/x.txt")));
    }
}
