package com.lornefen.app.training;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the stub server (stubs/stubserver: the stand-in for the backend, Facebook Graph and the
 * shop) as its own process, once per JVM, from the system properties the build sets: stub.classpath,
 * stub.data and stub.dir (which holds server.jks; the output goes to server.log there).
 *
 * Robolectric loads test classes in more than one class loader, so the running server is known
 * JVM-wide by its pid in the system property "stubserver.pid", not by a static field.
 */
public final class StubServerProcess {
    private static final String PID = "stubserver.pid";
    private static final Object LOCK = "stubserver.lock".intern();   // one lock for all class loaders

    private StubServerProcess() { }

    /** Starts the server unless it already runs; returns once it answers. */
    public static void ensureStarted() {
        synchronized (LOCK) {
            if (running() == null) {
                start();
            }
        }
    }

    /** Stops the server and starts it again, clean from the data file. */
    public static void reset() {
        synchronized (LOCK) {
            stop();
            start();
        }
    }

    /** Makes receipt uploads answer paid (true) or unpaid (false), via the stub's control endpoint. */
    public static void setBillingPaid(boolean paid) {
        control("billing?paid=" + (paid ? 1 : 0));
    }

    /** Makes requests to api/v1/{apiPath} answer the given status and text body, until the next reset. */
    public static void answer(String apiPath, int status, String body) {
        control("answer?path=" + apiPath + "&status=" + status + "&body=" + URLEncoder.encode(body, StandardCharsets.UTF_8));
    }

    private static void control(String query) {
        ensureStarted();
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://api.trainer.example/stub/" + query).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
            int status = c.getResponseCode();
            c.getInputStream().close();
            if (status != 200) {
                throw new IllegalStateException("stub control " + query + " answered " + status);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot reach the stub server's control " + query, e);
        }
    }

    private static ProcessHandle running() {
        String pid = System.getProperty(PID);
        return pid == null ? null : ProcessHandle.of(Long.parseLong(pid)).filter(ProcessHandle::isAlive).orElse(null);
    }

    public static void stop() {
        ProcessHandle server = running();
        if (server != null) {
            server.destroy();
            try {
                server.onExit().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                server.destroyForcibly();
            }
        }
        System.clearProperty(PID);
    }

    private static void start() {
        String dir = property("stub.dir");
        if (portTaken()) {
            throw new IllegalStateException(property("stub.ip") + ":443 is already taken, most likely by a stub server left"
                    + " from an earlier run; stop that process and run again");
        }
        Writer log;
        Process process;
        try {
            log = Files.newBufferedWriter(Paths.get(dir, "server.log"), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", property("stub.classpath"), "stubserver.StubServer",
                    property("stub.data"), dir + "/server.jks", property("stub.ip")).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server", e);
        }
        // The output is drained for good (to server.log); the latch opens on the ready line or at its end.
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ready = new AtomicBoolean();
        StringBuffer early = new StringBuffer();
        Thread drain = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)); Writer w = log) {
                for (String line; (line = out.readLine()) != null; ) {
                    w.write(line + "\n");
                    w.flush();
                    if (!ready.get()) {
                        early.append(line).append('\n');
                        ready.set(line.equals("stub server ready"));
                        if (ready.get()) {
                            done.countDown();
                        }
                    }
                }
            } catch (IOException ignored) {
                // the server stopped
            } finally {
                done.countDown();
            }
        }, "stub-server-output");
        drain.setDaemon(true);
        drain.start();
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!ready.get()) {
            process.destroyForcibly();
            throw new IllegalStateException("stub server did not get ready; its output:\n" + early);
        }
        System.setProperty(PID, String.valueOf(process.pid()));
        if (System.getProperty("stubserver.hook") == null) {
            System.setProperty("stubserver.hook", "set");
            Runtime.getRuntime().addShutdownHook(new Thread(StubServerProcess::stop, "stub-server-stop"));
        }
    }

    private static boolean portTaken() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(property("stub.ip"), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("system property " + name + " is not set (the Maven build sets it)");
        }
        return value;
    }
}
