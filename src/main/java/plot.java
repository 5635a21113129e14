/*
 * Plots network test results in an AWT applet: a reader thread fetches comma-separated sample
 * lines from a URL, stores them in parallel arrays kept in time order, and the paint path buckets
 * them into 3-pixel columns to draw latency lines, loss bars, axis labels and a scope status box.
 * init builds the bottom controls, reads the applet parameters and starts run, which feeds add for
 * live data or addh for history data and requests a repaint after each line. The OK button
 * replaces the arrays and starts a new reader with a live or history query; the old reader stops
 * because m_thread no longer names it. Mouse drags below the plot change the summary interval, and
 * drags inside it move the scope. The sample arrays, counters and interval are shared by the
 * reader thread and the AWT thread, mostly through synchronized methods on the applet.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Registers itself in init as the listener for its own controls, and also overrides the older
 * mouseDown, mouseDrag, mouseMove and mouseUp callbacks for the plot area.
 */
public class plot
extends Applet
implements Runnable, KeyListener, FocusListener, MouseListener, ItemListener, ActionListener
{
    /**
     * Sample times in milliseconds; entries 0 to m_num-1 stay in ascending order because add and
     * addh insert where findAddLoc says, and the other sample arrays use the same index.
     */
    private long [] m_time = new long [20];
    /**
     * Latency per sample; -1 marks a lost sample, which render counts as loss instead of averaging
     * it.
     */
    private int [] m_ms = new int [20];
    /**
     * Test type per sample, 0 to 5, indexing TESTTYPES and the per-type rows that render fills.
     */
    private int [] m_type = new int [20];
    /**
     * Error value per sample, written by addh and read by render for history plots, where it is
     * summed and divided by the sample count.
     */
    private int [] m_err = new int [20];
    /**
     * Bandwidth in and out, parsed only from type 5 lines; other types store 0.
     */
    private float [] m_snmpbandwidthin = new float [20];
    private float [] m_snmpbandwidthou = new float [20];
    /**
     * Step by which the arrays grow when full, and the number of oldest entries trim drops at a
     * time.
     */
    private static final int GROW = 20;
    /**
     * Count of valid entries; the arrays are usually longer.
     */
    private int m_num;

/*
** =============================================================================
*/
    private Thread                      m_thread;
    /**
     * Stream of the current reader, closed by cleanup; run also keeps a local reference and closes
     * that at its end.
     */
    private BufferedReader              m_in = null;
    /**
     * Query value built in init as ip/name(alias) from three applet parameters, URL-encoded once
     * and reused by every request.
     */
    private String                      m_ip;
    /**
     * Request path resolved against the document base in run; taken from the data parameter in
     * init and rebuilt by actionPerformed.
     */
    private String                      m_data;
    /**
     * Part of the data parameter before /data, used to build the dataitem and historyitem
     * requests.
     */
    private String                      m_base;
    /**
     * Mode of the data being shown, copied from chkLive when OK starts a reader; it selects add or
     * addh, the loss formula in render and the label style in doPaint.
     */
    private boolean                     m_bLive = true;
    /**
     * The reader loop continues only while this is true; actionPerformed clears it before
     * resetting the arrays.
     */
    private boolean                     m_bRunning;
    /**
     * Set by run as soon as any line arrives; while it is false and no other message shows,
     * doPaint draws its no-resources notice, and a finishing reader posts the not-available
     * message.
     */
    private boolean m_bHadGoodData = false;
    /**
     * Cached column interval in milliseconds; 0 makes getInterval estimate it again from the data,
     * and setInterval stores a value dragged by the user.
     */
    private long                        m_lInterval = 0;
    /**
     * Message lines for the status box; slot 0 is written by setStatus and cleared by OK, and
     * doPaint copies it as the first line.
     */
    private String []                   m_status = new String[8];
    /**
     * Scope position in columns counted from the plot's right edge, or -1 when no scope is shown;
     * set while dragging inside the plot and reset on mouse up.
     */
    private int                         m_nScope = -1;
    /**
     * Pixel area painted since the last garbage collection request made in paint.
     */
    private int                         m_nSmooth;
    /**
     * Plot rectangle from the last frame that had data, in applet coordinates; hitTest and
     * mouseDrag measure the mouse against it.
     */
    private Rectangle                   m_r = new Rectangle();

    private static Color                cOutBackground = new Color(0xdddddd);
    /**
     * Colour of Ping's loss bars and of the Error axis labels.
     */
    private static Color                cPacketLoss = new Color(0xff8080);


    /**
     * Series colours for test types 0 to 5 in TESTTYPES order; doPaint picks them by type index.
     */
    public static final Color                cPing = Color.black;
    public static final Color                cPort = Color.blue;
    public static final Color                cWeb = Color.green;
    public static final Color                cTempTrax = Color.orange;
    public static final Color                cSnmp = Color.magenta;
    public static final Color                cRouter = new Color(0,128,128);


    private static Color                cInBackground = new Color(0xeeeeee);
    private static Color                cInBorder = new Color(0xc0c0c0);
    /**
     * Shade for the columns in which Ping has any sample.
     */
    private static Color                cInMissing = new Color(0xf4f4f4);
    private static Color                cGridLines = new Color(0xdddddd);
    private static Color                cScope = Color.blue;
    private static Color                cStatus = new Color(0xffffc0);
    
/*
** =============================================================================
*/
    private Panel                        pnlMain     = new Panel(new GridBagLayout());
    private Panel                        pnlSpan     = new Panel(new FlowLayout(FlowLayout.LEFT, 2,2));
    private Panel                        pnlInterval = new Panel(new FlowLayout(FlowLayout.LEFT, 1,2));
    private Label                        lblBegin = new Label(" Begin:");
    private Label                        lblEnd = new Label(" End:");
    /**
     * 48*60*60*1000 is 172,800,000 ms, which still fits in int arithmetic.
     */
    private DateSelector                 txtBegin = new DateSelector(this, new Date(System.currentTimeMillis() - (48 * 60 * 60 * 1000)));// 2 days ago
    private DateSelector                 txtEnd = new DateSelector(this, new Date(System.currentTimeMillis() + (1 * 60 * 1000))); // 1 min from now
    /**
     * Span choices; their insertion order in init fixes the indices that itemStateChanged switches
     * on.
     */
    private Choice                       lbxSpan = new Choice();
    private Choice                       lbxInterval = new Choice();
    /**
     * Both boxes start checked in init, so the first plot is live.
     */
    private Checkbox                     chkLive = new Checkbox("Plot live data");
    private Checkbox                     chkFitToPlot = new Checkbox("Fit data to plot");
    private Button                       btnOK = new Button("OK");
    private Font                         smFont = new Font("Helvetica", Font.PLAIN, 12);

    // Height reserved at the bottom for the control panels
    private static final int             controlsHeight = 95;

    /**
     * Choice labels; getHistoryInterval and getInputs map the selected text back to times by
     * comparing with these strings, so the text shown is also the key for its value.
     */
    private final String                 tMonth = "Last 30 Days";
    private final String                 tDay = "Last Day";
    private final String                 tWeek = "Last Week";
    private final String                 tHour = "Last Hour";
    private final String                 tCustom = "[ Custom ]";
    private final String                 i5m = "5 minutes";
    private final String                 i15m = "15 minutes";
    private final String                 i30m = "30 minutes";
    private final String                 i1h = "1 hour";
    private final String                 i1d = "1 day";
    private final String                 i15s = "15 seconds";
    private final String                 i1m = "1 minute";
        
    /**
     * Set true for a type once a sample of it is stored; doPaint writes scope lines only for types
     * that have appeared.
     */
    private boolean []                   bType = new boolean [6];

        /**
         * Display names indexed by the type number in each data line.
         */
        public static final String []
        TESTTYPES =
                                                {"Ping",
                                                 "Port",
                                                 "Web",
                                                 "TempTrax",
                                                 "Snmp",
                                                 "Router"};

    /**
     * Used by num(float); run limits it to two fraction digits without grouping.
     */
    private NumberFormat                 nf = NumberFormat.getInstance();

    /**
     * Handles only the OK button: validates history inputs, stops the old reader, blanks the
     * applet, resets the data and starts a reader for the chosen mode. It runs under the applet
     * lock, so add, addh and doPaint cannot interleave with the reset.
     */
    public synchronized void
    actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == btnOK)
        {
            // a refused history request keeps its status message and the current plot
            if (!chkLive.getState() && !checkInputs())
            {
                return;
            }

            // Stops the current reader thread at its next line, before the data arrays are
            // replaced; the new m_thread below keeps it stopped.
            m_bRunning = false;

            // Clear the plot area
        Graphics g = getGraphics();

            // Blanks the visible part of the applet at once by painting the background into an
            // offscreen image the size of the clip area and copying it, so the old plot vanishes
            // before new data arrive.
            Dimension d = size();
            // getClipRect may give null, so each value below falls back to the full applet size.
            Rectangle r = g.getClipRect();
            if (r != null)
            {
                r = r.intersection(new Rectangle(0, 0, d.width, d.height));
            }

            int x1 = (r != null) ? r.x : 0;
            int y1 = (r != null) ? r.y : 0;
            int w1 = (r != null) ? r.width : d.width;
            int h1 = (r != null) ? r.height : d.height;

        Image img = createImage(w1, h1);
        Graphics g2 = img.getGraphics();

            // Translating by the clip origin lets drawing use applet coordinates while the image
            // covers only the clip area.
            g2.translate(-x1, -y1);

            if (r != null)
            {
                g2.clipRect(r.x, r.y, r.width, r.height);
            }

            g2.setColor(getBackground());
            g2.fillRect(0, 0, d.width, d.height);

            g2.setColor(getForeground());
            g.drawImage(img, x1, y1, w1, h1, null);
            g2.dispose();
            g.dispose();

            // Fresh arrays drop all previous data, under the lock that add() and doPaint() take.
            m_time = new long [20];
            m_ms = new int [20];
            m_err = new int [20];
            m_type = new int [20];
            m_snmpbandwidthin = new float [20];
            m_snmpbandwidthou = new float [20];

            // Requests collection of the arrays just replaced.
            System.gc();

            m_num = 0;
            // Zero makes getInterval estimate a fresh column interval from the new data.
            m_lInterval = 0;
            // Drops any scope left from an earlier drag.
            m_nScope = -1;
            // Clears any leftover message, such as the "not available" notice from the previous
            // run, and its reason.
            m_status[0] = null;
            m_bHadGoodData = false;

            // if the live plot was checked, ignore the time period and just set a few variables and start it
            m_bLive = chkLive.getState();
            if (m_bLive)
            {
                // Live request: only the encoded target, no time range.
                m_data = m_base + "/dataitem?ip=" + m_ip;
            }
            else    // History
            {
                // History request appends from, to and interval, all in milliseconds.
                m_data = m_base + "/historyitem?ip=" + m_ip + getInputs();
            }

            // start it.
            m_thread = new Thread(this, "reader:" + m_data);
            // The wait cursor stays until the next mouse move reaches setCursor(x, y).
            setCursor(Frame.WAIT_CURSOR);
            m_thread.start();
        }
    }

