/*
 * Stand-in for the update server at https://updates.example, which cannot be had here. It serves
 * version.json and Prirovel-Chat-Android.apk from the files of one folder, and answers 404 for a
 * file that is not there.
 */
package example.updates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import example.StubServer;

public final class UpdateServer extends Dispatcher implements AutoCloseable {
    private final File folder;
    private final MockWebServer server;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder;
        server = StubServer.start("updates.example", this);
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!path.equals("/version.json") && !path.equals("/Prirovel-Chat-Android.apk") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException error) {
            return new MockResponse().setResponseCode(500);
        }
    }

    @Override public void close() throws IOException { server.shutdown(); }
}
