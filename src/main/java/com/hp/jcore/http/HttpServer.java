/*
 * Runs a small HTTP server. A daemon thread accepts connections on a configured port and hands
 * each socket to a Worker running on its own daemon thread. The Worker parses the request line and
 * headers and sends GET and POST requests to handlers registered by URI path. Handlers live in two
 * per-instance maps guarded by the instance lock. The static addHandler lets callers register for
 * a port before any server exists there: it keeps them in a static per-port list that is replayed
 * into the server when its socket opens. Socket creation retries with a fixed sleep, in the
 * constructor and without limit when the accept loop's socket fails, and shutdown sets a flag and
 * closes the socket to end the accept loop.
 */
package com.hp.jcore.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance owns one listening socket and one accept thread, both started by the constructor;
 * handler maps can change while workers read them, so every access to them holds the instance
 * lock.
 */
public class HttpServer implements Runnable {
    /**
     * Volatile because the accept thread reads it while shutdown closes it and socket re-creation
     * replaces it, possibly from other threads.
     */
    private volatile ServerSocket m_server = null;

    private volatile Thread m_thread = null;

    /**
     * Set once by shutdown; checked by the accept loop and the socket retry loop so both stop
     * after the socket is closed.
     */
    private volatile boolean m_shutdown = false;

    /**
     * Number of Worker threads, raised in the Worker constructor and lowered in its finally block;
     * only shown by toString.
     */
    private final AtomicInteger m_workerCount = new AtomicInteger();

    // Properties which are requested in the Properties object passed into the
    // constructor.
    private int m_port = 2715;

    private int m_backlog = 50;

    /**
     * Read timeout in milliseconds for each accepted socket, so a client that stops sending makes
     * the worker's blocking read fail with an IOException instead of waiting forever.
     */
    private int m_soTimeout = 5000;

    /**
     * Applied to each accepted socket; true turns off Nagle buffering of small writes.
     */
    private boolean m_tcpNoDelay = false;

    /**
     * Milliseconds slept between failed attempts to open the listening socket.
     */
    private long m_socketCreationDelay = 10000;

    /**
     * Retry budget for the constructor's socket creation; with the default 6, up to seven attempts
     * are made, as traced in createNewServerSocket.
     */
    private int m_socketCreationRetries = 6;

    /**
     * Exact-match map from URI path (no leading slash, no query) to POSTHandler, read by workers
     * and changed by the add and remove methods, always under the instance lock.
     */
    private HashMap m_postHandlers = null;

    /**
     * Exact-match map from URI path to GETHandler, with the same locking as the POST map; the key
     * "*" holds the fallback handler.
     */
    private HashMap m_getHandlers = null;

    /**
     * Static counter that gives each accept thread a distinct name suffix.
     */
    private static int m_serverNum = 0;

    /**
     * Maps an Integer port to the HttpServer listening there; written under the HttpServer.class
     * lock once a socket opens, and read by the static addHandler.
     */
    private static HashMap m_serversByPort = new HashMap();

    /**
     * Created lazily by addHandler; maps an Integer port to a list of DeferredHandler entries
     * waiting for a server on that port.
     */
    private static HashMap m_deferredHandlers = null;

    /**
     * Initial size and growth step, in bytes, of the buffers in readLine and readTo.
     */
    private static int AVG_LINE_LENGTH = 100;

    /**
     * Key of the fallback GET handler used when no handler matches the request path; POST requests
     * have no such fallback.
     */
    private static String DEFAULT_URI = "*";