/*
** =============================================================================
*/
private synchronized void
add(long lTime, int ms, int iType, float snmpbandin, float snmpbandout)
{
    // Inserts one live sample in time order. When the arrays are full and hold more than 1000
    // slots, trim first tries to drop old entries; if that frees nothing, the arrays grow by GROW.
    // Example: times 10, 20, 30 and a new time 25 give x = 2, one entry shifted, and 10, 20, 25,
    // 30.
    int x, len = m_time.length;
    // A type outside 0 to 5 throws here, before anything is stored, and run logs the line as a
    // problem.
    bType[iType] = true;

    if (m_num >= len && len > 1000)
    {
        trim();
    }

    // Checked again after trim, since trim may leave the arrays full.
    if (m_num >= len)
    {
        // allow this array to grow as big as it needs to be so long as it gets trimmed of old entries periodically

        len += GROW;
        m_time = resize(m_time, len);
        m_ms = resize(m_ms, len);
        m_type = resize(m_type, len);
        m_snmpbandwidthin = resize(m_snmpbandwidthin, len);
        m_snmpbandwidthou = resize(m_snmpbandwidthou, len);
    }

    // Equal times go after the existing entries, keeping arrival order.
    x = findAddLoc(lTime, iType);

    // Entries from x to the end move up one slot to make room.
    int num = m_num - x;

    if (num > 0)
    {
        // shift the entries down
        System.arraycopy(m_time, x, m_time, x + 1, num);
        System.arraycopy(m_ms, x, m_ms, x + 1, num);
        System.arraycopy(m_type, x, m_type, x + 1, num);
        System.arraycopy(m_snmpbandwidthin, x, m_snmpbandwidthin, x + 1, num);
        System.arraycopy(m_snmpbandwidthou, x, m_snmpbandwidthou, x + 1, num);
    }

    m_time[x] = lTime;
    m_ms[x] = ms;
    m_type[x] = iType;
    m_snmpbandwidthin[x] = snmpbandin;
    m_snmpbandwidthou[x] = snmpbandout;
    m_num++;

    // Only logs; the data are not changed.
    validateTimes(iType);
}

/*
** =============================================================================
*/
private synchronized void
addh(long lTime, int ms, int err, int iType, float snmpbandin, float snmpbandout)
{
    // Inserts one history sample with its error value in time order. Unlike add it never trims, so
    // a history request keeps every line; any failure, such as a type outside 0 to 5, is logged
    // and that sample is dropped.
    try
    {
        bType[iType] = true;
        int x, len = m_time.length;
        if (m_num >= len)
        {
            // allow this array to grow as big as it needs to be

            len += GROW;
            m_time = resize(m_time, len);
            m_ms = resize(m_ms, len);
            // m_err grows here as well, since render reads it for history plots.
            m_err = resize(m_err, len);
            m_type = resize(m_type, len);
            m_snmpbandwidthin = resize(m_snmpbandwidthin, len);
            m_snmpbandwidthou = resize(m_snmpbandwidthou, len);
        }

        x = findAddLoc(lTime, m_time, m_num, m_type, iType);

        int num = m_num - x;

        if (num > 0)
        {
            // shift the entries down
            System.arraycopy(m_time, x, m_time, x + 1, num);
            System.arraycopy(m_ms, x, m_ms, x + 1, num);
            System.arraycopy(m_err, x, m_err, x + 1, num);
            System.arraycopy(m_type, x, m_type, x + 1, num);
            System.arraycopy(m_snmpbandwidthin, x, m_snmpbandwidthin, x + 1, num);
            System.arraycopy(m_snmpbandwidthou, x, m_snmpbandwidthou, x + 1, num);
        }

        m_time[x] = lTime;
        m_ms[x] = ms;
        m_err[x] = err;
        m_type[x] = iType;
        m_snmpbandwidthin[x] = snmpbandin;
        m_snmpbandwidthou[x] = snmpbandout;
        
        m_num++;
    }
    catch (Exception e) { System.out.println(new Date(System.currentTimeMillis()) + ": plot.addh() exception:" + e.getMessage()); }
}

/*
** =============================================================================
*/
private boolean
checkInputs()
{
    // Accepts a history request only if both date fields parse, End is not before Begin and the
    // interval label has a time; on the first failure it shows a status message, selects the
    // offending field where there is one and returns false.
    long        t1, t2;

    // check the Begin time
    try
    {
        // getText(1) yields year/month/day hour:minute:00, a form the deprecated Date(String)
        // constructor parses; an exception means the field could not be read as a date.
        t1 = new Date(txtBegin.getText(1)).getTime();
    }
    catch (Exception ex)
    {
        showStatus("Invalid 'Begin' date - Please correct your input and try again.");
        txtBegin.selectAll();
        return false;
    }

    // check the End time
    try
    {
        t2 = new Date(txtEnd.getText(1)).getTime();
    }
    catch (Exception ex)
    {
        showStatus("Invalid 'End' date - Please correct your input and try again.");
        txtEnd.selectAll();
        return false;
    }

    // check the interval of given times
    if (t2 < t1)
    {
        showStatus("'End' date < 'Begin' date - Please correct your input and try again.");
        txtEnd.selectAll();
        return false;
    }

    // -1 means the selected interval label maps to no time.
    if (getHistoryInterval() == -1)
    {
        showStatus("Please select a valid data interval");
        return false;
    }

    return true;
}

/*
** =============================================================================
*/
private synchronized void
cleanup()
{
    // Closes the current stream, forgets the reader thread and repaints; called by destroy and by
    // a reader that is still current when it ends.
    try { m_in.close(); } catch(Exception e) {}
    m_thread = null;
    repaint();
}

/*
** =============================================================================
** Allowed summary intervals, in seconds
*/
private static long []        intervalSecs = new long []{1,2,3,4,5,6,10,12,15,30,60,120,180,240,300,360,600,720,900,1200,1800,3600,43200,86400};

// returns the allowed interval (ms) nearest to the given one
private long
conformInterval(long l)
{
    // Picks the allowed interval nearest to l; on a tie the shorter one wins because only a
    // strictly smaller distance replaces iBest. Example: 45000 is 15000 from both 30 s and 60 s
    // and gives 30000, while 50000 gives 60000.
    int x, iBest = 0;

    for (x = 0; x < intervalSecs.length; x++)
    {
        if (Math.abs(intervalSecs[x] * 1000 - l) < Math.abs(intervalSecs[iBest] * 1000 - l))
        {
            iBest = x;
        }
    }

    return intervalSecs[iBest] * 1000;
}

/*
** =============================================================================
*/
public synchronized void
destroy()
{
    // Clearing m_thread through cleanup makes a running reader's loop end at its next line check.
    cleanup();
}

/**
 * Enables the history controls only when live plotting is off, and the Begin and End fields only
 * for the Custom span, since the other spans compute their range in getInputs.
 */
private void
doChkLiveEvent()
{
    // live plots ignore the time span and interval controls
    if (chkLive.getState())
    {
        lbxSpan.setEnabled(false);
        txtBegin.setEnabled(false);
        txtEnd.setEnabled(false);
        lbxInterval.setEnabled(false);
        chkFitToPlot.setEnabled(false);
    }
    else
    {
        lbxSpan.setEnabled(true);
        lbxInterval.setEnabled(true);
        chkFitToPlot.setEnabled(true);

        if (lbxSpan.getSelectedItem().equals(tCustom))
        {
            txtBegin.setEnabled(true);
            txtEnd.setEnabled(true);
        }
        else
        {
            txtBegin.setEnabled(false);
            txtEnd.setEnabled(false);
        }
    }
}


