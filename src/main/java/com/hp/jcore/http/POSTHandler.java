package com.hp.jcore.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Answers a POST request for the uri it is registered under. It writes the whole response.
 */
public interface POSTHandler {
    public void doPost(OutputStream out, String uri, HashMap attributes,
            byte[] content) throws IOException;
}
