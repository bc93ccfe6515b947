package com.mivedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivedor.beam.BeamTestCase;
import com.mivedor.beam.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class UploadClientTest extends BeamTestCase
{
    private TestServer server;

    @After
    public void stopServer() throws Exception
    {
        server.stop();
    }

    @Test
    public void uploadsParamsFilesHeadersAndCookiesAndReadsTheResponse() throws Exception
    {
        server = new TestServer(false);
        server.code = 201;
        server.response = "created\n".getBytes();
        server.responseHeaders = "Set-Cookie: sid=abc; Path=/\r\n";
        final File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[] { 0, 1, 2, (byte) 0xff });

        final UploadClient client = new UploadClient("http://" + server.host() + "/upload", false);
        client.addHeader("X-Beam", "1");
        client.setUserAgent("Beam");
        client.setCookie("a", "1");
        client.setCookie("b", "2");
        client.addParam("name", "Ada");
        client.addFile("file", file.getPath());
        final UploadClient.Response response = client.execute(true);

        assertEquals(201, response.getCode());
        assertEquals("created", response.getData());
        assertEquals("abc", response.getResponseCookie("sid"));
        final TestServer.Request request = server.requests.get(0);
        assertEquals("POST", request.method);
        assertEquals("1", request.headers.get("x-beam"));
        assertEquals("Beam", request.headers.get("user-agent"));
        assertEquals("a=1; b=2", request.headers.get("cookie"));
        assertTrue(request.headers.get("content-type").startsWith("multipart/form-data; boundary="));
        assertEquals("Ada", request.param("name"));
        assertTrue(request.body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(request.body.contains("\r\n\r\n\u0000\u0001\u0002"));
    }

    @Test
    public void errorsAreReturnedAsCodes() throws Exception
    {
        server = new TestServer(false);
        server.code = 404;
        server.response = "no such call".getBytes();
        final UploadClient client = new UploadClient("http://" + server.host() + "/missing", false);
        client.addParam("a", "b");
        final UploadClient.Response response = client.execute(true);
        assertEquals(404, response.getCode());
        assertEquals("no such call", response.getData());

        server.response = new byte[0];
        client.addParam("a", "b");
        assertEquals("", client.execute(true).getData()); // an error with no body

        assertEquals(-3, client.doUpload()); // its parts were sent already
        client.setMethod("GET");
        assertEquals(404, client.doUpload());
        assertEquals(-2, new UploadClient("not a url", false).doUpload());

        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            closedPort = socket.getLocalPort();
        }
        final UploadClient plain = new UploadClient("http://" + server.host() + "/missing", false);
        plain.addParam("a", "b");
        assertNull(plain.execute(false).getResponseCookie("sid")); // no headers kept

        final UploadClient refused = new UploadClient("http://127.0.0.1:" + closedPort + "/", false);
        refused.addParam("a", "b");
        assertEquals(UploadClient.ERR_IO, refused.doUpload());
    }
}