/*
** =============================================================================
*/
public synchronized void
doPaint(Graphics g)
{
    // Draws one frame: the plot rectangle with scales, per-type loss bars and latency lines, time
    // labels, the scope line and a status box. Samples are bucketed by render into maxPoints
    // columns of 3 pixels that end at the newest sample, and only the columns that fit the plot
    // width are drawn. It runs under the applet lock, so the arrays cannot change mid-frame.
    int x, y, w, h, xRight, xTmp;

    FontMetrics fm = g.getFontMetrics();
    int nFontHeight = fm.getHeight();

    Dimension d = size();
    // The bottom controlsHeight pixels belong to the control panels, so the plot works in the
    // height above them.
    d.height -= (controlsHeight);

    // A per-frame copy, so scope lines written below do not persist into m_status.
    String[] sStatus = new String [8];
    sStatus[0] = m_status[0];
    sStatus[1] = m_status[1];
    sStatus[2] = m_status[2];
    sStatus[4] = m_status[4];
    sStatus[5] = m_status[5];
    int        numLines = 0;
    int        q;
    for (q = 0; q < 2; q++)
    {
        sStatus[6 + q] = null;
    }

    boolean bGotHistLine = false;

    // History labels show month, day and time; live ones use hhmmss.
    DateFormat mhm = new SimpleDateFormat("MMM dd',' HH:mm");
    mhm.setCalendar(Calendar.getInstance());

    if (m_num > 0)
    {
        // Example: a 600-pixel-wide applet gives 200 columns.
        int maxPoints = d.width / 3; // 3 pixels per data point

        int [][] iData = new int [6] [maxPoints];
        int [][] iLoss = new int [6] [maxPoints];
        int [][] nSamples = new int [6] [maxPoints];

        float[] snmpbandin = new float [maxPoints];
        float[] snmpbandou = new float [maxPoints];

        // iData is still all zero here, so getScale returns 0 and the next line sizes the left
        // margin for the text 1000 plus a space.
        int nScale = getScale(iData, 0, iData[0].length, 0);

        nScale = Math.max(1000, nScale);

        // Calculate the left edge of the plot so the widest scale labels will fit
        // on the left for the latency, and the widest on the right for the Error

        Rectangle r = new Rectangle();
        // Leaves one and a half font heights above the plot for the axis titles.
        r.y = (3 * nFontHeight) / 2;

        r.x = fm.stringWidth(nScale + " ") + 3;
        // The same margin on the right holds the Error percentages.
        r.width = d.width - r.x - r.x;
        // Two font heights below the plot hold the time labels.
        r.height = d.height - r.y - nFontHeight - nFontHeight;

        int face = maxPoints;
        // First column that fits: r.width-4 pixels give that many 3-pixel columns counted back
        // from the last one. Example: maxPoints 200 and r.width 534 give 530/3 = 176 columns, so
        // x1 = 24.
        int x1 = Math.max(0, face - ((r.width - 2 - 2) / 3));

        // Fit-to-plot applies only to history; otherwise the estimated or dragged interval sets
        // the column width.
        long interval = m_bLive ? getInterval() : isFitToPlot() ? getFitToPlotInterval(maxPoints, r.x) : getInterval();
        // Adding one whole interval before rounding down makes the last bucket include the newest
        // sample, also when its time is on a whole interval. Example: interval 60000 and a newest
        // time of 120000 give end 180000, which stays 180000.
        long end = m_time[m_num - 1] + interval;  // add one whole interval just so we will round up!
        // start is end rounded down to a whole interval, minus maxPoints intervals, so column i
        // covers start + i*interval up to the next column. Example: interval 60000 and newest time
        // 125000 give end 185000, rounded to 180000, so the last column spans 120000 to 180000.
        long start = end - (end % interval) - (interval * maxPoints);

        render(iData, iLoss, nSamples, start, interval, snmpbandin, snmpbandou);

        // The real scale comes from the visible columns of all six types; 0 means no latency is
        // visible, and then no scale labels, grid or lines are drawn.
        nScale = getScale(iData, x1, face, -1);

        // From here coordinates are relative to the plot's top-left corner until the translate
        // back at the end.
        g.translate(r.x, r.y);

        g.setColor(cInBackground);
        g.fillRect(0, 0, r.width, r.height);

        g.setColor(cInBorder);
        g.drawRect(0, 0, r.width, r.height);

        xTmp = r.width-2-2;
        // Columns are filled from the right edge leftwards, 3 pixels apart; a column where Ping
        // has any latency or loss gets the lighter shade.
        g.setColor(cInMissing);

        for (x = face-1; x >= x1; x--)
        {
            if (iLoss[0][x] != -1 || iData[0][x] != -1)
            {
                g.fillRect(xTmp, 1, 3, r.height-1);
            }
            xTmp -= 3;
        }

        if (nScale > 0)
        {
            String   s, sLeft = "Latency (milliseconds)";
            g.setColor(cPing);
            g.drawString(sLeft, 2, -2);

            String   sRight = "Error (%)";
            g.setColor(cPacketLoss);
            g.drawString(sRight, r.width-2-fm.stringWidth(sRight), -2);

            for (x = 0; x <= 5; x++)
            {
                // Five bands: x = 0 is the bottom line, x = 5 the top.
                y = r.height - ((r.height * x) / 5);

                // Example: nScale 500 labels the left axis 0, 100, 200, 300, 400, 500; the right
                // axis always runs 0 to 100.
                s = Integer.toString((nScale * x) / 5);
                g.setColor(cPing);
                g.drawString(s, -3-fm.stringWidth(s), y + (fm.getAscent() / 2));

                s = Integer.toString((x * 100) / 5);
                g.setColor(cPacketLoss);
                g.drawString(s, r.width+2, y + (fm.getAscent() / 2));
            }

            g.setColor(cGridLines);
            for (x = 1; x < 5; x++)
            {
                y = (r.height * x) / 5;
                g.drawLine(0, y, r.width, y);
            }
        }

        // Sized for the visible columns and reused for each type; c counts the points actually
        // set.
        int [] xPoints = new int [face - x1];
        int [] yPoints = new int [face - x1];
        g.setColor(cPacketLoss);
        int p;
        for (p = 0; p < 6; p++)
        {
            // Loss bars use the type colour, except Ping, whose bars use cPacketLoss and so differ
            // from its black line.
            g.setColor(p == 0 ? cPacketLoss : p == 1 ? cPort : p == 2 ? cWeb :
                       p == 3 ? cTempTrax : p == 4 ? cSnmp : cRouter);

            int c = 0;
            // draw loss first so it is drawn underneath the line graph
            x = r.width-2-2;
            for (int j = face-1; j >= x1; j--)
            {
                int k = iLoss[p][j];
                int l = iData[p][j];
                // Loss is a percentage, so a bar's height is that share of the plot height; -1 and
                // 0 draw nothing.
                if (k > 0)
                {
                    h = (r.height * k) / 100;
                    g.fillRect(x, r.height - h, 2, h);
                }
                // Columns without latency are skipped, so the line joins the neighbouring points
                // across them.
                if (l >= 0 && nScale > 0)
                {
                    // Example: plot height 200, nScale 500 and latency 125 place the point 50
                    // pixels above the bottom.
                    y = r.height - ((r.height * l) / nScale);
                    xPoints[c] = x;
                    yPoints[c] = y;
                    c++;
                }
                x -= 3;
            }

            g.setColor(p == 0 ? cPing : p == 1 ? cPort : p == 2 ? cWeb :
                       p == 3 ? cTempTrax : p == 4 ? cSnmp : cRouter);

            drawPolyline(g, xPoints, yPoints, c);
        }

        g.setColor(Color.black);

        // align the time labels on whole minutes
        int j = face-1;
        // Moves j left to the nearest column whose start is a whole minute, so labels fall on
        // round times; with fit-to-plot the labels start at the last column.
        if (!isFitToPlot())
        {
            while (j > 0)
            {
                if (((start + (interval * j)) % 60000) == 0)
                {
                    break;
                }
                j--;
            }
        }

        xTmp = 0;
        // Columns needed for one label.
        int nLabelMax = fm.stringWidth("00:00XX") / 3;
        // Columns per minute, at least 1; intervals of a minute or longer give 1.
        int nSkips = (int )Math.max(1, (60000 / interval));
        // Rounds the label spacing up to a multiple of nSkips so each label stays on a whole
        // minute. Example: interval 15000 gives nSkips 4, and a label 42 pixels wide needing 14
        // columns becomes 16, one label every 4 minutes.
        int nLabels = (nLabelMax + nSkips - 1) / nSkips;

        nLabels = nLabels * nSkips;

        // Steps left from j by nLabels, stopping at the first visible column.
        for (x = j; x >= x1; x -= nLabels)
        {
            Date dt = new Date(start + (interval * x));
            String s = pad2(dt.getHours()) + ":" + pad2(dt.getMinutes());
            xTmp = fm.stringWidth(s);

            // Pixel position of column x, counted back from the last column at r.width-4.
            xRight = r.width-2-2 - ((face - x - 1) * 3);
            g.drawLine(xRight, r.height, xRight, r.height + (nFontHeight / 4));
            g.drawString(s, xRight-(xTmp/2), r.height + ((nFontHeight * 3) / 2));
        }

        int nTmp = m_nScope;
        if (nTmp >= 0)
        {
            // Shifts the scope to the nearest column where Ping has samples; -1 means the position
            // fell outside the columns.
            nTmp = mapScope(nTmp, nSamples);

            if (nTmp != -1)
            {
                // Clamps the scope to the leftmost visible column.
                w = Math.min(nTmp, face-x1-1);

                x = (r.width-2-2) - (3 * w);

                // render scope
                g.setColor(Color.blue);
                g.drawLine(x, 0, x, r.height);

                // write status
                for (p = 0; p < 6; p++)
                {
                    // A line is written only for types that have appeared and have samples in the
                    // scoped column; face-1-w is that column counted from the left.
                    if (bType[p] && nSamples[p][face - 1 - w] > 0)
                    {
                        bGotHistLine = true;

                        if (m_bLive)
                        {
                            sStatus[p] = hhmmss(new Date(start + (interval * (face - 1 - w))))
                                + " for " + intervalText()
                                + " -- " + TESTTYPES[p]
                                + " Latency=" + num(iData[p][face - 1 - w])
                                + "ms, Loss=" + num(iLoss[p][face - 1 - w])
                                + "%, #Samples=" + nSamples[p][face - 1 - w];
                        }
                        else
                        {
                            // History lines name the larger of the column interval and the
                            // selected history interval.
                            sStatus[p] = mhm.format(new Date(start + (interval * (face - 1 - w))))
                                + " for " + intervalText(Math.max(interval, getHistoryInterval()))
                                + " -- " + TESTTYPES[p]
                                + " Latency=" + num(iData[p][face - 1 - w])
                                + "ms, Loss=" + num(iLoss[p][face - 1 - w])
                                + "%, #Samples=" + nSamples[p][face - 1 - w];
                        }
                    }
                }

                // Bandwidth lines for the Router type go to slots 6 and 7, under the same
                // condition as its line in slot 5.
                if (bType[5] && nSamples[5][face - 1 - w] > 0)  // bandwidth utilization
                {
                    if (m_bLive)
                    {
                        sStatus[6] = hhmmss(new Date(start + (interval * (face - 1 - w))))
                            + " for " + intervalText()
                            + " -- Util(%) in=" + num(snmpbandin[face - 1 - w])
                            + "%, #Samples=" + nSamples[5][face - 1 - w];

                        sStatus[7] = hhmmss(new Date(start + (interval * (face - 1 - w))))
                            + " for " + intervalText()
                            + " -- Util(%) out=" + num(snmpbandou[face - 1 - w])
                            + "%, #Samples=" + nSamples[5][face - 1 - w];
                    }
                    else
                    {
                        sStatus[6] = mhm.format(new Date(start + (interval * (face - 1 - w))))
                            + " for " + intervalText(Math.max(interval, getHistoryInterval()))
                            + " -- Util(%) in=" + num(snmpbandin[face - 1 - w])
                            + "%, #Samples=" + nSamples[5][face - 1 - w];

                        sStatus[7] = mhm.format(new Date(start + (interval * (face - 1 - w))))
                            + " for " + intervalText(Math.max(interval, getHistoryInterval()))
                            + " -- Util(%) out=" + num(snmpbandou[face - 1 - w])
                            + "%, #Samples=" + nSamples[5][face - 1 - w];
                    }
                }
            }
        }

        // Saved for hitTest and mouseDrag; a frame without data keeps the earlier rectangle.
        m_r = r;
        g.translate(-r.x, -r.y);
        // end of if>0
    }

    if (bGotHistLine || sStatus[0] != null)     // a message shows also with no scope
    {
        numLines += sStatus[0] != null ? 1 : 0;
        numLines += sStatus[1] != null ? 1 : 0;
        numLines += sStatus[2] != null ? 1 : 0;
        numLines += sStatus[4] != null ? 1 : 0;
        numLines += sStatus[5] != null ? 1 : 0;
        numLines += sStatus[6] != null ? 1 : 0;
        numLines += sStatus[7] != null ? 1 : 0;

        int [] sWidth = new int [8];
        int maxWidth = 0;
        for (int i = 0; i < sWidth.length; i++)
        {
            if (sStatus[i] != null)
            {
                sWidth[i] = fm.stringWidth(sStatus[i]);
                maxWidth = (sWidth[i] > maxWidth) ? sWidth[i] : maxWidth;
            }
        }

        // Centred horizontally; vertically it starts about a quarter of the way down the plot
        // area.
        int sX = (d.width - maxWidth) / 2;
        int sY = (d.height / 2 - nFontHeight) / 2;

        g.setColor(cStatus);
        // Height is numLines font heights plus 6 minus 2 per line. Example: two lines at font
        // height 15 give 30 + 2 = 32 pixels.
        g.fillRect(sX - 2, sY - 2, maxWidth+2+2, (nFontHeight * numLines) + (2 - (numLines - 1)) + 2 - (numLines-1));
        g.setColor(cPing);
        g.drawRect(sX - 2, sY - 2, maxWidth+2+2, (nFontHeight * numLines) + (2 - (numLines - 1)) + 2 - (numLines-1));
        if (sStatus[0] != null)
        {
            g.setColor(cPing);
            g.drawString(sStatus[0], sX, sY + nFontHeight - fm.getDescent());
        }
        // Each line after the first moves down one font height less the descent, so lines sit
        // slightly closer than the font height.
        if (sStatus[1] != null)
        {
            if (sStatus[0] != null)
            {
                sY = sY + nFontHeight - fm.getDescent();
            }
            g.setColor(cPort);
            g.drawString(sStatus[1], sX, sY + nFontHeight - fm.getDescent());
        }
        if (sStatus[2] != null)
        {
            if (sStatus[0] != null || sStatus[1] != null)
            {
                sY = sY + nFontHeight - fm.getDescent();
            }
            g.setColor(cWeb);
            g.drawString(sStatus[2], sX, sY + nFontHeight - fm.getDescent());
        }
        if (sStatus[4] != null)
        {
            if (sStatus[0] != null || sStatus[1] != null || sStatus[2] != null)
            {
                sY = sY + nFontHeight - fm.getDescent();
            }
            g.setColor(cSnmp);
            g.drawString(sStatus[4], sX, sY + nFontHeight - fm.getDescent());
            }
        if (sStatus[5] != null)
        {
            if (sStatus[0] != null || sStatus[1] != null || sStatus[2] != null || sStatus[4] != null)
            {
                sY = sY + nFontHeight - fm.getDescent();
            }
            g.setColor(cRouter);
            g.drawString(sStatus[5], sX, sY + nFontHeight - fm.getDescent());

            // Slots 6 and 7 follow the Router line in the same colour.
            sY = sY + nFontHeight - fm.getDescent();
            g.drawString(sStatus[6], sX, sY + nFontHeight - fm.getDescent());

            sY = sY + nFontHeight - fm.getDescent();
            g.drawString(sStatus[7], sX, sY + nFontHeight - fm.getDescent());

        }
        
    }
    else
    {
        // Reached when there is no message and no scope line; the notice appears while no line has
        // been read since the last reader started.
        if (!m_bHadGoodData)
        {
            String sMsg = "No resources to plot, because metrics are excluded.";
            int maxWidth = fm.stringWidth(sMsg);
            int sX = (d.width - maxWidth) / 2;
            int sY = (d.height / 2 - nFontHeight) / 2;

            g.setColor(cStatus);
            g.fillRect(sX - 2, sY - 2, maxWidth + 4, nFontHeight + 4);
            g.setColor(cPing);
            g.drawRect(sX - 2, sY - 2, maxWidth + 4, nFontHeight + 4);
            g.setColor(cPing);
            g.drawString(sMsg, sX, sY + nFontHeight - fm.getDescent());
        }
    }
}

