package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdConstants;
import com.baidu.mobads.remote.util.AdLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files of one folder (ImageActivity's pictures) to the ad page on
 * 127.0.0.1:AdConstants.serverPort.
 */
class ImageServer extends NanoHTTPD {
    static ImageServer running;
    private final File dir;

    private ImageServer(File dir) {
        super("127.0.0.1", AdConstants.serverPort);
        this.dir = dir;
    }

    /** Starts the server of dir unless one runs; a failed start is logged. */
    static synchronized void startOnce(String dir) {
        if (running != null) return;
        try {
            ImageServer server = new ImageServer(new File(dir));
            server.start();
            running = server;
        } catch (IOException e) {
            AdLogger.logException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(dir, new File(session.getUri()).getName());
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                    new FileInputStream(file), file.length());
        } catch (FileNotFoundException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
