/*
 * Tests a trace viewer applet against the tests' server. Every request to /TraceRecord/ gets one
 * set reply, and the recorded query shows which moment and direction the reader asked for: a time
 * in milliseconds followed by + for a start or Next, or - for Previous. Readers are joined without
 * a window and painted into images. Buttons are pressed by calling action with an AWT 1.0 Event,
 * and results are read from fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;

public class VPTraceReaderTest {
    /**
     * The record's time. Every reply carries it, so each Next or Previous press starts from it
     * again.
     */
    static final long T = 1800000123000L;
    /**
     * Column names, tab-separated after a leading "header" that the parsed table is expected to
     * drop.
     */
    static final String HEADER = "headerHop\tAddress\tHost\tDetail\tMin\tAvg\tMax";

    TestPage page;
    VPTraceReader reader;

    /**
     * Joins the time, host, header and each row with the \7 character; the cells within a row are
     * tab-separated.
     */
    static String record(String... rows) {
        return T + "\7host\7" + HEADER + "\7" + String.join("\7", rows);
    }

    /** Opens the reader on a page of the tests' server that answers every trace request with reply. */
    void open(String pageAddress, String reply) throws Exception {
        TestPage.replies.put("/TraceRecord/", reply);
        page = new TestPage(pageAddress);
        reader = join();
        // The count is taken before init so that the wait needs a new request, and a non-null
        // m_title shows the reply was parsed.
        int asked = TestPage.requests.size();
        reader.init();
        TestPage.waitFor(() -> TestPage.requests.size() > asked && TestPage.get(reader, "m_title") != null);
    }

    /** Joins a reader to the page, undisplayed, so that only the test paints it. */
    VPTraceReader join() {
        // setStub comes before any init, so getParameter and the document base answer from the
        // page.
        VPTraceReader r = new VPTraceReader();
        r.setStub(page);
        r.setSize(800, 600);
        return r;
    }

    String lastRequest() {
        return TestPage.requests.get(TestPage.requests.size() - 1);
    }

    Button button(String label) {
        return TestPage.find(reader, Button.class, b -> b.getLabel().equals(label));
    }

    TextField field(int i) {
        // The first TextField in component order is the date field and any other the time field,
        // as the formats checked below show.
        TextField date = TestPage.find(reader, TextField.class, t -> true);
        return i == 0 ? date : TestPage.find(reader, TextField.class, t -> t != date);
    }

    /** Presses the button and waits for the request it should make and the reply's parse. */
    void press(String label, String request) throws Exception {
        // action receives the event and its argument the way AWT 1.0 delivers a button press.
        reader.action(new Event(button(label), Event.ACTION_EVENT, label), label);
        // Waiting for the button to be enabled again, as well as for the request, lets the reply
        // be parsed before the next step.
        TestPage.waitFor(() -> lastRequest().equals(request) && button(label).isEnabled());
    }

    BufferedImage paint() {
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        reader.paint(img.getGraphics());
        return img;
    }

    @Test
    public void showsTheRecordAtOrAfterTheStart() throws Exception {
        // start=1000 in the page address is asked for as 1000 followed by +.
        open(TestPage.server() + "/trace.html?start=1000", record("1\t127.0.0.1\thost\treached\t1\t2\t3"));
        assertEquals("/TraceRecord/?1000+", lastRequest());
        assertEquals("Trace on " + new Date(T).toLocaleString(), TestPage.get(reader, "m_title"));
        assertEquals(" for host", TestPage.get(reader, "m_for"));
        Date d = new Date(T);
        // The date field reads year/month/day and the time field hour:minute.second, both in local
        // time from T.
        assertEquals(String.format("%d/%02d/%02d", d.getYear() + 1900, d.getMonth() + 1, d.getDate()), field(0).getText());
        assertEquals(String.format("%d:%02d.%02d", d.getHours(), d.getMinutes(), d.getSeconds()), field(1).getText());
        String[][] table = (String[][]) TestPage.get(reader, "m_table");
        assertArrayEquals(new String[] {"Hop", "Address", "Host", "Detail", "Min", "Avg", "Max"}, table[0]);
        assertArrayEquals(new String[] {"1", "127.0.0.1", "host", "reached", "1", "2", "3"}, table[1]);

        // A reply of "null" means no record; with no start anywhere, the request is 0+.
        open(TestPage.server() + "/trace.html", "null");
        assertEquals("/TraceRecord/?0+", lastRequest());
        assertEquals("No trace found", TestPage.get(reader, "m_title"));
        // A start parameter is used when the page address has none.
        page.params.put("start", "2000");
        reader = join();
        reader.init();
        TestPage.waitFor(() -> lastRequest().equals("/TraceRecord/?2000+"));

        // A port freed by closing a ServerSocket has nothing listening, so the connection fails;
        // both navigation buttons must come back enabled.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        page = new TestPage("http://127.0.0.1:" + port + "/trace.html?start=5");
        reader = join();
        reader.init();
        TestPage.waitFor(() -> "Cannot connect to server".equals(TestPage.get(reader, "m_title")));
        TestPage.waitFor(() -> button("Next trace >>").isEnabled() && button("<< Previous trace").isEnabled());
        paint();                                    // no record names anyone: an empty "for" line
    }

    @Test
    public void navigationAsksForTheNextPreviousOrTypedMoment() throws Exception {
        open(TestPage.server() + "/trace.html?start=0", record("1\t2\t3\t4\t5\t6\t7"));
        // Next asks one millisecond after T, followed by +.
        press("Next trace >>", "/TraceRecord/?" + (T + 1) + "+");
        ((Thread) TestPage.get(reader, "m_tRec")).join();
        assertNull(TestPage.get(reader, "m_brrecordIn"));   // so the next press doesn't wait for it
        // The reply still holds T, so Previous asks one millisecond before it, followed by -.
        press("<< Previous trace", "/TraceRecord/?" + (T - 1) + "-");
        field(0).setText("2024/02/29");
        field(1).setText("13:45.30");
        // Typed values are read in local time, as the deprecated Date constructor builds them:
        // year 124 is 2024 and month 1 is February.
        press("Show", "/TraceRecord/?" + new Date(124, 1, 29, 13, 45, 30).getTime() + "+");

        int asked = TestPage.requests.size();
        // An unreadable date sends nothing; the 300 ms sleep gives any wrong request time to
        // arrive.
        field(0).setText("yesterday");
        reader.action(new Event(button("Show"), Event.ACTION_EVENT, "Show"), "Show");
        Thread.sleep(300);
        assertEquals(asked, TestPage.requests.size());
    }

    @Test
    public void draggingAColumnEdgeResizesItAndTheScrollbarFollowsTheTable() throws Exception {
        String[] rows = new String[40];
        Arrays.fill(rows, "1\t2\t3\t4\t5\t6\t7");
        open(TestPage.server() + "/trace.html?start=0", record(rows));
        paint();
        // The test holds the array itself, so the asserts see the changes the drags make in place.
        int[] widths = (int[]) TestPage.get(reader, "m_colWidths");
        reader.mouseDown(null, 46, 110);            // column 0's right edge, 40 + 5 in, under a 100 pixel title
        reader.mouseDrag(null, 57, 110);
        assertEquals(50, widths[0]);
        // Dragging past the left end stops column 0 at 1 pixel, not below.
        reader.mouseDrag(null, 8, 110);
        assertEquals(1, widths[0]);
        reader.mouseDrag(null, 7, 110);
        assertEquals(1, widths[0]);
        // After mouseUp, a drag without a new press resizes nothing: column 0 stays at 1 and
        // column 1 keeps 50.
        reader.mouseUp(null, 7, 110);
        reader.mouseDrag(null, 60, 110);
        assertEquals(1, widths[0]);
        assertEquals(50, widths[1]);

        // With forty rows the scrollbar is enabled after painting; a new reader with one row
        // leaves it disabled.
        Scrollbar bar = TestPage.find(reader, Scrollbar.class, s -> true);
        assertTrue(bar.isEnabled());
        open(TestPage.server() + "/trace.html?start=0", record("1\t2\t3\t4\t5\t6\t7"));
        paint();
        assertFalse(TestPage.find(reader, Scrollbar.class, s -> true).isEnabled());
    }

    @Test
    public void cellsCutAtTheMarkerAndQueryArgumentsAreDecoded() throws Exception {
        // Cell text from ";;" on is expected to go undrawn. This record must paint pixel for pixel
        // like the next one, where the cell is just "ab", and some pixel must show the colour
        // 0xff9966cc.
        open(TestPage.server() + "/trace.html?start=0", record("ab;;?zz\t?cd\t?"));
        BufferedImage cut = paint();
        open(TestPage.server() + "/trace.html?start=0", record("ab\t?cd\t?"));
        BufferedImage plain = paint();
        boolean na = false;
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                assertEquals(plain.getRGB(x, y), cut.getRGB(x, y));
                na |= plain.getRGB(x, y) == 0xff9966cc;
            }
        }
        assertTrue(na);

        // The query in this address is percent-encoded, with ? = and & as %3F, %3D and %26, and it
        // ends in a fragment. getArg must still find start and name, and give null for an absent
        // argument.
        TestPage p = new TestPage("http://127.0.0.1/trace.html%3Fstart%3D5%26name%3Dz#top");
        reader = new VPTraceReader();
        reader.setStub(p);
        assertEquals("5", reader.getArg("start"));
        assertEquals("z", reader.getArg("name"));
        assertNull(reader.getArg("other"));
        // With no query in the address, getArg falls back to the page parameter.
        p = new TestPage("http://127.0.0.1/trace.html");
        p.params.put("start", "7");
        reader.setStub(p);
        assertEquals("7", reader.getArg("start"));
    }
}