/**
 * Joins consecutive points with straight lines; fewer than two points draw nothing.
 */
private void
drawPolyline(Graphics g, int[] xPoints, int[] yPoints, int nPoints)
{
    for (int i = 0; i < (nPoints-1); i++)
    {
    g.drawLine(xPoints[i], yPoints[i], xPoints[i+1], yPoints[i+1]);
    }
}

/**
 * Two-digit form for clock fields: 7 gives 07.
 */
private String
pad2(int n)
{
    return n < 10 ? "0" + n : Integer.toString(n);
}

/**
 * Returns the insertion index that keeps alTimes ascending, stepping back from numEls past every
 * entry later than time. Example: times 10, 20, 20, 30 and time 20 give 3, after both 20s. Data
 * arriving in order are placed after one comparison.
 */
private synchronized int
findAddLoc(long time, long[] alTimes, int numEls, int [] aiTypes, int iType)
{
    int x = numEls;
    while (x >= 1 && time < alTimes[x-1])
    {
        x--;
    }
    return x;
}

/**
 * Uses the shared arrays and count.
 */
private synchronized int
findAddLoc(long time, int iType)
{
    return findAddLoc(time, m_time, m_num, m_type, iType);
}

/*
** =============================================================================
*/
public void
focusGained(FocusEvent e)
{
    // Each focus gain on a date field adds to its click count, which mouseClicked compares with 1.
    if (e.getSource() == txtBegin || e.getSource() == txtEnd)
    {
    ((DateSelector)e.getSource()).m_nClicked++;
    }
}

/*
** =============================================================================
*/
public void
focusLost(FocusEvent e)
{
    // Losing focus resets the date field's click count to 0.
    if (e.getSource() == txtBegin || e.getSource() == txtEnd)
    {
    ((DateSelector)e.getSource()).m_nClicked = 0;
    }
}

/**
 * Example: data spanning 3,600,000 ms with nPoints 200 and nLeft 30 give 3,600,000 / 170 = 21176
 * ms per column; this value is not rounded to an allowed interval.
 */
private long
getFitToPlotInterval(int nPoints, int nLeft)
{
    // Spreads the whole data span over the available columns. With fewer than two points, no
    // room, or a span too short to give an interval, it falls back to the estimated interval.
    long nTemp = m_num > 1 && (nPoints - nLeft) > 0 ? (m_time[m_num-1] - m_time[0]) / (nPoints - nLeft) : getInterval();
    return nTemp > 0 ? nTemp : getInterval();
}

/**
 * Walks up the parents to the enclosing Frame, giving null when there is none; setCursor(int)
 * catches the failure that follows.
 */
private Frame
getFrame()
{
    Component c;
    for (c = this; c != null; c = c.getParent())
    {
        if (c instanceof Frame)
        {
            return (Frame)c;
        }
    }
    return null;
}

/*
** =============================================================================
*/
private long
getHistoryInterval()
{
    // Maps the selected Interval label to milliseconds; any other label gives -1, which
    // checkInputs rejects.
    String s = lbxInterval.getSelectedItem();
    if (s.equals(i5m))
    {
        return 5 * 60 * 1000;
    }
    if (s.equals(i1m))
    {
        return 60 * 1000;
    }
    if (s.equals(i15s))
    {
        return 15 * 1000;
    }
    if (s.equals(i15m))
    {
        return 15 * 60 * 1000;
    }
    if (s.equals(i30m))
    {
        return 30 * 60 * 1000;
    }
    if (s.equals(i1h))
    {
        return 60 * 60 * 1000;
    }
    if (s.equals(i1d))
    {
        // 86,400,000 ms still fits in int arithmetic.
        return 24 * 60 * 60 * 1000;
    }

    return -1;
}

/*
** =============================================================================
** Builds the history query: &from=<ms>&to=<ms>&interval=<ms>
** =============================================================================
*/
private String
getInputs()
{
    // Custom spans take Begin and End from the date fields; the other spans end now and reach back
    // a fixed length.
    long tBegin, tEnd;

    long interval = getHistoryInterval();           // interval milliseconds

        // Logs the displayed field texts, not the parsed times.
        System.out.println(new Date(System.currentTimeMillis()) + ": plot.getInputs() BT=" + txtBegin.getText() + " ET=" + txtEnd.getText() + " interval=" + interval);

     if (lbxSpan.getSelectedItem().equals(tCustom))
    {
        // Begin is moved back by one interval.
        tBegin = new Date(txtBegin.getText(1)).getTime() - interval;
        tEnd = new Date(txtEnd.getText(1)).getTime();
    }
    else
    {
        Date d = new Date();
        tEnd = d.getTime();

        if (lbxSpan.getSelectedItem().equals(tMonth))
        {
            // 30L keeps the product in long: 30 days are 2,592,000,000 ms, above the int maximum
            // of 2,147,483,647, while a week's 604,800,000 fits in int.
            tBegin = d.getTime() - (30L * 24 * 60 * 60 * 1000);
        }
        else if (lbxSpan.getSelectedItem().equals(tWeek))
        {
            tBegin = d.getTime() - 7 * 24 * 60 * 60 * 1000;
        }
        else if (lbxSpan.getSelectedItem().equals(tHour))
        {
            // One extra interval is reached back only for intervals of 6 minutes or less; 15
            // minutes or more add nothing.
            tBegin = d.getTime() - (60 * 60 * 1000) - (interval > (6 * 60 * 1000) ? 0 : interval);  // add only one interval
        }
        else 
        {
            // Last Day, and any span not matched above, reaches back 24 hours.
            tBegin = d.getTime() - 1 * 24 * 60 * 60 * 1000;
        }
    }

    return "&from=" + tBegin + "&to=" + tEnd + "&interval=" + interval;
}

