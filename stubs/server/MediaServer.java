package com.velverix.skibidi.rusian.musica;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the remote media host and the SHOUTcast station that the app's playlists point
 * at (http://localhost:8765/...). Not part of the app.
 *
 * GET /files/NAME serves the file NAME from the folder (Content-Type by extension,
 * Content-Length). GET /radio is a SHOUTcast-v1-style station: it streams the bytes of one audio
 * file of the folder (the first by name), over and over, while the client stays connected.
 * GET /7.html answers "current,1,peak,max,unique,bitrate,song title" inside body, taken from the
 * server's own state: open /radio connections, highest count so far, the configured maximum,
 * distinct client addresses seen, the configured bitrate and the looped file's name without
 * extension.
 *
 * Run: java stubs/server/MediaServer.java [folder] [port]  (defaults: stubs/server/files, 8765; Ctrl-C stops).
 * In tests: new MediaServer().start(port, folder) ... stop(); port 0 picks a free port (getPort).
 */
public final class MediaServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int READ_TIMEOUT_MS = 10000;

    private final Set<Socket> clients = new HashSet<Socket>();
    private final Set<String> uniqueAddresses = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private volatile boolean running;
    private File folder;
    private File radioFile;
    private ServerSocket serverSocket;
    private ExecutorService executor;

    public MediaServer() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/server/files");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        final MediaServer server = new MediaServer();
        server.start(port, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " on port " + server.getPort()
                + (server.radioFile != null ? ", /radio loops " + server.radioFile.getName() : ""));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        while (server.running) {
            Thread.sleep(1000);
        }
    }

    /** Starts listening on port (0 = any free port) and serving the files of folder. */
    public synchronized void start(int port, File folder) throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        this.folder = folder;
        this.radioFile = findRadioFile(folder);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MediaServer");
                t.setDaemon(true);
                return t;
            }
        });
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection, then waits for the threads. */
    public void stop() {
        ExecutorService pool;
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            closeQuietly(serverSocket);
            synchronized (clients) {
                for (Socket client : clients) {
                    closeQuietly(client);
                }
            }
            pool = executor;
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (clients) {
                clients.add(client);
            }
            if (!running) {
                forget(client); // stop() has already closed the others
                return;
            }
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                });
            } catch (RuntimeException e) {
                forget(client); // pool shut down meanwhile
            }
        }
    }

    private void handle(Socket client) {
        try {
            client.setSoTimeout(READ_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), ASCII));
            String requestLine = reader.readLine();
            // The headers are read and ignored; only the request line's path matters.
            String line = reader.readLine();
            while (line != null && line.length() > 0) {
                line = reader.readLine();
            }
            OutputStream out = client.getOutputStream();
            String path = requestLine.split(" ")[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            if (path.equals("/7.html")) {
                sendText(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else if (path.equals("/radio")) {
                streamRadio(client, out);
            } else if (path.startsWith("/files/")) {
                sendFile(out, path.substring("/files/".length()));
            } else {
                sendText(out, "404 Not Found", "text/plain", "Not found\n");
            }
        } catch (IOException e) {
            // the client went away or timed out
        } finally {
            forget(client);
        }
    }

    /** current,status,peak,max,unique,bitrate,song title */
    private String statusLine() {
        int current;
        int peak;
        int unique;
        synchronized (clients) {
            current = currentListeners;
            peak = peakListeners;
            unique = uniqueAddresses.size();
        }
        return current + "," + (radioFile != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS
                + "," + unique + "," + BITRATE + "," + songTitle();
    }

    private String songTitle() {
        if (radioFile == null) {
            return "";
        }
        String name = radioFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void streamRadio(Socket client, OutputStream out) throws IOException {
        if (radioFile == null) {
            sendText(out, "404 Not Found", "text/plain", "No audio file to stream\n");
            return;
        }
        synchronized (clients) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(client.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(radioFile.getName())
                    + "\r\nicy-name: " + songTitle() + "\r\nicy-br: " + BITRATE
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
            byte[] buffer = new byte[8192];
            // Ends when the client disconnects (write fails) or stop() closes the socket.
            while (running) {
                InputStream in = new FileInputStream(radioFile);
                try {
                    int n;
                    while (running && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.flush();
            }
        } finally {
            synchronized (clients) {
                currentListeners--;
            }
        }
    }

    private void sendFile(OutputStream out, String name) throws IOException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            sendText(out, "404 Not Found", "text/plain", "Not found\n");
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(name) + "\r\nContent-Length: "
                + file.length() + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        out.flush();
    }

    private static void sendText(OutputStream out, String status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "; charset=utf-8"
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.write(bytes);
        out.flush();
    }

    /** The first file by name whose extension has an audio type; null if none. */
    private static File findRadioFile(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && contentType(file.getName()).startsWith("audio/")) {
                return file;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "application/octet-stream";
    }

    private void forget(Socket client) {
        synchronized (clients) {
            clients.remove(client);
        }
        closeQuietly(client);
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
