/*
 * Runs OkHttpClientManager's async form POST and multipart upload against a local HttpServer bound
 * to a free port. The drarira.server system property holds that server's base URL, and the tests
 * expect requests to arrive there with the path and query of the URL that was passed in. The
 * handler records the method, URI, content type and body, then answers with the status and reply
 * the test chose. Callbacks store their outcome in result, and await polls while idling the main
 * looper, which is where callbacks must be delivered.
 */
package org.drarira.Utils;

import android.os.Looper;

import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.drarira.Bean.Alert;
import org.drarira.Bean.M_Bean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Requests go to a throwaway server on 127.0.0.1 through the drarira.server setting. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpClientManagerTest {

    private HttpServer server;
    /**
     * volatile because the handler writes these on the server's thread, and the test thread reads
     * them after await.
     */
    private volatile String requestLine, requestType, requestBody;
    private int status;
    private String reply;
    /**
     * Each callback sets onMain before result, so once await sees result the thread check is
     * already recorded.
     */
    private Object result;
    private boolean onMain;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; the real port is read back when the property is set
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads the request body to end of stream, so the whole form or multipart body is
                // captured.
                for (int b; (b = in.read()) != -1; ) buf.write(b);
                requestBody = buf.toString("UTF-8");
                requestType = ex.getRequestHeaders().getFirst("Content-Type");
                requestLine = ex.getRequestMethod() + " " + ex.getRequestURI();
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                // The declared length matches the reply bytes, so the client gets a fixed-length
                // body with whichever status the test set.
                ex.sendResponseHeaders(status, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        System.setProperty("drarira.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps later tests from sending requests to a server that has been
        // stopped.
        System.clearProperty("drarira.server");
        server.stop(0);
    }

    /** Waits for the answer, running the main looper, where the callback must arrive. */
    private void await() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the assertion fails with no callback.
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no callback", result);
        assertTrue("callback off the main thread", onMain);
    }

    @Test
    public void formPostIsRedirectedDropsNullsAndParsesTheGenericType() throws Exception {
        status = 200;
        reply = "{\"code\":\"10000\",\"message\":\"ok\",\"resultCode\":[{\"wid\":\"7\",\"name\":\"小明\",\"pic\":[\"/a.jpg\"]}]}";
        Map<String, String> map = new HashMap<>();
        map.put("p", "1");
        // The entry with a null value must be left out: the body ends up as exactly p=1.
        map.put("place", null);
        // The host in this URL is swapped for the local server, while the path and the ?x=1 query
        // survive, as the request line check shows.
        OkHttpClientManager.postAsyn("http://203.0.113.10/index.php/Api/Warning/warningList?x=1", map,
                new OkHttpClientManager.ResultCallback<M_Bean<ArrayList<Alert>>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        fail(e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<ArrayList<Alert>> response) {
                        onMain = Looper.myLooper() == Looper.getMainLooper();
                        result = response;
                    }
                });
        await();
        assertEquals("POST /index.php/Api/Warning/warningList?x=1", requestLine);
        assertEquals("p=1", requestBody);
        // The resultCode array is parsed into ArrayList of Alert from the callback's type
        // argument, so each element is an Alert with its pic list filled.
        Alert alert = ((M_Bean<ArrayList<Alert>>) result).getResultCode().get(0);
        assertEquals("7", alert.getWid());
        assertEquals("/a.jpg", alert.getPic().get(0));
    }

    @Test
    public void serverErrorGoesToOnError() throws Exception {
        // A 500 with an HTML body must reach onError on the main thread instead of being parsed as
        // an M_Bean.
        status = 500;
        reply = "<html>Internal Server Error</html>";
        OkHttpClientManager.postAsyn("http://203.0.113.26/index.php/Api/Update/autoupdate", new HashMap<String, String>(),
                new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        onMain = Looper.myLooper() == Looper.getMainLooper();
                        result = e;
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        fail("error body taken as an answer");
                    }
                });
        await();
        assertTrue(result instanceof Exception);
    }

    @Test
    public void uploadCarriesTheFilesAndTheFields() throws Exception {
        status = 200;
        reply = "{\"code\":\"10000\",\"message\":\"ok\"}";
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // Two temporary files with different contents, so the body check can tell them apart;
        // their names must appear as the filenames of the parts.
        File[] files = {new File(dir, "one.jpg"), new File(dir, "two.jpg")};
        for (File f : files) {
            FileOutputStream out = new FileOutputStream(f);
            out.write(("bytes of " + f.getName()).getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", "tk");
        map.put("place", null);
        // Each name in the String array goes with the File at the same index, so pic0 carries
        // one.jpg and pic1 carries two.jpg.
        OkHttpClientManager.getUploadDelegate().postAsyn("http://203.0.113.10/index.php/Api/Family/childmessage",
                new String[]{"pic0", "pic1"}, files, map, new OkHttpClientManager.ResultCallback<M_Bean<String>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        fail(e.toString());
                    }

                    @Override
                    public void onResponse(M_Bean<String> response) {
                        onMain = Looper.myLooper() == Looper.getMainLooper();
                        result = response;
                    }
                }, "upload");
        await();
        assertEquals("10000", ((M_Bean<String>) result).getCode());
        assertEquals("POST /index.php/Api/Family/childmessage", requestLine);
        assertTrue(requestType, requestType.startsWith("multipart/form-data"));
        // Each form field is its own part with a Content-Length header; the null-valued place is
        // dropped here as well.
        assertTrue(requestBody.contains("name=\"token\"\r\nContent-Length: 2\r\n\r\ntk\r\n"));
        assertFalse(requestBody.contains("name=\"place\""));
        assertTrue(requestBody.contains("name=\"pic0\"; filename=\"one.jpg\""));
        assertTrue(requestBody.contains("name=\"pic1\"; filename=\"two.jpg\""));
        assertTrue(requestBody.contains("bytes of one.jpg") && requestBody.contains("bytes of two.jpg"));
    }
}