/*
** =============================================================================
** Estimates the sample interval from the spacing of the latest points of the
** first test type that has data; cached once enough points were seen.
*/
private long
getInterval()
{
    // For the first type, in order 0 to 5, that has samples, it takes up to the 11 newest points
    // and uses five times their mean gap, conformed to an allowed interval. Example: 11 Ping
    // points 15000 ms apart give tSum 150000 over iGot 10, so 5*15000 = 75000, conformed to 60000.
    // With fewer than five gaps the estimate is returned uncached so later data can refine it;
    // with no data it is 15000.
    if (m_lInterval == 0)
    {
    long tSum = 0;
    int x, iGot = 0, iType = -1, iOld = 0, iFirst = -1;
    while ((iFirst == -1) && (iType < 6))
    {
        iType++;
        int nPoints = 0;
        // Scans back from the newest point, counting points of iType; iOld ends on the oldest
        // counted point and iFirst on the next newer one.
        for (x = m_num - 1; x > -1; x--)
        {
            if (nPoints < 11)
            {
                if (m_type[x] == iType)
                {
                    nPoints++;
                    iFirst = iOld;
                    iOld = x;
                }
            }
            else
            {
                break;
            }
        }

        tSum = 0;
        if (iFirst > -1)
        {
            // Adds each gap from the oldest counted point forwards, so tSum telescopes to newest
            // minus oldest.
            for (x = iFirst; x < m_num; x++)
            {
                if (m_type[x] == iType)
                {
                    tSum += (m_time[x]-m_time[iOld]);
                    iGot++;
                    iOld = x;
                }
            }
        }
    }

    if (iGot < 5)
    {
        return (iGot > 0) ? conformInterval((5 * tSum) / iGot) : 15000;
    }
    m_lInterval = conformInterval((5 * tSum) / iGot);
    }

    return m_lInterval;
}

/*
** =============================================================================
*/
private static synchronized int
getScale(int [] []iData, int x, int iEnd, int s)
{
    // Finds the largest value in columns x to iEnd-1, for type s or, when s is negative, all six
    // types, and rounds it up to a scale whose fifth is 5, 10, 20 or 25 times a power of ten.
    // Example: a maximum of 340 gives d = 68, reduced to 6.8 with z = 10, so the fifth is 100 and
    // the scale 500. -1 entries never raise nMax above its start of 0, and a maximum of 0 gives 0.
    int nMax = 0;
    for (; x < iEnd; x++)
    {
        if (s < 0)
        {
            for (int p = 0; p < 6; p++)
            {
                nMax = Math.max(nMax, iData[p][x]);
            }
        }
        else
        {
            nMax = Math.max(nMax, iData[s][x]);
        }
    }

    int nRet = 0;
    double d = (double)nMax/5;
    int z = 1;
    while (d > 25)
    {
        d /= 10;
        z *= 10;
    }
    if (nMax > 0)
    {
        nRet = 5 * (z * (d <= 5 ? 5 : (d <= 10 ? 10 : (d <= 20 ? 20 : 25))));
    }
    return nRet;
}

/*
** =============================================================================
*/
private String
hhmmss(Date d)
{
    // Local clock time of d as HH:mm:ss, used for live scope lines.
    return pad2(d.getHours()) + ":" + pad2(d.getMinutes()) + ":" + pad2(d.getSeconds());
}

/*
** =============================================================================
*/
private int
hitTest(int x, int y)
{
    // Classifies a point: 3 in the control strip at the bottom, 1 in the band below the plot
    // between its left and right edges where the time labels sit, 2 inside the plot, 0 elsewhere;
    // it uses m_r from the last frame with data.
    int iRet = 0;

    if (y >= getSize().height - controlsHeight)
    {
        iRet = 3;
    }
    else if ((y > m_r.y + m_r.height) && (y < getSize().height - controlsHeight) && (x > m_r.x) && (x < (m_r.x + m_r.width)))
    {
            iRet = 1;
    }
    else if (m_r.inside(x, y))
    {
        iRet = 2;
    }

    return iRet;
}

/*
** =============================================================================
*/
public synchronized void
init()
{
    setBackground(cOutBackground);

/*
** SETUP
*/
    setFont(smFont);
    // Both start checked, so the first reader is live and fit-to-plot is on for a later history
    // plot.
    chkLive.setState(true);
    chkFitToPlot.setState(true);
    // Applies the enabled states for the starting live mode.
    doChkLiveEvent();

    // Mouse listeners show help text in the status bar
    lbxSpan.addMouseListener(this);
    txtBegin.addMouseListener(this);
    txtEnd.addMouseListener(this);
    lbxInterval.addMouseListener(this);
    chkLive.addMouseListener(this);
    chkFitToPlot.addMouseListener(this);
    btnOK.addMouseListener(this);

    lbxSpan.addItemListener(this);
    btnOK.addActionListener(this);
    txtBegin.addKeyListener(this);
    txtEnd.addKeyListener(this);
    txtBegin.addFocusListener(this);    
    txtEnd.addFocusListener(this);      
    chkLive.addItemListener(this);
    chkFitToPlot.addItemListener(this);

    // "lbxSpan" only has to be populated once.
    lbxSpan.addItem(tCustom);
    lbxSpan.addItem(tHour);
    lbxSpan.addItem(tDay);
    lbxSpan.addItem(tWeek);
    lbxSpan.addItem(tMonth);

    pnlSpan.add(lbxSpan);
    lblBegin.setBackground(cOutBackground);
    pnlSpan.add(lblBegin);
    pnlSpan.add(txtBegin);
    lblEnd.setBackground(cOutBackground);
    pnlSpan.add(lblEnd);
    pnlSpan.add(txtEnd);

    // Layout the GroupPanels
    GridBagConstraints gbc = new GridBagConstraints();
    // Two GridBag rows: span and interval groups on the first, the live box with OK and the fit
    // box on the second; RELATIVE places a component before the last in its row and REMAINDER ends
    // the row.
    GridBagLayout gridbag = (GridBagLayout)pnlMain.getLayout();

    gbc.weightx = 1;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    GroupPanel gp = new GroupPanel(this, "Time Span", pnlSpan);
    gridbag.setConstraints(gp, gbc);
    pnlMain.add(gp);

    lbxInterval.addItem(i15s);
    lbxInterval.addItem(i1m);
    lbxInterval.addItem(i5m);
    lbxInterval.addItem(i15m);
    lbxInterval.addItem(i30m);
    lbxInterval.addItem(i1h);
    lbxInterval.addItem(i1d);
    // Index 5 of the seven labels is 1 hour.
    lbxInterval.select(5);  // 1 hour

    pnlInterval.add(lbxInterval);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gp = new GroupPanel(this, "Interval", pnlInterval);
    gridbag.setConstraints(gp, gbc);
    pnlMain.add(gp);

    Panel pnlLive = new Panel(new FlowLayout(FlowLayout.CENTER));
    pnlLive.add(chkLive);
    pnlLive.add(btnOK);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gridbag.setConstraints(pnlLive, gbc);
    pnlMain.add(pnlLive);

    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(chkFitToPlot, gbc);
    pnlMain.add(chkFitToPlot);

    // The control panel takes the bottom; the plot is painted directly on the applet above it.
    setLayout(new BorderLayout());
    add("South", pnlMain);

    show();

/*
** END OF SETUP
*/

/*
** READ APPLET PARAMETERS AND START THE READER THREAD
** =============================================================================
*/
    m_data = getParameter("data");
    // The data parameter must contain /data; otherwise indexOf gives -1, substring throws and init
    // ends before the reader starts.
    m_base = m_data.substring(0, m_data.indexOf("/data"));

    m_ip = URLEncoder.encode(getParameter("ip") + "/" + getParameter("name")
    + "(" + getParameter("alias") + ")", StandardCharsets.UTF_8);

    // A reader is started only when none exists.
    if (m_thread == null)
    {
    m_thread = new Thread(this, "reader:" + m_data);
    m_thread.start();
    }

}

/*
** =============================================================================
*/
private String
intervalText()
{
    return intervalText(getInterval());
}

/**
 * Names the interval in its largest whole unit, truncating: 90000 ms gives 1 minute, 7200000 gives
 * 2 hours.
 */
private String
intervalText(long interval)
{
    int nSecs = (int)(interval / 1000);

    return nSecs < 60
    ? nSecs + " second" + plural(nSecs)
    : nSecs < 3600
    ? nSecs/60 + " minute" + plural(nSecs/60)
    : nSecs < 86400
    ? nSecs/3600 + " hour" + plural(nSecs/3600)
    : nSecs/86400 + " day" + plural(nSecs/86400);
}

/*
** =============================================================================
*/
private boolean
isFitToPlot()
{
    // Fit-to-plot applies only to history, so live mode always reports it off.
    if (m_bLive)
    {
        return false;
    }
    return chkFitToPlot.getState();
}

