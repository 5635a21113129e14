/*
 * Tests the pulse monitor applet by writing its input to a temp file, passing the file's URI as
 * the data parameter and calling run on the test thread, so reading is done before the checks.
 * Entities are read back from the static VisualPulseMonitor.vlist, which outlives each monitor.
 * Sample arrays come from VisualPulseData by reflection, and the canvas is painted into an image
 * to check bar colours and rectangles. The last two tests use VisualPulseIP, VisualPulseData and
 * VisualPulseIPList directly, without an applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class VisualPulseMonitorTest {
    /**
     * A load entry has fourteen fields: address; name; alias or "-"; "H" for suspended; five
     * scales; "P" for ping; port; web address; "S" for SNMP; "R" for router. Each is "-" when
     * absent. The asserts read the first scale as ping, the fourth as SNMP and the fifth as
     * router.
     */
    static final String ALPHA = "127.0.0.1,alpha,a,-,100,200,300,400,500,P,-,-,-,-";
    static final String BETA = "127.0.0.1,beta,-,H,10,20,30,40,50,-,8080,http://127.0.0.1/,S,R";

    TestPage page;
    VisualPulseMonitor monitor;

    /** Joins a monitor to a page and runs its reader over the given stream. */
    void run(String... lines) throws Exception {
        start(lines);
        monitor.run();
    }

    void start(String... lines) throws Exception {
        // The file is removed when the JVM exits, not at the end of the test.
        File f = File.createTempFile("monitor", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines));
        // The status links that the click test expects are built on this address.
        page = new TestPage("http://127.0.0.1:8765/monitor.html");
        page.params.put("num", "2");
        page.params.put("data", f.toURI().toString());
        monitor = page.join(new VisualPulseMonitor(), 720, 300);
        monitor.init();
        monitor.validate();                  // lays out the canvas, as a browser does after init
    }

    static VisualPulseIP entity(int i) {
        // vlist is static, so it holds whatever the latest load listed, whichever monitor read it.
        return (VisualPulseIP) VisualPulseMonitor.vlist.elementAt(i);
    }

    static long[] times(VisualPulseData d) {
        // The array can be longer than the data, so only the first size() times are copied.
        return Arrays.copyOf((long[]) TestPage.get(d, "m_time"), d.size());
    }

    BufferedImage paint() {
        BufferedImage img = new BufferedImage(720, 300, BufferedImage.TYPE_INT_RGB);
        ((VisualPulseCanvas) TestPage.get(monitor, "m_canvas")).paint(img.getGraphics());
        return img;
    }

    @Test
    public void loadLineListsEntitiesAndASecondLoadReplacesThem() throws Exception {
        // A data line names its entity as ip/name(alias) and carries time, type and value; here
        // that is one sample at 1000.
        run("load," + ALPHA + "," + BETA, "127.0.0.1/alpha(a),1000,0,5");
        assertEquals(2, VisualPulseMonitor.vlist.size());
        VisualPulseIP a = entity(0), b = entity(1);
        assertEquals("alpha", a.getName());
        assertEquals("a", a.getAlias());
        assertTrue(a.getPing());
        assertFalse(a.getHostSuspended());
        // alpha has only ping, so it runs one test.
        assertEquals(1, a.getNumTests());
        assertEquals(100, a.nPingScale);
        assertEquals(500, a.nRouterScale);
        assertEquals("beta", b.getName());
        assertTrue(b.getHostSuspended());
        assertFalse(b.getPing());
        assertEquals("8080", b.getPort());
        assertEquals("http://127.0.0.1/", b.getWeb());
        assertTrue(b.getSnmp() && b.getRouter());
        assertEquals("127.0.0.1", b.getPaintName());        // no alias: labelled by its address
        assertEquals(10, b.nPingScale);
        assertEquals(40, b.nSnmpScale);
        assertEquals(1, a.getData().size());

        // A second load listing only alpha keeps the same object but drops its data, and beta is
        // no longer used.
        run("load," + ALPHA);
        assertEquals(1, VisualPulseMonitor.vlist.size());
        assertSame(a, entity(0));
        assertEquals(0, a.getData().size());
        assertFalse(b.getUsed());
        // beta, dropped by the previous load, comes back as the same object and takes its flags
        // from the new entry: SNMP off, router on.
        run("load," + BETA.replace(",S,R", ",-,R"));
        assertSame(b, entity(0));
        assertFalse(b.getSnmp());
        assertTrue(b.getRouter());
    }

    @Test
    public void dataLinesDrawBarsAndHighlightRecentFailures() throws Exception {
        String key = "127.0.0.1/alpha(a),";
        // Triples on one line may arrive out of time order and are stored sorted. The line whose
        // time is "bad" adds nothing, leaving three samples, and beta's line matches it without an
        // alias.
        run("load," + ALPHA + "," + BETA,
            key + "3000,0,50,1000,0,-1,2000,0,100",
            key + "bad,0,1",
            "127.0.0.1/beta,4000,1,10");
        VisualPulseIP a = entity(0);
        assertEquals(3, a.getData().size());
        assertEquals("[1000, 2000, 3000]", Arrays.toString(times(a.getData())));
        assertEquals("[4000]", Arrays.toString(times(entity(1).getData())));

        BufferedImage img = paint();
        Graphics g = img.getGraphics();
        g.setFont(new Font("Helvetica", Font.PLAIN, 12));
        // row is the text height for Helvetica 12, which the positions below assume the canvas
        // also uses.
        int row = g.getFontMetrics().getHeight();
        Rectangle r = a.rect();
        int right = r.x + Math.max(100, row * 6) - 2;        // the newest bar's left edge
        int bottom = r.y + row - 1;
        // Bars step 2 pixels left per older sample: 3000 at right, 2000 at right - 2 and 1000 at
        // right - 4.
        assertEquals(Color.black.getRGB(), img.getRGB(right, bottom));         // 50 ms of 100: half height
        assertEquals(Color.white.getRGB(), img.getRGB(right, r.y + 1));
        assertEquals(Color.black.getRGB(), img.getRGB(right - 2, r.y + 1));    // 100 ms: full height
        assertEquals(Color.red.getRGB(), img.getRGB(right - 4, r.y + 1));      // failed: full height, red
        // One failure among the recent samples marks the rectangle's corner yellow.
        assertEquals(Color.yellow.getRGB(), img.getRGB(r.x + r.width - 1, r.y + r.height - 1));
        Rectangle b = entity(1).rect();                        // suspended; its first row is the port test
        // beta's one sample is checked at the same offset from its rectangle's left edge as
        // alpha's newest bar: blue at the bottom of the row and yellow at its top.
        assertEquals(Color.blue.getRGB(), img.getRGB(b.x + right - r.x, b.y + row - 1));
        assertEquals(Color.yellow.getRGB(), img.getRGB(b.x + right - r.x, b.y + 1));

        // Four more failures turn the corner red. Five successes after them bring the colour back
        // to yellow, and five more clear it to null.
        for (int i = 0; i < 4; i++) {
            a.add(-1, 5000 + i, VisualPulseData.TYPEPING, null);
        }
        assertEquals(Color.red.getRGB(), paint().getRGB(r.x + r.width - 1, r.y + r.height - 1));
        for (int i = 0; i < 5; i++) {
            a.add(5, 6000 + i, VisualPulseData.TYPEPING, null);
        }
        assertEquals(Color.yellow, a.getData().getColor());
        for (int i = 0; i < 5; i++) {
            a.add(5, 7000 + i, VisualPulseData.TYPEPING, null);
        }
        assertNull(a.getData().getColor());
    }

    @Test
    public void dataReadRightAfterALoadIsDrawnByTheFullPaint() throws Exception {
        start("load,127.0.0.1,gamma,-,-,100,200,300,400,500,P,-,-,-,-", "127.0.0.1/gamma,1000,0,50");
        VisualPulseCanvas canvas = (VisualPulseCanvas) TestPage.get(monitor, "m_canvas");
        VisualPulseIP g;
        synchronized (canvas.m_lock) {                 // no paint between the two lines
            // run reads both lines while the lock is held, so the entity exists before any paint
            // has set its rectangle.
            monitor.run();
            g = entity(0);
            assertTrue(g.rect().isEmpty());            // nothing drawn at the top left
        }
        BufferedImage img = paint();
        Rectangle r = g.rect();                          // its place in the list: the top row
        assertEquals(9, r.y);
        assertEquals(Color.black.getRGB(), img.getRGB(r.x + Math.max(100, r.height * 6) - 2, r.y + r.height - 1));
    }

    @Test
    public void clickOnAnEntityOpensItsStatusPage() throws Exception {
        // beta is listed first, so alpha is entity 1.
        run("load," + BETA + "," + ALPHA);
        paint();
        VisualPulseCanvas canvas = (VisualPulseCanvas) TestPage.get(monitor, "m_canvas");
        Rectangle r = entity(1).rect();
        // mouseUp on an entity sets the hand cursor and opens its status page. On empty space it
        // sets the default cursor and opens nothing, so documents holds only alpha's address.
        canvas.mouseUp(null, r.x + 1, r.y + 1);
        assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
        canvas.mouseUp(null, 700, 290);
        assertEquals(Cursor.DEFAULT_CURSOR, canvas.getCursor().getType());
        assertEquals(Arrays.asList("http://127.0.0.1:8765/statusitem?ip=127.0.0.1&name=alpha&alias=a"), page.documents);

        // run makes a new page, so documents starts empty; the &, # and % in the name and alias
        // must be percent-encoded in the status address.
        run("load,127.0.0.1,r&d,#1%,-,100,200,300,400,500,P,-,-,-,-");
        paint();
        r = entity(0).rect();
        ((VisualPulseCanvas) TestPage.get(monitor, "m_canvas")).mouseUp(null, r.x + 1, r.y + 1);
        assertEquals(Arrays.asList("http://127.0.0.1:8765/statusitem?ip=127.0.0.1&name=r%26d&alias=%231%25"), page.documents);
    }

    @Test
    public void dataKeepsTimeOrderAndTrimsPastAThousandSamples() {
        // The data comes from a bare entity, without an applet.
        VisualPulseData d = new VisualPulseIP("127.0.0.1/x").getData();
        for (int t = 0; t < 1020; t++) {
            // Times run from 10 to 1029, with each value equal to its index.
            d.add(t, 10 + t, VisualPulseData.TYPEPING, null);
        }
        assertEquals(1020, d.size());
        d.add(0, 5, VisualPulseData.TYPEPORT, null);          // the arrays are full: the oldest 30 go
        // 1020 - 30 + 1 = 991: times 10 to 39 go, and 5 is placed first, ahead of 40.
        assertEquals(991, d.size());
        assertEquals(5, times(d)[0]);
        assertEquals(40, times(d)[1]);
        d.add(7, 40, VisualPulseData.TYPEWEB, null);
        // m_ms holds the values, in the same order as the times.
        long[] ms = (long[]) TestPage.get(d, "m_ms");
        assertEquals("[5, 40, 40, 41]", Arrays.toString(Arrays.copyOf(times(d), 4)));
        assertEquals(7, ms[2]);                                // after the earlier sample of equal time
    }

    @Test
    public void entityKeysTestsListResetAndHitTest() {
        VisualPulseIP ip = new VisualPulseIP("127.0.0.1/host(al)");
        // The key splits at "/" and at the parenthesised alias.
        assertEquals("127.0.0.1", ip.getIP());
        assertEquals("host", ip.getName());
        assertEquals("al", ip.getAlias());
        VisualPulseIP noAlias = new VisualPulseIP("127.0.0.1/host");
        assertEquals("host", noAlias.getName());
        // Without an alias, the key gives "-".
        assertEquals("-", noAlias.getAlias());
        assertEquals(0, ip.getNumTests());
        ip.setWantingPing(true);
        ip.setPortName("80");
        ip.setWebURL("http://127.0.0.1/");
        ip.setSnmp(true);
        ip.setRouter(true);
        // Ping, port, web, SNMP and router count one test each, five in all.
        assertEquals(5, ip.getNumTests());

        VisualPulseIPList list = new VisualPulseIPList();
        // getIP creates an entity for a new key and returns the same one when that key is asked
        // for again.
        VisualPulseIP a = list.getIP("127.0.0.1/a"), b = list.getIP("127.0.0.1/b");
        assertSame(a, list.getIP("127.0.0.1/a"));
        a.setWantingPing(true);
        a.setSnmp(true);
        a.nPingScale = b.nPingScale = 100;
        b.setWantingPing(true);
        Graphics g = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB).getGraphics();
        // After drawing, a covers y 25 and b covers y 45, while y 35 between them hits neither.
        a.draw(g, g.getFontMetrics(), 0, 0, 15, 30);
        b.draw(g, g.getFontMetrics(), 0, 40, 15, 15);
        assertSame(a, list.hittest(new Point(5, 25)));
        assertSame(b, list.hittest(new Point(5, 45)));
        assertNull(list.hittest(new Point(5, 35)));

        // reset clears used, ping and the port-test wish but keeps SNMP, and afterwards nothing
        // answers a hit test.
        list.reset();
        assertFalse(a.getUsed() || a.getPing() || a.isWantingPortTest());
        assertTrue(a.getSnmp());
        assertNull(list.hittest(new Point(5, 25)));
    }
}
