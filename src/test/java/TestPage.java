/*
 * All tests in one JVM share one server. server() creates it once under the class lock, and
 * replies and requests are static, so a reply set by one test stays until overwritten and a test
 * finds its own request as the last one recorded. A test puts params before join, because the
 * applet reads them through getParameter, and then calls init itself. waitFor polls for what the
 * applet's own threads do, and get and call reach its fields and methods by reflection.
 */
import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The tests' browser: the page an applet is joined to (AppletStub and AppletContext, recording
 * the documents and status lines the applet hands it) and a local HTTP server that answers each
 * path with a set reply and records every request as "path?query".
 */
public class TestPage implements AppletStub, AppletContext {
    /**
     * Serves as both the document base and the code base, so any address the applet builds from
     * either one starts from the page's own address.
     */
    final URL base;
    /**
     * Read by getParameter; a name never put here gives null.
     */
    final Map<String, String> params = new ConcurrentHashMap<>();
    /**
     * Addresses from either showDocument and every showStatus text, in call order; copy-on-write
     * lists let the applet's threads add while a test reads.
     */
    final List<String> documents = new CopyOnWriteArrayList<>();
    final List<String> statuses = new CopyOnWriteArrayList<>();

    static HttpServer server;
    /**
     * Keyed by path alone, without the query; a path with no entry gets a 200 reply with an empty
     * body.
     */
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();

    TestPage(String base) throws Exception {
        this.base = new URL(base);
    }

    /** http://127.0.0.1:port of the tests' server, started on first use. */
    static synchronized String server() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, on the loopback address only.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // A request without a query is recorded with the text "null" after the "?", since
                // getQuery returns null and string concatenation prints it.
                requests.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
                byte[] b = replies.getOrDefault(ex.getRequestURI().getPath(), "").getBytes("UTF-8");
                // The exact body length is declared, so a reader reaches end of stream right after
                // the reply.
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b);
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());     // a reply held open blocks no other
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Joins the applet to this page and shows it in a window of the given size, as a browser does before init. */
    <T extends Applet> T join(T applet, int width, int height) {
        // The stub is set first so that getParameter and the base addresses answer as soon as init
        // runs.
        applet.setStub(this);
        Frame f = new Frame();
        f.add(applet);
        f.setSize(width, height);
        // Showing the frame makes the applet displayable; its own size is set last, after the
        // frame's layout has placed it.
        f.setVisible(true);
        applet.setSize(width, height);
        return applet;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each 20 ms sleep, so a condition that is already true
        // returns at once. After ten seconds it throws an AssertionError, which JUnit reports as a
        // failure.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> which) {
        // Searches depth-first in component order, testing a component before its own children; c
        // itself is never tested, and null comes back if nothing matches.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && which.test((T) k)) {
                return (T) k;
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, which);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static Object get(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; any
            // failure, such as a wrong name, is rethrown unchecked.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Uses the first declared method with this name and argument count, without checking
        // parameter types. Primitives travel boxed and are unboxed by invoke, and an exception
        // thrown inside comes back wrapped in InvocationTargetException.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The remaining stub and context methods answer as an always-active page with no images,
     * audio, other applets or streams, and they ignore resize requests.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    public void showDocument(URL url) { documents.add(url.toString()); }
    public void showDocument(URL url, String target) { documents.add(url.toString()); }
    public void showStatus(String status) { statuses.add(status); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