/*
** =============================================================================
*/
public void
itemStateChanged(ItemEvent e)
{
    // Span changes rebuild the Interval choices for that span and select a default; live and fit
    // changes update the controls or repaint.
    if (e.getSource().equals(lbxSpan))
    {
        // Indices follow the order in init: 0 Custom, 1 Last Hour, 2 Last Day, 3 Last Week, 4 Last
        // 30 Days.
        int nSelected = lbxSpan.getSelectedIndex();
    lbxInterval.removeAll();
    if (nSelected > 0)
    {
            txtBegin.setEnabled(false);
            txtEnd.setEnabled(false);

            switch (nSelected)
        {
        // Last Hour: 5, 15 or 30 minutes, default 5 minutes.
        case (1):
            lbxInterval.addItem(i5m);
            lbxInterval.addItem(i15m);
            lbxInterval.addItem(i30m);
            lbxInterval.select(0);
            break;

        // Last Day: default 1 hour.
        case (2):
            lbxInterval.addItem(i15m);
            lbxInterval.addItem(i30m);
            lbxInterval.addItem(i1h);
            lbxInterval.select(2);
            break;

        // Last Week: default 1 hour.
        case (3):
            lbxInterval.addItem(i1h);
            lbxInterval.addItem(i1d);
            lbxInterval.select(0);
            break;

        // Last 30 Days: default 1 day.
        case (4):
            lbxInterval.addItem(i1h);
            lbxInterval.addItem(i1d);
            lbxInterval.select(1);
            break;
        default:
            lbxInterval.addItem(i5m);
            lbxInterval.addItem(i15m);
            lbxInterval.addItem(i30m);
            lbxInterval.addItem(i1h);
            lbxInterval.addItem(i1d);
            lbxInterval.select(3);
            break;
        }
    }
    else
    {
            // Custom enables the date fields and offers every interval from 5 minutes to 1 day,
            // default 1 hour; 15 seconds and 1 minute appear only in the list built by init.
            txtBegin.setEnabled(true);
            txtEnd.setEnabled(true);
        lbxInterval.addItem(i5m);
        lbxInterval.addItem(i15m);
        lbxInterval.addItem(i30m);
        lbxInterval.addItem(i1h);
        lbxInterval.addItem(i1d);
        lbxInterval.select(3);
    }
    }
    else if (e.getSource() == chkLive)
    {
        doChkLiveEvent();
    }
    else if (e.getSource() == chkFitToPlot)
    {
        repaint(50);
    }
}

/*
** =============================================================================
*/
public void
keyPressed(KeyEvent e)
{
    // Up and down arrows step the date field under the caret; every other key except left, right,
    // tab and shift is consumed.
    if (e.getSource() == txtBegin || e.getSource() == txtEnd)
    {
        DateSelector txt = (DateSelector)e.getSource();
        int n = e.getKeyCode();

        if (n == KeyEvent.VK_UP)
    {
        txt.doIncrement();
    }
        else if (n == KeyEvent.VK_DOWN)
    {
        txt.doDecrement();
    }
        else if (n != KeyEvent.VK_RIGHT &&
             n != KeyEvent.VK_LEFT &&
             n != KeyEvent.VK_TAB &&
             n != KeyEvent.VK_SHIFT)
    {
        e.consume();
    }
    }
}

public void
keyReleased(KeyEvent e)
{
}

public void
keyTyped(KeyEvent e)
{
}

// moves the scope to the nearest column that has samples
private int
mapScope(int nTmp, int[][] iSamples)
{
    // Converts the scope from a right-counted position to a column index; if Ping has no samples
    // there, it searches outward, right then left at each distance, and returns the nearest column
    // with samples, counted from the right again. Example: 200 columns and nTmp 5 give index 194;
    // if 194 is empty and 195 has samples the result is 4. With no samples anywhere it keeps nTmp,
    // and an index outside the columns throws and gives -1.
    int newScope = iSamples[0].length - 1 - nTmp;

    try
    {
    if (iSamples[0][newScope] == 0)
    {
        int i1, i2, nLooks = Math.max(newScope, nTmp);

        for (int i = 0; i < nLooks; i++)
        {
        i1 = newScope+i;
        i2 = newScope-i;
            if (i1 < iSamples[0].length && iSamples[0][i1] > 0)
        {
            return iSamples[0].length - 1 - i1;
        }
            else if (i2 >= 0 && iSamples[0][i2] > 0)
        {
            return iSamples[0].length - 1 - i2;
        }
        }
        return nTmp;
    }

    return nTmp;
    }
    catch(Exception e)
    {
    }
    return -1;
}

/*
** =============================================================================
*/
public void
mouseClicked(MouseEvent e)
{
    // A right click steps the date field under the caret down; a left click steps it up once the
    // field's click count is above 1. The first click on a field only clears m_bFirst.
    if (e.getSource() == txtBegin || e.getSource() == txtEnd)
    {
    DateSelector txt = (DateSelector)e.getSource();
/*
** This should only happen the first time that the TextField gets focus.
*/
    if (txt.m_bFirst)
    {
        txt.m_bFirst = false;
    }
    else
    {
        txt.m_nClicked++;
    }

    // Modifiers must equal the right-button mask exactly, so a right click with a key held goes to
    // the left-click branch.
    if (e.getModifiers() == MouseEvent.BUTTON3_MASK)  // RIGHT mouse button
    {
        txt.doDecrement();
    }
    else if (txt.m_nClicked > 1) // left mouse button
    {
        txt.doIncrement();
    }
    }
}

/*
** =============================================================================
*/
private Point m_down = new Point(0, 0);

/**
 * Hit area and interval recorded at mouse down; a drag measures against them.
 */
private int m_nDownHit;
private long m_lDownInterval;

public boolean
mouseDown(Event e, int x, int y)
{
    // Handles the press as a drag at the same point, so a press inside the plot sets the scope at
    // once.
    m_down = new Point(x, y);
    m_nDownHit = hitTest(x, y);
    m_lDownInterval = getInterval();

    return mouseDrag(e, x, y);
}

/**
 * Below the plot the interval scales with the ratio of the press distance to the current distance
 * from the plot's right edge, so dragging toward the edge widens the columns. Example: pressing
 * 100 pixels from the edge at 60000 ms and dragging to 50 pixels gives 120000. Inside the plot the
 * drag moves the scope.
 */
public boolean
mouseDrag(Event e, int x, int y)
{
    if ((m_nDownHit == 1) && !isFitToPlot())
    {
        long m = (m_r.x+m_r.width - m_down.x) * m_lDownInterval;
        // At least 1, so dragging onto or past the edge cannot divide by zero.
        long t = Math.max(1, (m_r.x+m_r.width - x));
        long curInt = getHistoryInterval();
        // Adding t/2 rounds the quotient; in history mode the interval never drops below the
        // selected history interval.
        long a = Math.max(conformInterval((m + (t / 2)) / t), m_bLive ? 0 : curInt);
        // In history mode, with more than one sample, a value longer than the whole data span is
        // replaced by that span, conformed.
        if (a != curInt && !m_bLive && m_num > 1 && (a > (m_time[m_num-1] - m_time[0])))
        {
            a = conformInterval(m_time[m_num-1] - m_time[0]);
        }
        setInterval(a);
        setStatus("Summarize by " + intervalText());
    }
    else if (m_nDownHit == 2)
    {
        // Columns counted from the plot's right edge in 3-pixel steps, never negative.
        setScope(Math.max(0, ((m_r.x+m_r.width-2-2+3 - x) / 3)));
    }
    // setCursor returns true, marking the event handled.
    return setCursor(x, y);
}

/*
** =============================================================================
*/
public void
mouseEntered(MouseEvent e)
{
    // Shows help text for the control under the mouse in the status line.
    Component c = e.getComponent();
    if (c.equals(lbxSpan))
    {
        showStatus("Select the time span to be covered by a new plot.  Choose '[Custom]' if you want to use a specific begin/end time.");
    }
    else if (c.equals(txtBegin))
    {
        showStatus("Use the up/down arrows keys or left/right mouse clicks to set the beginning time of the period to be covered by a new plot.");
    }
    else if (c.equals(txtEnd))
    {
        showStatus("Use the up/down arrows keys or left/right mouse clicks to set the ending time of the period to be covered by a new plot.");
    }
    else if (c.equals(lbxInterval))
    {
        showStatus("Select the summarization interval to be used for a new plot.");
    }
    else if (c.equals(chkLive))
    {
        showStatus("Check to retrieve live plot data.  Uncheck to retrieve historical data, as defined above.");
    }
    else if (c.equals(btnOK))
    {
        showStatus("Click to request a new plot -- live or historical, depending on whether or not 'Plot Live Data' is checked.");
    }
    else if (c.equals(chkFitToPlot))
    {
        showStatus("Check to fit data time span to the plot. Uncheck to allow changes to displayed summary interval.");
    }
    else
    {
        showStatus("");
    }
}

public void
mouseExited(MouseEvent e)
{
    getAppletContext().showStatus("");
}

/*
** =============================================================================
*/
public boolean
mouseMove(Event e, int x, int y)
{
    return setCursor(x, y);
}

public void
mousePressed(MouseEvent e)
{
}

public void
mouseReleased(MouseEvent e)
{
}

/*
** =============================================================================
*/
public boolean
mouseUp(Event e, int x, int y)
{
    // Ends the drag: the summarize message and the scope line with its status box disappear.
    m_nDownHit = 0;
    setStatus(null);
    setScope(-1);
    return setCursor(x, y);
}

/*
** =============================================================================
*/
private String
num(float f)
{
    // Negative values, such as the -1 render uses for empty columns, print as ?.
    return f >= 0 ? nf.format(f) : "?";
}

private String
num(int i)
{
    return i >= 0 ? Integer.toString(i) : "?";
}

/*
** Graphics  =============================================================================
*/
public void
paint(Graphics g)
{
    // Double-buffers: paints the background and then the frame from doPaint into an offscreen
    // image the size of the clip area, then copies it. Any exception, for example from a null clip
    // rectangle, is logged and the frame is skipped.
    try
    {
        Dimension d = size();
        Rectangle r = g.getClipRect().intersection(new Rectangle(0, 0, d.width, d.height));
        Image img = createImage(r.width, r.height);
        Graphics g2 = img.getGraphics();
        // Translating by the clip origin lets doPaint draw in applet coordinates.
        g2.translate(-r.x, -r.y);
        g2.clipRect(r.x, r.y, r.width, r.height);
        g2.setColor(getBackground());
        g2.fillRect(0, 0, d.width, d.height);
        g2.setColor(getForeground());
        doPaint(g2);
        g.drawImage(img, r.x, r.y, r.width, r.height, null);
        g2.dispose();
        // Example: a 600 by 400 repaint adds 240,000 pixels, so collection is requested on every
        // ninth such repaint.
        m_nSmooth += (r.width * r.height);
        if (m_nSmooth > 2000000)
        {
            m_nSmooth = 0;
            System.gc();
        }
    }
    catch (Exception e) { System.out.println(new Date(System.currentTimeMillis()) + ": plot.paint() exception:" + e.getMessage()); }
}

