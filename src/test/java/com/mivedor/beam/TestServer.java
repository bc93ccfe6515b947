package com.mivedor.beam;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTP/1.1 server on 127.0.0.1 that keeps each request and answers with the status, headers and
 * body set, the header names as written.
 */
public class TestServer
{
    public static class Request
    {
        public String method, path, body;
        /**
         * handle lowers the names before storing them, so a lookup must use lower case.
         */
        public final Map<String, String> headers = new HashMap<String, String>(); // names in lower case

        /** The value of a multipart form field. */
        public String param(String name)
        {
            // A match needs one more line after the name line, then an empty line. The value ends
            // at the first CRLF, so only the first line of a multi-line value comes back. With no
            // match the result is null.
            final Matcher m = Pattern.compile("name=\"" + name + "\"\r\n[^\r]*\r\n\r\n(.*?)\r\n").matcher(body);
            return m.find() ? m.group(1) : null;
        }
    }

    /**
     * Synchronized because the accept thread adds requests while the test thread reads them.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /**
     * Each header must end in CRLF. They are written just before the empty line that ends the
     * response head.
     */
    public String responseHeaders = "";
    public int code = 200;
    public byte[] response = "ok".getBytes();
    private final ServerSocket server;

    private static final char[] PASSWORD = "beamtest".toCharArray();

    /** The test certificate's key store: the server's identity, or what a device trusts. */
    public static KeyStore keyStore() throws Exception
    {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same password opens both the store and the key inside it.
        keyStore.load(TestServer.class.getResourceAsStream("/server.p12"), PASSWORD);
        return keyStore;
    }

    public static SSLContext trustingContext() throws Exception
    {
        // Trusts only the test certificate, so a client built on this context accepts this
        // server's HTTPS.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    public TestServer(boolean https) throws Exception
    {
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (https)
        {
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD);
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Port 0 takes any free port (read back by host()). The backlog is 10, and only
            // loopback is bound.
            server = ssl.getServerSocketFactory().createServerSocket(0, 10, loopback);
        }
        else
        {
            server = new ServerSocket(0, 10, loopback);
        }
        // Connections are served one at a time, one request each; the socket is closed after the
        // answer, which matches Connection: close.
        final Thread thread = new Thread(() -> {
            while (!server.isClosed())
            {
                try (Socket socket = server.accept())
                {
                    handle(socket);
                }
                catch (IOException e)
                {
                    // a refused handshake or a closed server
                }
            }
        });
        // Daemon, so a server that is never stopped doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public String host()
    {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException
    {
        // Closing makes accept throw; the loop then sees isClosed and ends.
        server.close();
    }

    private static String readLine(DataInputStream in) throws IOException
    {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Stops at LF or end of stream. A CR is dropped wherever it appears. A closed stream gives
        // an empty line.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read())
            if (c != '\r')
                line.write(c);
        return line.toString("UTF-8");
    }

    private void handle(Socket socket) throws IOException
    {
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final Request request = new Request();
        final String[] requestLine = readLine(in).split(" ");
        request.method = requestLine[0];
        request.path = requestLine[1];
        // The empty line ends the headers; end of stream also reads as empty, so the loop can't
        // spin.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
            request.headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        // Only Content-Length sizes the body, and no header means an empty body.
        final byte[] body = new byte[Integer.parseInt(request.headers.getOrDefault("content-length", "0"))];
        in.readFully(body);
        // ISO-8859-1 maps each byte to one char, so binary upload bytes such as 0x00 and 0xFF keep
        // their values in the string.
        request.body = new String(body, "ISO-8859-1");
        requests.add(request);

        final OutputStream out = socket.getOutputStream();
        // Content-Length is taken from response.length, so the client reads exactly the body set.
        out.write(("HTTP/1.1 " + code + " Answer\r\nConnection: close\r\nContent-Length: " + response.length + "\r\n"
                + responseHeaders + "\r\n").getBytes("UTF-8"));
        out.write(response);
        out.flush();
    }
}
