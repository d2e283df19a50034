package com.ixtator.fadu;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.ixtator.fadu.helpers.HttpHelper;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the replacement server (stubs/server/server.py) when nothing answers on its port.
 */
public class TestServer {

    public static final int PORT = 8765;

    private static Process process;

    /** Another device's client, so that the app's own calls are not counted with these. */
    private static final OkHttpClient otherDevice = new OkHttpClient();

    /** Posts a JSON body to the server as another user's device would; returns the answer's text. */
    public static String post(String path, JSONObject body) throws Exception {
        ensureRunning();
        Request request = new Request.Builder().url("http://127.0.0.1:" + PORT + path)
                .post(RequestBody.create(HttpHelper.JSON, body.toString())).build();
        try (Response response = otherDevice.newCall(request).execute()) {
            return response.body().string();
        }
    }

    public static synchronized void ensureRunning() throws Exception {
        if (isListening()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        for (int i = 0; i < 100 && !isListening(); i++) {
            Thread.sleep(100);
        }
        if (!isListening()) {
            throw new IllegalStateException("replacement server did not start, see target/server.log");
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