/*
** =============================================================================
*/
private synchronized void
render(int[][] iData, int[][] iLoss, int[][] nSamples, long tStart, long interval, float[] snmpbandin, float[] snmpbandou)
{
    // Buckets each sample inside the plotted window by column and type, then turns the sums into
    // outputs: mean latency over answered samples or -1, loss as a percentage or -1, and the total
    // count. Live loss is lost samples over all samples; history loss is the summed error over all
    // samples. Example: Ping latencies 20 and 30 plus one lost sample in a column give latency 25,
    // live loss 1*100/3 = 33 and 3 samples.
    int x;
    // Window end, exclusive; samples outside tStart up to tEnd are ignored.
    long tEnd = tStart + (iData[0].length * interval);

// create local arrays
    int p;
    int iData1[][] = new int [6][iData[0].length];
    int iLoss1[][] = new int [6][iData[0].length];
    int nSamples1[][] = new int [6][iData[0].length];
    int iErr1[][] = new int [6][iData[0].length];

    for (x = 0; x < m_num; x++)
    {
        if (m_time[x] >= tStart && m_time[x] < tEnd)
        {
            // The range check above keeps this index between 0 and length-1.
            int i = (int)((m_time[x] - tStart) / interval);

            if (m_ms[x] == -1)
            {
                iLoss1[m_type[x]][i]++;
            }
            else
            {
                iData1[m_type[x]][i] += m_ms[x];
                nSamples1[m_type[x]][i]++;
            }

            if (!m_bLive)
            {
                iErr1[m_type[x]][i] += m_err[x];
            }

            // Bandwidth sums only Router samples, into one row per column.
            if (m_type[x] == 5)
            {
                snmpbandin[i] += m_snmpbandwidthin[x];
                snmpbandou[i] += m_snmpbandwidthou[x];
            }
        }
    }

    for (p = 0; p < 6; p++)
    {
    for (x = 0; x < iData[0].length; x++)
    {
        int n = nSamples1[p][x];
        int l = iLoss1[p][x];
        int m = n + l;
        int e = iErr1[p][x]; // summed error for history data

        iData[p][x] = n > 0 ? iData1[p][x] / n : -1;

        if (m_bLive)
            {
                iLoss[p][x] = m > 0 ? (l * 100) / m : -1;
            }
            else
            {
                iLoss[p][x] = m > 0 ? e / m : -1;
            }

        nSamples[p][x] = m;

        if (p == 5 && m > 0)
        {
            // the bandwidth in and out are the mean over the bucket's router samples
            snmpbandin[x] /= m;
            snmpbandou[x] /= m;
        }

/*
** This is when there are data points but no MS or Loss !!!! Ping missing means 100% loss.
*/
        if (iData[p][x] == -1 && iLoss[p][x] == -1 && nSamples[p][x] != 0)
        {
                iLoss[p][x] = 100;
        }
    }
    }
}

/**
 * Returns a new array of length len holding the old values; added slots are zero.
 */
private static float []
resize(float [] x, int len)
{
    float y [] = new float [len];
    System.arraycopy(x, 0, y, 0, Math.min(x.length, len));
    return y;
}

private static int []
resize(int [] x, int len)
{
    int y [] = new int [len];
    System.arraycopy(x, 0, y, 0, Math.min(x.length, len));
    return y;
}

private static long []
resize(long [] x, int len)
{
    long y [] = new long [len];
    System.arraycopy(x, 0, y, 0, Math.min(x.length, len));
    return y;
}

/*
** =============================================================================
*/
public void
run()
{
    // Reader thread: opens m_data against the document base and reads lines until the stream ends,
    // a stop is requested or OK starts another reader. Each line holds time, type and latency,
    // then two bandwidth values for type 5, then in history an optional error value; parsed
    // samples go to add or addh, and a repaint follows each line.
    String                sLine;
    int                     iType = 0, iStage = 0, iMS = 0;
    long                 tTime;
    float             snmpbandwidthin, snmpbandwidthou;
    BufferedReader       in = null;

    m_bRunning = true;
    // Format settings for num(float), set before any line is read.
    nf.setMaximumFractionDigits(2);
    nf.setGroupingUsed(false);

    try
    {
    System.out.println(new Date(System.currentTimeMillis()) + ": plot.run starting with " + m_data);

    in = m_in = new BufferedReader(new InputStreamReader(
        new URL(getDocumentBase(), m_data).openStream()));

    // readLine is tested before m_bRunning, so one more line may be read after a stop request.
    // A thread that OK has replaced reads its own reply and stops once m_thread names another.
    while ((sLine = in.readLine()) != null && m_bRunning && m_thread == Thread.currentThread())
    {
        try
        {
            // Any line, even nodata or a malformed one, counts as data arriving.
            m_bHadGoodData = true;

            // iStage records how far parsing got, for the log messages.
            iStage = 0;

            StringTokenizer        st = new StringTokenizer(sLine, ",");
            int                    iTokens = st.countTokens();
// nodata lines are only logged.
if (sLine.equals("nodata"))
{
                System.out.println(new Date(System.currentTimeMillis()) + ": plot.run " + (m_bLive?" live":" history") + " nodata");
}
else if (iTokens > 2)
    {
            iStage = 1;
        tTime = Long.parseLong(st.nextToken());

            iStage = 2;
        iType = Integer.parseInt(st.nextToken());
            iStage = 3;
        iMS = Integer.parseInt(st.nextToken());

        iStage = 4;
        // Type 5 lines carry two more fields; a missing one throws, and the line is logged and
        // skipped.
        if (iType == 5)
        {
        snmpbandwidthin = Float.valueOf(st.nextToken()).floatValue();
            snmpbandwidthou = Float.valueOf(st.nextToken()).floatValue();
        }
        else
        {
        snmpbandwidthin = 0;
        snmpbandwidthou = 0;
        }

            iStage = 5;
        if (m_bLive)
        {
        add(tTime, iMS, iType, snmpbandwidthin, snmpbandwidthou);
        }
        else
        {
        // History lines may end with an error value; without it the sample's error is 0.
        int iErr = (st.hasMoreTokens()) ? Integer.parseInt(st.nextToken()) : 0;
            iStage = 6;
        addh(tTime, iMS, iErr, iType, snmpbandwidthin, snmpbandwidthou);
        }

            System.out.println(new Date(System.currentTimeMillis()) + ": plot.run(" +
            iStage + ") type=" + iType + (m_bLive?" live":" history") + " data");
    }
    else
    {
            System.out.println(new Date(System.currentTimeMillis()) + ": plot.run(" +
            iStage + ") type=" + iType + (m_bLive?" live":" history")
            + " fields less than three with: " + sLine);
    }

        // A delayed repaint lets AWT merge the requests of quickly arriving lines into fewer
        // frames.
        repaint(200);
    }
    catch (Exception e)
    {
            // A bad number or missing field skips only this line; reading continues.
            System.out.println(new Date(System.currentTimeMillis()) + ": plot.run(" +
            iStage + ") type=" + iType + (m_bLive?" live":" history")
            + " problem with: " + sLine);
    }
    }

    // Posted only by the current reader, so a replaced reader cannot set a message over the new
    // run.
    if (!m_bHadGoodData && m_thread == Thread.currentThread())
    {
    setStatus(" History data for the specified time span is not available. You may need to wait a few minutes and try again. ");
    }

        System.out.println(new Date(System.currentTimeMillis()) + ": plot.run finishing with " + m_data);
    }
    catch(Exception e)
    {
    // Failures opening or reading the stream end the reader; m_in is null only while no stream has
    // been opened yet.
    if (m_in == null)
    {
        System.out.println(new Date(System.currentTimeMillis()) + ": plot.run() close of connection");
    }
    else
    {
        System.out.println(new Date(System.currentTimeMillis()) + ": plot.run() problem with dis: " + e.getMessage());
    }
    }

    try { in.close(); } catch(Exception e) {}
    // Under the applet lock, so the check and cleanup cannot interleave with actionPerformed
    // replacing m_thread.
    synchronized (this)
    {
    if (m_thread == Thread.currentThread())     // not once OK has started another reader
    {
        cleanup();
    }
    }
}

/*
** =============================================================================
*/
private static String
plural(int n)
{
    // Adds s only above 1, so 0 gives the singular.
    return n > 1 ? "s" : "";
}

/*
** =============================================================================
*/
private void
setCursor(int i)
{
    // Changes the frame cursor; any failure, including a missing Frame, is ignored.
    try { getFrame().setCursor(i); } catch(Exception e) {}
}

/*
** =============================================================================
*/
private boolean
setCursor(int x, int y)
{
    // While a drag is active its starting area decides, otherwise the area under the mouse.
    int iMouseDown = m_nDownHit;
    int iHit = hitTest(x, y);
    int h = (iMouseDown > 0) ? iMouseDown : iHit;

    // Resize cursor over the interval band unless fit-to-plot is on, and while dragging the scope;
    // hand over the plot; default elsewhere.
    setCursor(h == 1 && !isFitToPlot() ? Frame.E_RESIZE_CURSOR :
    iMouseDown == 2 ? Frame.E_RESIZE_CURSOR :
    iHit == 2 ? Frame.HAND_CURSOR :
    Frame.DEFAULT_CURSOR);

    // Hint for the area in effect; the scope hint is hidden when fit-to-plot is on.
    showStatus(h == 1 ? "Drag to change summary interval." :
    h == 2 && !isFitToPlot() ? "Drag to scope values." : "");

    return true;
}

/*
** =============================================================================
*/
private void
setInterval(long l)
{
    // Stores and repaints only on a real change; the comparison through getInterval may first
    // compute and cache an estimate.
    if (l != getInterval())
    {
        m_lInterval = l;
        repaint();
    }
}

/*
** =============================================================================
*/
private void
setScope(int i)
{
    // Repaints only when the scope column changes, so moving within one column does not redraw.
    if (i != m_nScope)
    {
        m_nScope = i;
        repaint();
    }
}

/*
** =============================================================================
*/
private void
setStatus(String s)
{
    // Concatenating with an empty string lets null take part in the comparison without a check; an
    // unchanged message causes no repaint.
    if (!("" + m_status[0]).equals("" + s))
    {
        m_status[0] = s;
        repaint(50);
    }
}

