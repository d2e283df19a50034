package com.ixtator.fadu;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the replacement server (stubs/server/server.py) when nothing answers on its port.
 */
public class TestServer {

    public static final int PORT = 8765;

    private static Process process;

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
