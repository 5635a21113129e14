/*
 * Drives a plot applet through a TestPage window and the tests' local HTTP server. Each test sets
 * the server's reply for a data path, opens the plot on it, waits for the plot's m_thread field to
 * read null and then checks the results. Checks reach the plot's fields and its render method by
 * reflection and fire AWT events straight at its listener methods rather than through a window.
 * They also paint into an off-screen image to test pixels. Replies and recorded requests live in
 * TestPage's static collections, so a test reads the last request recorded to see what the plot
 * asked for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class PlotTest {
    static final long T0 = 1800000000000L;      // on a whole hour
    /**
     * One minute in milliseconds; every sample time in these tests is T0 plus whole minutes.
     */
    static final long MIN = 60000;

    TestPage page;
    plot p;

    /**
     * Serves data as the reply to /dataitem and opens the plot on that path. It then blocks until
     * m_thread reads null, so the assertions that follow see every line of data; if that never
     * happens, waitFor fails after ten seconds.
     */
    void start(String data) throws Exception {
        TestPage.replies.put("/dataitem", data);
        open("/dataitem");
        TestPage.waitFor(() -> TestPage.get(p, "m_thread") == null);
    }

    /** Joins a plot whose data parameter asks path on the tests' server, and inits it. */
    void open(String path) throws Exception {
        // The page's own address carries the same ip, name and alias as the parameters, and the
        // data URL's query names the entity as ip/name(alias).
        String server = TestPage.server();
        page = new TestPage(server + "/statusitem?ip=127.0.0.1&name=host&alias=h");
        page.params.put("data", server + path + "?ip=127.0.0.1/host(h)");
        page.params.put("ip", "127.0.0.1");
        page.params.put("name", "host");
        page.params.put("alias", "h");
        // Joining before init hands the plot its stub, so init can already read the data parameter
        // and the other values put above.
        p = page.join(new plot(), 800, 600);
        p.init();
    }

    Checkbox checkbox(String label) {
        return TestPage.find(p, Checkbox.class, c -> c.getLabel().equals(label));
    }

    Choice choice(String first) {
        return TestPage.find(p, Choice.class, c -> c.getItem(0).equals(first));
    }

    /**
     * The first DateSelector found depth-first is taken as the begin date; for any i other than 0,
     * a second search skips that one and returns the end date.
     */
    plot.DateSelector date(int i) {
        plot.DateSelector begin = TestPage.find(p, plot.DateSelector.class, d -> true);
        return i == 0 ? begin : TestPage.find(p, plot.DateSelector.class, d -> d != begin);
    }

    /**
     * setState on an AWT component fires no listener, so the matching ItemEvent is handed to
     * itemStateChanged by hand; selectSpan and pressOK do the same for the span choice and the OK
     * button.
     */
    void uncheckLive() {
        Checkbox live = checkbox("Plot live data");
        live.setState(false);
        p.itemStateChanged(new ItemEvent(live, ItemEvent.ITEM_STATE_CHANGED, live, ItemEvent.DESELECTED));
    }

    void selectSpan(int i) {
        Choice span = choice("[ Custom ]");
        span.select(i);
        p.itemStateChanged(new ItemEvent(span, ItemEvent.ITEM_STATE_CHANGED, span.getSelectedItem(), ItemEvent.SELECTED));
    }

    void pressOK() {
        p.actionPerformed(new ActionEvent(TestPage.find(p, Button.class, b -> b.getLabel().equals("OK")), ActionEvent.ACTION_PERFORMED, "OK"));
    }

    /** Runs render over the data read, as doPaint does, from start in buckets of interval: {data, loss, samples}. */
    int[][][] buckets(long start, long interval, float[] in, float[] out) throws Exception {
        // The shape is [kind][type][bucket]. The three kinds are data, loss and samples; six rows
        // are indexed by a line's type field, as b[x][0] and b[x][1] read types 0 and 1; there is
        // one bucket per slot of in, so in.length sets how many buckets render fills.
        int[][][] r = new int[3][6][in.length];
        // Arguments travel boxed through reflection, so start and interval arrive as Long and are
        // unboxed by invoke.
        TestPage.call(p, "render", r[0], r[1], r[2], start, interval, in, out);
        return r;
    }

    BufferedImage paint() {
        BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        p.doPaint(img.getGraphics());
        return img;
    }

    /** A history plot of the last hour in 5 minute buckets: two ping lines and their error percents. */
    String requestHistory() throws Exception {
        // Live must be off before the span choice reacts; OK then sends the /historyitem request.
        // History lines carry time, type, value and an error percent: the second line's -1 value
        // and 100 come back as such in bucket 1.
        start("nodata");
        uncheckLive();
        selectSpan(1);
        TestPage.replies.put("/historyitem", T0 + ",0,40,25\n" + (T0 + 5 * MIN) + ",0,-1,100\n");
        pressOK();
        TestPage.waitFor(() -> TestPage.get(p, "m_thread") == null);
        // The history query is the last request recorded, because the /dataitem read had already
        // finished before OK.
        return TestPage.requests.get(TestPage.requests.size() - 1);
    }

    @Test
    public void livePlotBucketsLatencyLossAndSamples() throws Exception {
        // "nodata" and a line with a time but no value lead the stream. Per-bucket sample counts
        // of 5, 5 and 2, twelve in all, show that only the timed lines below are counted.
        StringBuilder s = new StringBuilder("nodata\n123,0\n");
        for (int k = 0; k < 12; k++) {
            // Type 0 goes 10, 20, -1, 40 and so on up to 120 by minute, failing at minute 2; type
            // 1 is 100 except at minutes 5 to 9, which fail.
            s.append(T0 + k * MIN).append(",0,").append(k == 2 ? -1 : 10 * (k + 1)).append("\n");
            s.append(T0 + k * MIN).append(",1,").append(k >= 5 && k <= 9 ? -1 : 100).append("\n");
        }
        start(s.toString());
        long interval = (Long) TestPage.call(p, "getInterval");
        assertEquals(5 * MIN, interval);
        int[][][] b = buckets(T0, interval, new float[3], new float[3]);
        // Bucket 0 holds minutes 0 to 4: 10, 20, 40 and 50 average 30, and one failure in five is
        // 20 percent loss. Minutes 5 to 9 average 80, and minutes 10 and 11 average 115 from two
        // samples.
        assertArrayEquals(new int[] {30, 80, 115}, b[0][0]);
        assertArrayEquals(new int[] {20, 0, 0}, b[1][0]);
        assertArrayEquals(new int[] {5, 5, 2}, b[2][0]);
        // Type 1's middle bucket holds only failures, so its value is -1 with 100 percent loss.
        assertArrayEquals(new int[] {100, -1, 100}, b[0][1]);
        assertArrayEquals(new int[] {0, 100, 0}, b[1][1]);
    }

    @Test
    public void historyAsksForTheSpanAndPlotsItsErrors() throws Exception {
        long now = System.currentTimeMillis();
        String q = requestHistory();
        assertTrue(q, q.startsWith("/historyitem?ip=127.0.0.1/host(h)&from="));
        assertTrue(q, q.endsWith("&interval=300000"));
        // from and to are pulled out of the recorded query with regex groups.
        long from = Long.parseLong(q.replaceAll(".*&from=(\\d+).*", "$1"));
        long to = Long.parseLong(q.replaceAll(".*&to=(\\d+).*", "$1"));
        // to must fall within five seconds after the time taken before the request, and the span
        // is one hour plus one 5 minute interval: 65 minutes.
        assertTrue(to >= now && to < now + 5000);
        assertEquals(60 * MIN + 5 * MIN, to - from);
        int[][][] b = buckets(T0, 5 * MIN, new float[2], new float[2]);
        assertArrayEquals(new int[] {40, -1}, b[0][0]);
        assertArrayEquals(new int[] {25, 100}, b[1][0]);

        TestPage.replies.put("/historyitem", T0 + ",0,40,25\n" + T0 + ",1,60,0\n");   // one bucket, fit to plot
        pressOK();
        TestPage.waitFor(() -> TestPage.get(p, "m_thread") == null);
        BufferedImage img = paint();
        Rectangle r = (Rectangle) TestPage.get(p, "m_r");
        assertEquals(0xfff4f4f4, img.getRGB(r.x + r.width - 3, r.y + 2));    // its column, at the right edge

        // A custom span whose begin, January 2, follows its end, January 1, must be refused.
        // Within 300 ms no request is sent, m_num keeps the 2 from the last history and the status
        // line asks for correction.
        int asked = TestPage.requests.size();
        selectSpan(0);
        date(0).setDate(new Date(130, 0, 2, 0, 0));
        date(1).setDate(new Date(130, 0, 1, 0, 0));
        pressOK();
        Thread.sleep(300);
        assertEquals(asked, TestPage.requests.size());
        assertEquals(2, TestPage.get(p, "m_num"));
        assertEquals("'End' date < 'Begin' date - Please correct your input and try again.", page.statuses.get(page.statuses.size() - 1));
    }

    @Test
    public void okStopsTheLiveReaderItReplaces() throws Exception {
        // The latch holds the first reply open after one line, so the old reader is still running
        // when OK replaces it.
        CountDownLatch held = new CountDownLatch(1);
        TestPage.server();
        // This context is more specific than the catch-all "/", so it handles /dataheld and its
        // requests are not added to TestPage.requests; a length of 0 in sendResponseHeaders
        // streams the body with no set length.
        TestPage.server.createContext("/dataheld", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write((T0 + ",0,20\n").getBytes());
                out.flush();
                held.await();
                out.write((T0 + MIN + ",0,20\n" + (T0 + 2 * MIN) + ",0,20\n").getBytes());
            } catch (InterruptedException e) {
            }
        });
        open("/dataheld");
        TestPage.waitFor(() -> (int) TestPage.get(p, "m_num") == 1);
        Thread old = (Thread) TestPage.get(p, "m_thread");
        TestPage.replies.put("/dataitem", T0 + ",1,30\n");
        pressOK();
        TestPage.waitFor(() -> TestPage.get(p, "m_thread") == null);
        held.countDown();                                   // the replaced reader's next lines
        // Once released, the old reader gets two more type 0 lines. join with a ten second limit
        // checks that it ended, and m_num staying 1 with type 1 first shows that none of its lines
        // reached the plot after OK.
        old.join(10000);
        assertFalse(old.isAlive());
        assertEquals(1, TestPage.get(p, "m_num"));
        assertEquals(1, ((int[]) TestPage.get(p, "m_type"))[0]);
    }

    @Test
    public void scopeMovesToTheNearestSamplesAndShowsTheMeanBandwidth() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 12; k++) {
            s.append(T0 + k * MIN).append(",0,20\n");
            // Type 5 lines carry 100, then 10 or 20 alternating by minute, then 50; render
            // averages the alternating field into in and the last one into out.
            s.append(T0 + k * MIN).append(",5,100,").append(10 * (k % 2 + 1)).append(",50\n");
        }
        start(s.toString());
        float[] in = new float[3], out = new float[3];
        buckets(T0, 5 * MIN, in, out);
        // Minutes 0 to 4 give 10, 20, 10, 20 and 10, a mean of 14; minutes 5 to 9 give 16; minutes
        // 10 and 11 give 15.
        assertArrayEquals(new float[] {14, 16, 15}, in, 0.001f);
        assertArrayEquals(new float[] {50, 50, 50}, out, 0.001f);

        // m_r, the plot rectangle that the clicks and pixel checks use, is read only after a first
        // paint.
        paint();
        Rectangle r = (Rectangle) TestPage.get(p, "m_r");
        // A press 10 pixels into the plot at mid height places the scope. Afterwards the row 5
        // pixels under the top must hold exactly one blue pixel, and it must lie right of the
        // press.
        p.mouseDown(null, r.x + 10, r.y + r.height / 2);
        BufferedImage img = paint();
        int blue = -1;
        for (int x = r.x + 1; x < r.x + r.width; x++) {
            if (img.getRGB(x, r.y + 5) == Color.blue.getRGB()) {
                assertEquals(-1, blue);
                blue = x;
            }
        }
        assertTrue(blue > r.x + 10);
        // In the lower half, no black pixel may lie left of the blue line, and at least one row
        // must be black just right of it.
        boolean lineRight = false;
        for (int y = r.y + r.height / 2; y < r.y + r.height; y++) {
            for (int x = r.x + 1; x < blue; x++) {
                assertNotEquals(Color.black.getRGB(), img.getRGB(x, y));
            }
            lineRight |= img.getRGB(blue + 1, y) == Color.black.getRGB();
        }
        assertTrue(lineRight);
    }

    @Test
    public void dragInTheTimeStripChangesTheInterval() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 12; k++) {
            s.append(T0 + k * MIN).append(",0,20\n");
        }
        start(s.toString());
        paint();
        Rectangle r = (Rectangle) TestPage.get(p, "m_r");
        // Presses land 5 pixels below the plot rectangle, in the time strip, and are placed
        // relative to its right edge.
        int right = r.x + r.width, y = r.y + r.height + 5;
        // Dragging from 100 to 50 pixels left of the edge is expected to turn the 5 minute
        // interval into 10, shown in the status; dragging on to 40 pixels gives 12.
        p.mouseDown(null, right - 100, y);
        p.mouseDrag(null, right - 50, y);
        assertEquals(10 * MIN, TestPage.get(p, "m_lInterval"));
        assertEquals("Summarize by 10 minutes", ((String[]) TestPage.get(p, "m_status"))[0]);
        p.mouseDrag(null, right - 40, y);
        assertEquals(12 * MIN, TestPage.get(p, "m_lInterval"));

        // requestHistory opens a new plot in a window of the same 800 by 600 size, and right and y
        // from the first plot are reused. With fit to plot off, a drag far to the left is expected
        // to leave the history's 5 minutes.
        requestHistory();
        checkbox("Fit data to plot").setState(false);
        paint();
        p.mouseDown(null, right - 50, y);
        p.mouseDrag(null, right - 500, y);
        assertEquals(5 * MIN, TestPage.get(p, "m_lInterval"));
    }

    @Test
    public void controlsChangeDatesIntervalsAndHelp() throws Exception {
        start("nodata");
        Choice span = choice("[ Custom ]"), interval = choice("15 seconds");
        // The span choice stays disabled while live plotting is on.
        assertFalse(span.isEnabled());
        uncheckLive();
        assertTrue(span.isEnabled() && interval.isEnabled());

        // Span 2 leaves three intervals and the custom span five, with 1 hour kept selected in
        // both; the begin date is editable only for the custom span.
        selectSpan(2);
        assertEquals(3, interval.getItemCount());
        assertEquals("1 hour", interval.getSelectedItem());
        assertFalse(date(0).isEnabled());
        selectSpan(0);
        assertEquals(5, interval.getItemCount());
        assertEquals("1 hour", interval.getSelectedItem());
        assertTrue(date(0).isEnabled());

        // Date's deprecated constructor offsets the year by 1900, so 124 is 2024 and month 0 is
        // January.
        plot.DateSelector d = date(0);
        d.setDate(new Date(124, 0, 31, 23, 0));
        d.setText(d.getText());
        // Each pair is a caret position and a key. UP at 0 moves January 31 to February 29,
        // clamped to the leap month's length. UP at 10 moves the year to 2025 and the 29th to the
        // 28th. The keys at 6, 16 and 19 change nothing.
        int[][] steps = {{0, KeyEvent.VK_UP}, {6, KeyEvent.VK_UP}, {10, KeyEvent.VK_UP}, {16, KeyEvent.VK_UP}, {19, KeyEvent.VK_DOWN}};
        String[] after = {"Feb 29, 2024  23: 00", "Feb 29, 2024  23: 00", "Feb 28, 2025  23: 00", "Feb 28, 2025  23: 00", "Feb 28, 2025  23: 00"};
        for (int i = 0; i < steps.length; i++) {
            d.setCaretPosition(steps[i][0]);
            p.keyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, steps[i][1], KeyEvent.CHAR_UNDEFINED));
            assertEquals(after[i], d.getText());
        }
        d.setCaretPosition(16);
        // A right click with the caret at 16 steps the hour down, from 23 to 22.
        p.mouseClicked(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_MASK, 1, 1, 1, false));
        assertEquals("Feb 28, 2025  22: 00", d.getText());

        // Entering the interval choice puts its help text in the page's status line.
        p.mouseEntered(new MouseEvent(interval, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        assertEquals("Select the summarization interval to be used for a new plot.", page.statuses.get(page.statuses.size() - 1));
    }
}
