package com.hp.jcore.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Answers a GET request for the uri it is registered under. It writes the whole response.
 */
public interface GETHandler {
    public void doGet(OutputStream out, String uri, HashMap attributes)
            throws IOException;
}