/*
** =============================================================================
*/
private synchronized void
trim()
{
        // Example: m_num 1001 with 30 entries older than five minutes gives x = 30, above GROW and
        // below m_num, so the 20 oldest entries go and 981 remain.
        long tCutoff = System.currentTimeMillis() - 300000; // time now minus 5 minutes
    int x = 0;

    while (x < m_num && tCutoff > m_time[x]) x++;

    // Nothing is dropped when 20 or fewer entries are old, or when all entries are old.
    if (x > GROW && x < m_num)
    {
        // Drops exactly GROW entries from the front, not every old one, so each call frees one
        // growth step.
        System.arraycopy(m_time, GROW, m_time, 0, m_num - GROW);
        System.arraycopy(m_ms, GROW, m_ms, 0, m_num - GROW);
        System.arraycopy(m_type, GROW, m_type, 0, m_num - GROW);
        System.arraycopy(m_snmpbandwidthin, GROW, m_snmpbandwidthin, 0, m_num - GROW);
        System.arraycopy(m_snmpbandwidthou, GROW, m_snmpbandwidthou, 0, m_num - GROW);

        // adjust num
        m_num -= GROW;
    }
}

/**
 * Skips the default background clear, since paint covers the whole clip area from an offscreen
 * image.
 */
public void
update(Graphics g)
{
    paint(g);
}

/**
 * Scans all entries of iType and logs an error line when one is older than the one before; data
 * are left unchanged.
 */
private void
validateTimes(int iType)
{
    long    tOld = 0;
    for (int x = 0; x < m_num; x++)
    {
        if (m_type[x] == iType)
        {
        long    tTime = m_time[x];
            if (tTime < tOld)
            {
            System.out.println(new Date(System.currentTimeMillis()) + ": plot" + "validateTimes(int) *****ERROR");
            }
            tOld = tTime;
        }
    }
}

/*
** =============================================================================
*/
static class GroupPanel
extends Panel
{
    /**
     * GroupPanel draws a titled, etched border around the component it holds; insets reserves the
     * room the border and title need.
     */
    plot owner;

    private String                         m_name;

    /**
     * The component fills the area inside the insets.
     */
    public
    GroupPanel(plot owner, String name, Component comp)
    {
        this.owner = owner;
    setLayout(new BorderLayout());
    m_name = name;
    add("Center", comp);
    }

    /**
     * The top inset is one font height and the others one letter A wide, each rounded up to even
     * so the border can sit halfway in.
     */
    public Insets
    insets()
    {
        FontMetrics fm = getFontMetrics(getFont());
        int hgt = rup(fm.getHeight());
    int wid = rup(fm.stringWidth("A"));
    return new Insets(hgt, wid, wid, wid);
    }

        /**
         * Rounds up to even: 15 gives 16, 14 stays 14.
         */
        private int
        rup(int n)
        {
            return ((n + 1) / 2) * 2;
        }

    public void
    paint(Graphics g)
    {
        FontMetrics fm = g.getFontMetrics();
        Dimension d = size();
        Insets ins = insets();
    // The border runs at half the insets; a white rectangle offset by one pixel under a gray one
    // gives the etched look.
    int l = (ins.left / 2) - 1;
    int t = (ins.top / 2) - 1;
    int w = d.width - (ins.left + ins.right) / 2;
    int h = d.height - (ins.top + ins.bottom) / 2;

    g.setColor(Color.white);
    g.drawRect(l, t, w+1, h+1);
    g.drawRect(l+1, t+1, w, h);
    g.setColor(Color.gray);
    g.drawRect(l, t, w, h);
        g.setColor(getBackground());
        // A background strip behind the title breaks the top border line so the name reads over
        // it.
        g.fillRect(ins.left, 0, fm.stringWidth(m_name) + 3, ins.top);
    g.setColor(Color.black);
    g.drawString(m_name, ins.left+1, fm.getAscent());
    }
}

/*
** =============================================================================
*/
static class DateSelector
extends TextField
{
    /**
     * DateSelector is a text field whose value is stepped field by field, month, day, two-digit
     * year, hour and minute, by arrow keys or clicks; its text is rebuilt from those fields.
     */
    plot owner;

    private String[]                m_Months;
    /**
     * Days per month; February's length is refreshed from the year whenever a step may change it.
     */
    private int[]                   m_MonthDays;
    /**
     * Current value of each field: month 0 to 11, day from 1, year 0 to 99 after 2000, hour,
     * minute.
     */
    private int[]                   m_Idx;
    /**
     * Upper bounds for month, year, hour and minute; the day uses m_MonthDays instead, so its slot
     * stays 0.
     */
    private int[]                   m_Len;
    private int                     m_Pos;

    /**
     * Click and focus count kept by the plot's listeners; a left click steps the field only above
     * 1.
     */
    public int m_nClicked;
    /**
     * True until the first click on the field, which only clears it.
     */
    public boolean m_bFirst;

    public DateSelector(plot owner, Date d)
    {
        this.owner = owner;

    m_Months     = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
    m_MonthDays  = new int[]    {31  ,28   ,31   ,30   ,31   ,30   ,31   ,31   ,30   ,31   ,30   ,31   };
    m_Idx        = new int[5];
    m_Len        = new int[5];
    m_Pos        = 0;
    m_nClicked   = 0;
    m_bFirst     = true;

    m_MonthDays[1] = isLeapYear(d.getYear() + 1900) ? 29 : 28;  // getYear() counts from 1900

    m_Idx[0] = d.getMonth();
    m_Idx[1] = d.getDate();
    m_Idx[2] = d.getYear() % 100; // two-digit year; 2000 is added when formatting
    m_Idx[3] = d.getHours();
    m_Idx[4] = d.getMinutes();

    m_Len[0] = 12;
    m_Len[2] = 100;
    m_Len[3] = 24;
    m_Len[4] = 60;

    setColumns(15);
        // Shows the stored fields; getText is overridden, so this sets the formatted value.
        setText(getText());
    }

    /**
     * Only the stored fields change here; the text is rebuilt on the next step.
     */
    public void
    setDate(Date d)
    {
        m_Idx[0] = d.getMonth();
        m_Idx[1] = d.getDate();
        m_Idx[2] = d.getYear() % 100;
        m_Idx[3] = d.getHours();
        m_Idx[4] = d.getMinutes();
    }

    /**
     * Divisible by 4 but not by 100, or divisible by 400.
     */
    private boolean
    isLeapYear(int n)
    {
        return n % 4 != 0 ? false : n % 100 != 0 ? true : n % 400 == 0;
    }

    /*
    ** =============================================================================
    */
    private String
    formatNumber(int nDigits, int n)
    {
        // Left-pads with zeros: (2, 7) gives 07.
        String s = String.valueOf(n);
    while (s.length() < nDigits) s = "0" + s;
    return s;
    }

    /*
    ** =============================================================================
    */
    public String
    getText()
    {
        // Display form: month name, two-digit day, four-digit year, then hour and minute.
        // Overriding TextField.getText means callers get this value, not the raw field text.
        return m_Months[m_Idx[0]] + " " + formatNumber(2, m_Idx[1]) + ", " + (2000 + m_Idx[2]) + "  " + formatNumber(2, m_Idx[3]) + ": " + formatNumber(2, m_Idx[4]);
    }

    public String
    getText(int format)
    {
    // Format 1 is year/month/day hour:minute:00 with months counted from 1, the form checkInputs
    // and getInputs parse; any other format gives an empty string.
    if (format == 1)
        return (2000 + m_Idx[2]) + "/" + formatNumber(2, m_Idx[0] + 1) + "/" + formatNumber(2, m_Idx[1]) + " " + formatNumber(2, m_Idx[3]) + ":" + formatNumber(2, m_Idx[4]) + ":00";

    return "";
    }

    /*
    ** =============================================================================
    */
    private void
    doIncrement()
    {
        int i, n;
        // Steps the field under the caret up, stopping at its maximum instead of wrapping.
        n = getCaretPosition();
    // Caret ranges map to fields of the display text: up to 4 month, up to 8 day, up to 14 year,
    // up to 18 hour, beyond that minute.
    i = n <= 4 ? 0 : n <= 8 ? 1 : n <= 14 ? 2 : n <= 18 ? 3 : 4;
    // The day's maximum is the month's length; the other fields use m_Len minus 1.
    int nLast = (i != 1) ? m_Len[i] - 1 : m_MonthDays[m_Idx[0]];
    m_Idx[i] += m_Idx[i] < nLast ? 1 : 0;
    // Refreshes February's length for the stored year.
    m_MonthDays[1] = isLeapYear(2000 + m_Idx[2]) ? 29 : 28;
    // if the month or year have changed then check the day to make sure that it is still OK
    if ((i == 0 || i == 2) && m_Idx[1] > m_MonthDays[m_Idx[0]])
    {
        m_Idx[1] = m_MonthDays[m_Idx[0]];
    }

        // caret position is adjusted by one on Netscape and Sun VMs
    int nCaret = n + ((System.getProperty("java.vendor").toLowerCase().indexOf("netscape") >= 0 || System.getProperty("java.vendor").toLowerCase().indexOf("sun") >= 0) ? 1 : 0);

        setText(getText());

        setCaretPosition(nCaret);
    }

    /*
    ** =============================================================================
    */
    public void
    doDecrement()
    {
        // Steps the field under the caret down, stopping at 1 for the day and 0 for the others.
        int i, n;
    n = getCaretPosition();
    i = n <= 4 ? 0 : n <= 8 ? 1 : n <= 14 ? 2 : n <= 18 ? 3 : 4;
    int nFirst = i == 1 ? 1 : 0;
    m_Idx[i] -= m_Idx[i] > nFirst ? 1 : 0;
    m_MonthDays[1] = isLeapYear(2000 + m_Idx[2]) ? 29 : 28;
    // if the month or year have changed then check the day to make sure that it is still OK
    if ((i == 0 || i == 2) && m_Idx[1] > m_MonthDays[m_Idx[0]])
    {
        m_Idx[1] = m_MonthDays[m_Idx[0]];
    }
        setText(getText());

        // caret position is adjusted by one on Netscape and Sun VMs
        setCaretPosition(n - ((System.getProperty("java.vendor").toLowerCase().indexOf("netscape") >= 0 || System.getProperty("java.vendor").toLowerCase().indexOf("sun") >= 0) ? 1 : 0));
    }
}

}