    /**
     * Every setting falls back to its default when absent, and a malformed number throws
     * NumberFormatException before any socket is opened. The socket must be open before the accept
     * thread starts, because run calls accept on m_server directly; a creation failure is rethrown
     * and no thread is started.
     */
    public HttpServer(Properties config) throws NumberFormatException,
            IOException {
        if (config == null) {
            throw new NullPointerException("Properties cannot be null.");
        }

        // Get the properties from the given properties.
        String port = config.getProperty("port", "2715");
        this.m_port = Integer.parseInt(port);

        String backlog = config.getProperty("backlog", "50");
        this.m_backlog = Integer.parseInt(backlog);

        String soTimeout = config.getProperty("soTimeout", "5000");
        this.m_soTimeout = Integer.parseInt(soTimeout);

        String tcpNoDelay = config.getProperty("tcpNoDelay", "false");
        // Boolean.valueOf yields true only for "true" in any letter case; any other text means
        // false.
        this.m_tcpNoDelay = Boolean.valueOf(tcpNoDelay).booleanValue();

        String socketCreationDelay = config.getProperty(
                "socketCreationDelay", "10000");
        this.m_socketCreationDelay = Long.parseLong(socketCreationDelay);

        String socketCreationRetries = config.getProperty(
                "socketCreationRetries", "6");
        this.m_socketCreationRetries = Integer.parseInt(socketCreationRetries);

        this.m_postHandlers = new HashMap();
        this.m_getHandlers = new HashMap();

        // create the server socket.
        try {
            // Opens the socket and, under the class lock, registers this instance for its port and
            // applies any handlers deferred for that port.
            this.createNewServerSocket(this.m_socketCreationDelay,
                    this.m_socketCreationRetries);
        } catch (IOException e) {
            System.err
                    .println("[HttpServer] Failed to create server socket. Aborting constructor.");
            throw e;
        }

        // Create and start the main listening thread.
        m_thread = new Thread(this);
        // m_serverNum is incremented after its value is used, so the first server's thread is
        // named HttpServer-Server#0.
        m_thread.setName("HttpServer-Server#" + (m_serverNum++));
        // Daemon so an idle accept loop does not keep the JVM alive.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * The flag is set before the close, so run reads the SocketException that close causes in
     * accept as a request to stop, not as a failure to recover from.
     */
    public void shutdown() {
        this.m_shutdown = true;
        // Closing the server socket ends the accept that the server thread waits in.
        try {
            if (this.m_server != null) {
                this.m_server.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Each accepted connection is handed off at once, so a slow client never holds up later
     * accepts.
     */
    public void run() {
        while (!m_shutdown) {
            try {
                Socket socket = m_server.accept();
                // Options are set before the Worker starts reading, so the timeout covers the
                // whole request.
                socket.setSoTimeout(this.m_soTimeout);
                socket.setTcpNoDelay(this.m_tcpNoDelay);
                new Worker(socket);
            } catch (SocketException se) {
                // After shutdown the SocketException is the expected result of close, and the loop
                // ends without re-creating the socket.
                if (m_shutdown) {
                    break;
                }
                System.err
                        .println("[HttpServer] run(): server socket failed, attempting to create a new one.");
                se.printStackTrace();
                try {
                    // Passing -1 retries without limit, sleeping m_socketCreationDelay between
                    // attempts, until a socket opens or shutdown is set.
                    createNewServerSocket(this.m_socketCreationDelay, -1);
                } catch (IOException e) {
                    System.err
                            .println("[HttpServer] run(): unable to create server socket. Aborting server thread.");
                    e.printStackTrace();
                    break;
                }
                System.err
                        .println("[HttpServer] run(): server socket successfully re-created.");
            } catch (Throwable t) {
                // ThreadDeath is rethrown so Thread.stop can still end this thread; any other
                // error is printed and the loop keeps accepting.
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath) t;
                }
                t.printStackTrace();
            }
        }

        // Closes the socket on every exit from the loop, including a failed re-creation.
        try {
            if (this.m_server != null) {
                this.m_server.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Just a quick way to view the current server state (for debugging. maybe).
     */
    public synchronized String toString() {
        return "HttpServer:" + "\n\tServerSocket=" + this.m_server
                + "\n\tThread=" + this.m_thread + "\n\tshutdown="
                + this.m_shutdown + "\n\tworkerCount=" + this.m_workerCount
                + "\n\tport=" + this.m_port + "\n\tbacklog=" + this.m_backlog
                + "\n\tsoTimeout=" + this.m_soTimeout + "\n\ttcpNoDelay="
                + this.m_tcpNoDelay + "\n\tpostHandlers=" + this.m_postHandlers
                + "\n\tgetHandlers=" + this.m_getHandlers + "\n\tserverNum="
                + this.m_serverNum + "\n\tAVG_LINE_LENGTH="
                + this.AVG_LINE_LENGTH;
    }

    /**
     * Registers a handler for an exact path, matched without its leading slash or query as readUri
     * and getShortUri produce it. If the path is already taken, it returns false and keeps the
     * existing entry, so a second registration of "upload" has no effect.
     */
    public synchronized boolean addPOSTHandler(String uri, POSTHandler handler)
            throws NullPointerException {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }

        if (handler == null) {
            throw new NullPointerException("null handler");
        }

        if (this.m_postHandlers.containsKey(uri)) {
            // cannot have 2 handlers for the same uri.
            return false;
        }

        this.m_postHandlers.put(uri, handler);

        return true;
    }

    /**
     * Same contract as addPOSTHandler for the GET map; registering under "*" installs the fallback
     * that doGet uses when nothing else matches.
     */
    public synchronized boolean addGETHandler(String uri, GETHandler handler)
            throws NullPointerException {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }

        if (handler == null) {
            throw new NullPointerException("null handler");
        }

        if (this.m_getHandlers.containsKey(uri)) {
            // cannot have 2 handlers for the same uri.
            return false;
        }

        this.m_getHandlers.put(uri, handler);

        return true;
    }

    /**
     * Removes the mapping only when the registered handler is equal to the given one by equals. It
     * returns false when the path is unknown or held by a different handler, so a caller cannot
     * remove another caller's registration by path alone.
     */
    public synchronized boolean removePOSTHandler(String uri,
            POSTHandler handler) throws NullPointerException {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }

        if (handler == null) {
            throw new NullPointerException("null handler");
        }

        if (!this.m_postHandlers.containsKey(uri)) {
            // no handler found for the given uri.
            return false;
        } else {
            POSTHandler h = (POSTHandler) this.m_postHandlers.get(uri);
            if (!h.equals(handler)) {
                return false;
            } else {
                this.m_postHandlers.remove(uri);
            }
        }

        return true;
    }

    /**
     * Same contract as removePOSTHandler, applied to the GET map.
     */
    public synchronized boolean removeGETHandler(String uri,
            GETHandler handler) throws NullPointerException {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }

        if (handler == null) {
            throw new NullPointerException("null handler");
        }

        if (!this.m_getHandlers.containsKey(uri)) {
            // no handler found for the given uri.
            return false;
        } else {
            GETHandler h = (GETHandler) this.m_getHandlers.get(uri);
            if (!h.equals(handler)) {
                return false;
            } else {
                this.m_getHandlers.remove(uri);
            }
        }

        return true;
    }

    /**
     * Holds a uri and handler passed to addHandler before any server existed on the port;
     * addHandler has already checked that the handler is a GETHandler or a POSTHandler.
     */
    private static class DeferredHandler {
        public String uri;

        public Object handler;

        public DeferredHandler(String uri, Object handler) {
            this.uri = uri;
            this.handler = handler;
        }
    }

    /**
     * Closes any current socket, then tries to open a new one up to maxRetries + 1 times, sleeping
     * delay milliseconds after each failure; a negative maxRetries retries without limit. With
     * maxRetries 6, attempts 1 to 7 run, and on attempt 7 the check 7 <= 6 fails and the exception
     * is rethrown. If shutdown is set, the loop ends quietly with m_server still null.
     */
    private void createNewServerSocket(long delay, int maxRetries)
            throws IOException {
        int port = this.m_port;
        int backlog = this.m_backlog;

        if (this.m_server != null) {
            try {
                this.m_server.close();
            } catch (IOException e) {
            }
            // Cleared so the loop below, which runs while m_server is null, makes at least one
            // attempt.
            this.m_server = null;
        }

        int retry = 0;
        /**
         * Try to create the ServerSocket 'maxRetries' times. If maxRetries is
         * negative, then retry forever.
         */
        while (!this.m_shutdown && this.m_server == null
                && (maxRetries < 0 || retry <= maxRetries)) {
            retry++;
            try {
                // Synchronizing certain portions of this code so that only one
                // server
                // socket gets created at a time.
                // Each server socket gets added to the m_serversByPort hash
                // table to be used when a the
                // module requests to a HTTP Handler for that port, but the
                // HttpServer instance does
                // not yet exist.
                synchronized (HttpServer.class) {
                    // The class lock makes opening the socket, registering this instance and
                    // draining deferred handlers one step that addHandler cannot interleave with,
                    // since it is static synchronized on the same lock. A handler is therefore
                    // either deferred and picked up here or added straight to this instance.
                    this.m_server = new ServerSocket(port, backlog);

                    // If we made it this far creating the server socket was
                    // successful.
                    // Add the server socket to the list of servers.
                    m_serversByPort.put(new Integer(this.m_port), this);

                    // Check for deferred handlers
                    Collection deferredList = null;
                    // The deferred list for this port is read but left in the map, so a later
                    // socket re-creation applies it again; the add methods then return false for
                    // paths already present.
                    if (m_deferredHandlers != null
                            && (deferredList = (Collection) m_deferredHandlers
                                    .get(new Integer(this.m_port))) != null) {
                        Iterator it = deferredList.iterator();
                        while (it.hasNext()) {
                            DeferredHandler dh = (DeferredHandler) it.next();
                            // Entries are applied in the order addHandler appended them; when two
                            // share a path, the first one wins because later adds return false.
                            if (dh.handler instanceof GETHandler) {
                                this
                                        .addGETHandler(dh.uri,
                                                (GETHandler) dh.handler);
                            } else {
                                this.addPOSTHandler(dh.uri,
                                        (POSTHandler) dh.handler);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Keeps the loop condition true so another attempt is made.
                this.m_server = null;
                System.err
                        .println("[HttpServer] createNewServerSocket(): Failed creation of server socket."
                                + "\n\tattempt = "
                                + retry
                                + "\n\tport = "
                                + port
                                + "\n\treason = " + e.getMessage());
                e.printStackTrace();
                // Same bound as the loop condition: a failure within budget falls through to the
                // sleep below, and the last one is rethrown to the caller.
                if (maxRetries < 0 || retry <= maxRetries) {
                    // don't throw the exception, sleep and let the while loop
                    // retry again.
                } else {
                    // Exhausted all the attempts to create the server socket.
                    // Time to bail.
                    // Throw the exception.
                    throw e;
                }
            }
            if (this.m_server == null) {
                try {
                    // Sleeps only after a failure; an interrupt just cuts the pause short and the
                    // loop goes on.
                    Thread.currentThread().sleep(delay);
                } catch (InterruptedException e2) {
                }
            }
        }
    }

    /**
     * Returns null when no server has opened a socket on the port; its only caller, addHandler,
     * holds the HttpServer.class lock that guards this map.
     */
    private static HttpServer getInstanceForPort(int port) {
        return (HttpServer) m_serversByPort.get(new Integer(port));
    }

    /**
     * Routes a handler by its runtime type to the server on the port, or keeps it in
     * m_deferredHandlers until createNewServerSocket opens a socket on that port. For example,
     * addHandler(8080, "status", h) with no server on 8080 stores an entry under key 8080, and a
     * server that later opens 8080 adds it. When the server already exists, the add method's
     * boolean is discarded, so a path clash goes unreported.
     */
    public synchronized static void addHandler(int port, String uri,
            Object handler) {
        if (handler == null
                || !(handler instanceof GETHandler || handler instanceof POSTHandler)) {
            throw new IllegalArgumentException(
                    "Handler must be a non-null instance og GETHandler or POSTHandler.");
        }

        HttpServer server = getInstanceForPort(port);
        if (server != null) {
            // A handler that implements both interfaces is registered only as a GETHandler.
            if (handler instanceof GETHandler) {
                server.addGETHandler(uri, (GETHandler) handler);
            } else {
                server.addPOSTHandler(uri, (POSTHandler) handler);
            }
        } else {
            // defer the adding of this handler
            Integer portInt = new Integer(port);
            if (m_deferredHandlers == null) {
                m_deferredHandlers = new HashMap();
            }

            // Appends to the port's existing list so several handlers can wait on one port.
            if (m_deferredHandlers.containsKey(portInt)) {
                Collection existingHandlers = (Collection) m_deferredHandlers
                        .get(portInt);
                existingHandlers.add(new DeferredHandler(uri, handler));
            } else {
                ArrayList handlers = new ArrayList();
                handlers.add(new DeferredHandler(uri, handler));
                m_deferredHandlers.put(portInt, handlers);
            }
        }
    }

    /**
     * Serves one request per connection on its own daemon thread. It reads the method token, then
     * the rest of the request line, the headers and, for POST, the body. It passes the buffered
     * output stream to the matching handler and closes the socket afterwards.
     */
    private class Worker implements Runnable {
        public Worker(Socket s) {
            // Assigned before the thread starts so run sees the socket.
            this.m_socket = s;

            Thread t = new Thread(this);
            t.setDaemon(true);
            // The thread name carries the client's address and port, which makes it easy to spot a
            // particular connection in a thread dump.
            t.setName("HttpServer-Worker#" + s.getInetAddress().getHostAddress()
                    + ":" + s.getPort());
            t.start();

            HttpServer.this.m_workerCount.incrementAndGet();
        }

        public void run() {
            try {
                // Buffered input is needed because readLine relies on mark and reset, which
                // BufferedInputStream supports.
                InputStream in = new BufferedInputStream(this.m_socket
                        .getInputStream());
                OutputStream out = new BufferedOutputStream(this.m_socket
                        .getOutputStream());

                // Methods other than GET and POST, such as HEAD, get no response; the connection
                // is simply closed.
                String calltype = this.getHttpCallType(in);
                if (calltype.equals("GET")) {
                    this.doGet(in, out);
                } else if (calltype.equals("POST")) {
                    this.doPost(in, out);
                }

                // Flush and close all streams.
                out.flush();
                // Closing a socket's stream also closes the socket; the finally block closes it
                // again for paths that skip this, such as a parse error or a read timeout.
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (this.m_socket != null) {
                        this.m_socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                this.m_socket = null;

                // Decremented in finally so a worker that fails still drops out of the count.
                HttpServer.this.m_workerCount.decrementAndGet();
            }
        }

        /**
         * Reads one line that ends at LF, or at CR followed by LF, and returns it without the
         * terminator; a CR not followed by LF stays in the line. End of stream before a terminator
         * throws, so it never returns null. The bytes become a String in the platform default
         * charset.
         */
        private String readLine(InputStream in) throws IOException {
            boolean done = false;
            byte[] buf = new byte[AVG_LINE_LENGTH];
            int i = 0;
            while (!done) {
                int val = in.read();
                if (val == -1) {
                    throw new IOException("Unexpected end of stream.");
                }
                if (val == 10) {
                    // End of line. All finished reading this line.
                    done = true;
                } else if (val == 13) {
                    // possibly 1/2 of an end of line.
                    if (!in.markSupported()) {
                        throw new IOException("Stream does not support mark.");
                    }
                    // mark(1) allows one byte of lookahead; reset puts a non-LF byte back so the
                    // next read returns it.
                    in.mark(1);
                    int peek = in.read();
                    if (peek == 10) {
                        // All finished reading this line.
                        done = true;
                    } else {
                        // Unexpected character, but continue reading anyway.
                        in.reset();
                    }
                }
                if (!done) {
                    // Grows one step before the last slot is used: with the 100-byte start,
                    // storing the byte at index 99 first grows the buffer to 200.
                    if (i + 1 == buf.length) {
                        byte[] newbuf = new byte[buf.length + AVG_LINE_LENGTH];
                        System.arraycopy(buf, 0, newbuf, 0, buf.length);
                        buf = newbuf;
                    }
                    buf[i] = (byte) val;
                    i++;
                }
            }

            // If the buffer is larger than it needs to be, copy into a new
            // buffer of the proper size.
            if (buf.length > i) {
                // Trims to the i bytes actually read, so the String gets no trailing zero bytes.
                byte[] newbuf2 = new byte[i];
                System.arraycopy(buf, 0, newbuf2, 0, newbuf2.length);
                buf = newbuf2;
            }

            return new String(buf);
        }

        /**
         * Uses the same buffer handling as readLine but stops at the first delim byte, which is
         * consumed and left out of the result; end of stream first throws.
         */
        private byte[] readTo(InputStream in, byte delim) throws IOException {
            boolean found = false;
            byte[] buf = new byte[AVG_LINE_LENGTH];
            int i = 0;
            while (!found) {
                int val = in.read();
                if (val == -1) {
                    throw new IOException("Unexpected End of File.");
                } else if (delim == (char) val) {
                    found = true;
                }
                if (!found) {
                    if (i + 1 == buf.length) {
                        byte[] newbuf = new byte[buf.length + AVG_LINE_LENGTH];
                        System.arraycopy(buf, 0, newbuf, 0, buf.length);
                        buf = newbuf;
                    }
                    buf[i] = (byte) val;
                    i++;
                }
            }

            // If the buffer is larger than it needs to be, copy into a new
            // buffer of the proper size.
            if (buf.length > i) {
                byte[] newbuf2 = new byte[i];
                System.arraycopy(buf, 0, newbuf2, 0, newbuf2.length);
                buf = newbuf2;
            }

            return buf;
        }

        /**
         * For "GET /status?x=1 HTTP/1.1" this returns "GET" and leaves the stream at "/status?x=1
         * HTTP/1.1" for readUri.
         */
        private String getHttpCallType(InputStream in) throws IOException {
            byte[] result = this.readTo(in, (byte) ' ');
            return new String(result);
        }

        /**
         * The rest of the request line and the headers up to the blank line are consumed before
         * the handler runs. Lookup is exact on the path without its query and falls back to the
         * "*" handler, which still receives the full uri. If neither exists, a message is printed
         * and no response bytes are written.
         */
        private void doGet(InputStream in, OutputStream out) throws IOException {
            String uri = this.readUri(in);
            HashMap attributes = this.readAttributes(in);
            String shortUri = this.getShortUri(uri);

            GETHandler handler = null;
            if (shortUri != null) {
                synchronized (HttpServer.this) {
                    handler = (GETHandler) HttpServer.this.m_getHandlers
                            .get(shortUri);
                    if (handler == null) {
                        handler = (GETHandler) HttpServer.this.m_getHandlers
                                .get(DEFAULT_URI);
                    }
                }
            }
            if (handler != null) {
                handler.doGet(out, uri, attributes);
            } else {
                System.out.println("ERROR: no GETHandler for \"" + shortUri
                        + "\"");
            }
        }

        /**
         * The body is read before the handler lookup, so a request without a valid Content-Length
         * fails with IOException even when no handler matches. There is no "*" fallback, and an
         * empty path, as for a request to "/", is never looked up; an unmatched POST gets no
         * response.
         */
        private void doPost(InputStream in, OutputStream out)
                throws IOException {
            String uri = this.readUri(in);
            HashMap attributes = this.readAttributes(in);
            byte[] content = this.readContent(in, attributes);

            String shortUri = this.getShortUri(uri);
            POSTHandler handler = null;
            if (shortUri != null && shortUri.length() > 0) {
                synchronized (HttpServer.this) {
                    handler = (POSTHandler) HttpServer.this.m_postHandlers
                            .get(shortUri);
                }
            }

            if (handler != null) {
                handler.doPost(out, uri, attributes, content);
            }
        }

        /**
         * Takes the rest of the request line after the method, cuts it at the first space and
         * drops one leading slash, so "/status?x=1 HTTP/1.1" gives "status?x=1".
         */
        private String readUri(InputStream in) throws IOException {
            String line = this.readLine(in);
            // A request line without a protocol version ends with the URI.
            int end = line.indexOf(' ');
            String uri = (end < 0 ? line : line.substring(0, end));
            if (uri.startsWith("/")) {
                uri = uri.substring(1);
            }
            return uri;
        }

        /**
         * Drops the query string: "status?x=1" becomes "status", and a uri with no '?' comes back
         * unchanged.
         */
        private String getShortUri(String uri) {
            String shortUri = uri;
            int idx = uri.indexOf('?');
            if (idx >= 0) {
                shortUri = uri.substring(0, idx);
            }

            return shortUri;
        }

        /**
         * Reads header lines up to the blank line that ends them and splits each at its first
         * colon. The key keeps its exact case and spacing while the value is trimmed, so
         * "Content-Length: 42" gives key "Content-Length" and value "42". A line with no colon, an
         * empty name or nothing after the colon throws IOException and ends the request; a
         * repeated name keeps its last value.
         */
        private HashMap readAttributes(InputStream in) throws IOException {
            HashMap attributes = new HashMap();
            String line = null;
            boolean done = false;
            while (!done) {
                line = this.readLine(in);
                if (line == null) {
                    throw new IOException("Unexpected end of stream.");
                } else if (line.length() == 0) {
                    done = true;
                } else {
                    try {
                        int delim = line.indexOf(':');
                        if (delim < 0) {
                            throw new IOException("Invalid attribute: " + line);
                        } else {
                            String key = line.substring(0, delim);
                            if (key == null || key.equals("")) {
                                throw new IOException("Invalid attribute: "
                                        + line);
                            }
                            String value = line.substring(delim + 1, line
                                    .length());
                            if (value == null || value.equals("")) {
                                throw new IOException("Invalid attribute: "
                                        + line);
                            }
                            // Trim all leading and trailing white space from
                            // the value.
                            value = value.trim();
                            attributes.put(key, value);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            return attributes;
        }

        /**
         * Finds Content-Length by a case-insensitive scan of the header names, then reads exactly
         * that many bytes in chunks of at most 4096. With full reads, a length of 10000 asks for
         * 4096, 4096 and then 1808 bytes; a short read just loops again. A length of 0 gives an
         * empty array, and a missing, non-numeric or negative length throws IOException.
         */
        private byte[] readContent(InputStream is, HashMap attributes)
                throws IOException {
            byte[] bytes = null;
            // Header names are not case sensitive.
            String num = null;
            Iterator it = attributes.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.equalsIgnoreCase("Content-Length")) {
                    num = (String) attributes.get(key);
                }
            }
            if (num != null) {
                int size = 0;
                try {
                    size = Integer.parseInt(num);
                } catch (NumberFormatException e) {
                    throw new IOException(
                            "Invalid value for Content-Length. Value=" + num);
                }
                if (size < 0) {
                    throw new IOException(
                            "Invalid value for Content-Length. Value=" + num);
                }
                byte[] chunk = new byte[4096];
                ByteArrayOutputStream received = new ByteArrayOutputStream(
                        Math.min(size, chunk.length));
                int remaining = size;
                while (remaining > 0) {
                    int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
                    if (n < 0) {
                        // End of stream before the declared length is reached ends the request
                        // with EOFException.
                        throw new EOFException();
                    }
                    received.write(chunk, 0, n);
                    remaining -= n;
                }
                bytes = received.toByteArray();
            } else {
                throw new IOException("Attribute not found: Content-Length.");
            }

            return bytes;
        }

        /**
         * Connection owned by this worker; run closes it and sets it to null when the request is
         * done.
         */
        private Socket m_socket = null;
    }
}
