import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

/**
 * Applet that fetches one trace record at a time from the server and draws it as a table of COLS
 * columns whose widths can be dragged.
 */
public class VPTraceReader extends Applet implements Runnable
{
  private static final int COLS = 7;
	private	String[]		m_lines;
	private String[][]	m_table;
	private	String			m_title;
	private String			m_for = "";
	private int[]				m_colWidths = new int[COLS];
	private	int[]				m_colPositions = new int[COLS];
	private int					m_tw;

	private boolean			m_bDoneInit = false;	// whether we've handled getArgs et al yet

	private	BufferedReader	m_brrecordIn;

	private	Thread			m_tRec;
	private	Thread			m_tManager;

	private	long			m_current;
	private String			m_toGet;

	private Panel				m_nav = new Panel();

	private Button			m_rNext = new Button("Next trace >>");
	private	Button			m_rPrev = new Button("<< Previous trace");
	private	Button			m_rShow = new Button("Show");

	private	TextField		m_fDate = new TextField(10);
	private	TextField		m_fTime = new TextField(8);

	private Rectangle[]	m_colLines;
	private	int					m_downCol = -1;

private	Scrollbar	m_vScroll = new Scrollbar();

	private static final int		m_rowHeight = 15;
	private static final Color	cY = new Color(255, 255, 204);
	private static final Color	cHeader = new Color(153, 204, 204);
	private static final Color	cNA = new Color(153, 102, 204);

public boolean action(Event evt, Object arg)
{
	if ((evt.target == m_rPrev) && (m_current > 0))
	{
		getPrev();
	}
	else if (evt.target == m_rNext)
	{
		getNext();
	}
	else if (evt.target == m_rShow)
	{
		// Any parse failure, such as a missing token or non-numeric text, is swallowed and nothing
		// is fetched.
		try
		{
			StringTokenizer	st = new StringTokenizer(m_fDate.getText(), "/\\:.-");
			int							vals[] = new int[6];

			// Date.setYear takes years since 1900, so 2005 is stored as 105; setMonth below is
			// zero based, so month 3 becomes 2.
			vals[0] = Integer.parseInt(st.nextToken()) - 1900;
			vals[1] = Integer.parseInt(st.nextToken());
			vals[2] = Integer.parseInt(st.nextToken());

			st = new StringTokenizer(m_fTime.getText(), ":.");

			vals[3] = Integer.parseInt(st.nextToken());
			vals[4] = Integer.parseInt(st.nextToken());
			vals[5] = Integer.parseInt(st.nextToken());

			Date	d = new Date(0);	// whole seconds, and day 1 while the month is set

			d.setYear(vals[0]);
			d.setMonth(vals[1] - 1);
			d.setDate(vals[2]);
			d.setHours(vals[3]);
			d.setMinutes(vals[4]);
			d.setSeconds(vals[5]);

			// The typed time is sent with "+", so the server is asked for the record at or after
			// that moment.
			setRecord(d.getTime(), true);
		}
		catch (Exception e)
		{
		}
	}

	return true;
}

private void drawString(Graphics g, String s, int x, int y)
{
	if (s  != null)
	{
		// Text from ";;?" onward is dropped, but only when the marker is not at position 0.
		int		n = s.indexOf(";;?");

		if (n > 0)
		{
			s = s.substring(0, n);
		}

		// A leading '?' marks a value drawn in cNA; a lone "?" has length 1 and is drawn as is.
		if ((s.length() > 1) && (s.charAt(0) == '?'))
		{
			s = s.substring(1);

			Color		c = g.getColor();

			g.setColor(cNA);
			g.drawString(s, x, y);
			g.setColor(c);
		}
		else
		{
			g.drawString(s, x, y);
		}
	}
}
/*
	returns the value for the named argument, looking in the HTML document for a query string
	or as a parameter.
*/
public String	getArg(String arg)
{
	String	db = getDB();
	int			p = db.indexOf('?');

	if (p > 0)
	{
		// The leading "&" lets the first parameter match "&name=" just like later ones.
		db = "&" + db.substring(p + 1);
		int		n = db.indexOf('#');
		if (n > 0)
		{
			db = db.substring(0, n);
		}

		String	query = "&" + arg + "=";
		int			n1 = db.indexOf(query);

		if (n1 >= 0)
		{
			db = db.substring(n1 + query.length());
			n1 = db.indexOf('&');

			// The value runs to the next '&' or to the end of the string; a key that appears twice
			// yields its first value.
			if (n1 > 0)
			{
				db = db.substring(0, n1);
			}
		}
		else
		{
			db = null;
		}
	}
	else
	{
		// Only when the page address has no query string does the applet parameter of that name
		// get used.
		db = getParameter(arg);
	}

	return db;
}

private int getCol(int x, int y)
{
	int		r = -1;						// no column was hit

	if (m_colLines != null)
	{
		for (int i = 0; i < COLS; i++)
		{
			if (m_colLines[i].contains(x, y))
			{
				r = i;						// this column was hit
				break;						// and stop now
			}
		}
	}

	return r;
}

private String	getDB()
{
	String	db	= getDocumentBase().toString();

	// Encoded '?', '&' and '=' are decoded first so that a query passed in escaped form is still
	// found by getArg.
	db = replace(db, "%3F", "?");
	db = replace(db, "%26", "&");
	db = replace(db, "%3D", "=");

	if (db.indexOf('?') >= 0)
	{
		// this MAY work !!
	}
	else
	{
		try
		{
			// ask the browser for the page location
			JSObject	mw = JSObject.getWindow(this);
			JSObject	md = (JSObject)mw.getMember("document");
			JSObject	ml = (JSObject)md.getMember("location");

			db = ml.getMember("href").toString();
		}
		catch (Throwable t)
		{
			// give up
			db = "";
		}
	}

	return db;
}

private	void getNext()
{
	setRecord(m_current + 1, true);
}

private void getPrev()
{
	// A "-" suffix asks for the record before m_current.
	setRecord(m_current - 1, false);
}

/*
	used to lookup the current stringwidth of a particular string for a particular Graphics.
*/
private	int	getStringWidth(Graphics g, String s)
{
	int	w = 0;

	FontMetrics	m = g.getFontMetrics();

	if (m != null)
	{
		w = m.stringWidth(s);
	}
	else	// don't know it
	{
		// ok, lets try another method
		Font	f = g.getFont();
		int		sz = (f == null) ? 12 : f.getSize();

		// Rough fallback: every character is assumed as wide as the font size, 12 when no font is
		// set.
		w = s.length() * sz;
	}

	return w;
}

public boolean handleEvent(Event evt)
{
	if (evt.id == Event.WINDOW_DESTROY)
	{
		return false;
	}
	else if	
	(
		(evt.id == Event.SCROLL_ABSOLUTE) ||
		(evt.id == Event.SCROLL_BEGIN) ||
		(evt.id == Event.SCROLL_END) ||
		(evt.id == Event.SCROLL_LINE_DOWN) ||
		(evt.id == Event.SCROLL_LINE_UP) ||
		(evt.id == 1021) ||
		(evt.id == Event.SCROLL_PAGE_DOWN) ||
		(evt.id == Event.SCROLL_PAGE_UP)
	)
	{
		repaint();
	}

	return super.handleEvent(evt);
}

public void init()
{
	if (!m_bDoneInit)
	{
		m_vScroll.setEnabled(false);
		m_vScroll.setUnitIncrement(20);

		Panel			p = new Panel();

		p.add(new Label("Go to date:"));
		p.add(m_fDate);
		p.add(new Label("   Time:"));
		p.add(m_fTime);
		p.add(m_rShow);

		Label	l = new Label("<-- Select trace to display -->");

		l.setAlignment(Label.CENTER);
		m_nav.setBackground(new Color(225, 225, 225));
		m_nav.setLayout(new BorderLayout());
		m_nav.add("West", m_rPrev);
		m_nav.add("East", m_rNext);
		m_nav.add("Center", p);
		setLayout(new BorderLayout());
		add("North", m_nav);
		add("East", m_vScroll);

    // Seven widths, one per column; the array length must stay equal to COLS.
    m_colWidths = new int[] { 40, 50, 120, 300, 50, 50, 50 };

		long				f = 0;

		try
		{
      // A missing or non-numeric "start" argument leaves f at 0, so the first record from time 0
      // onward is requested.
      f = Long.parseLong(getArg("start"));
		}
		catch (Exception e)
		{
			System.out.println(new Date(System.currentTimeMillis()) + ": VPTraceReader.init exception:" + e.getMessage());
		}

		setRecord(f, true);
	}

	// Set after the first pass so that paint's call to init does not rebuild the panels a second
	// time.
	m_bDoneInit = true;
}
/*
	Adds a leading 0 to a 1 digit number; eg 5 -> 05
	@param	i	the number to make sure has 2 digits
	@return	the 2 digit number
*/
private String	leadingZeroes(int i)
{
	String	s = Integer.toString(i);

	if (s.length() == 1)
	{
		s = "0" + s;
	}

	return s;
}

public boolean mouseDown(Event evt, int x, int y)
{
	m_downCol = getCol(x, y);

	m_vScroll.setVisible(true);

	return true;
}

public boolean mouseDrag(Event evt, int x, int y)
{
	// The drag is ignored when it would make the column width zero or negative, or when the mouse
	// has not moved.
	if ((m_downCol != -1) &&
		(m_colWidths[m_downCol] + x - m_colPositions[m_downCol] > 0) &&
		(x - m_colPositions[m_downCol] != 0))
	{
		m_colWidths[m_downCol] += (x - m_colPositions[m_downCol]);
		// Storing the new position makes the next drag event add only the extra distance.
		m_colPositions[m_downCol] = x;

		repaint();
	}

	return true;
}


public boolean mouseMove(Event evt, int x, int y)
{
	if (getCol(x, y) >= 0)
	{
		setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
	}
	else
	{
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	return true;
}
public boolean mouseUp(Event evt, int x, int y)
{
	m_downCol = -1;
	return true;
}

public void paint(Graphics g)
{
	if (!m_bDoneInit)							// not init'd yet
	{
		init();
	}
	else
	{
		int		top = 20;

		g.translate(0, top);
		// The title band is 20 pixels when a title exists, plus 60, and the table is drawn below
		// it.
		int	h = paintTitle(g) + 60;
		g.translate(0, h);
		paintTable(g, h + top);
	}
}
/*
	draws the trace table and records the column divider areas used for resizing columns.
*/
public void paintTable(Graphics g, int heightSoFar)
{
	if (m_table != null)
	{
		int			rows = m_table.length;
		int			totalHeight;
		int			totalWidth = 0;
		FontMetrics	fm = g.getFontMetrics();
    int     col;

    for (col = 0; col < COLS; col++)
    {
      totalWidth += (m_colWidths[col] + 5);
    }

		setTableWidth(totalWidth);	// remembered for centring the title

		int		headerHeight = 4;	// for the shading on the header

		totalHeight = (Math.max(2, rows) * m_rowHeight) + headerHeight;

		// The 13 pixels are slack below the table; the scrollbar only switches on when the table
		// does not fit.
		if (getSize().height - heightSoFar - 13 < totalHeight)
		{
			m_vScroll.setEnabled(true);
		  m_vScroll.setMaximum((totalHeight - getSize().height) + heightSoFar + 13);
		}
		else
		{
			m_vScroll.setEnabled(false);
		}
	
		g.setColor(cY);
		g.fillRect(2, 0, totalWidth, totalHeight);

		g.setColor(cHeader);
		g.fillRect(2, 0, totalWidth, m_rowHeight + headerHeight);

		g.setColor(Color.black);
		g.drawRect(2, 0, totalWidth, totalHeight);
		g.drawLine(2, m_rowHeight + headerHeight, totalWidth, m_rowHeight + headerHeight);

		int			colRight = 0;

		m_colLines = new Rectangle[COLS];
    m_colPositions = new int[COLS];

		for (col = 0; col < COLS; col++)
		{
			colRight += (m_colWidths[col] + 5);
			// A 4 pixel wide strip at each column's right edge, in applet coordinates, is what
			// getCol hit tests for resizing.
			m_colLines[col] = new Rectangle(colRight, heightSoFar, 4, totalHeight);
			m_colPositions[col] = 2 + colRight;
			g.drawLine(2 + colRight, 0, 2 + colRight, totalHeight);
		}

		int		left = 5;

		for (col = 0; col < COLS; col++)
		{
      int   wd = m_colWidths[col];

			if (wd > 0)
			{
			  int			tyTxt = m_rowHeight + headerHeight - fm.getDescent();
				// The clipped graphics cuts long cell text off at the column width.
				Graphics	gg = g.create(left, 0, wd, totalHeight);

				for (int row = 0; row < rows; row++)
				{
					// The header row is lifted by half the header padding so that it sits inside
					// the shaded band.
					drawString(gg, m_table[row][col], 0, tyTxt - (row == 0 ? headerHeight / 2 : 0));
					tyTxt += m_rowHeight;
				}

				gg.dispose();
			}

			left += (wd + 5);
		}
	}
}
/*
	draws the title and the "for" line.  Returns the height it used up.
*/
public	int	paintTitle(Graphics g)
{
	int		r = 0;

	if (m_title != null)
	{
		g.translate(0, -m_vScroll.getValue());

		Font				f = g.getFont();
		Font				fb = new Font("Helvetica", Font.BOLD, 20);

		g.setFont(fb);

		int	w = getStringWidth(g, m_title);

		g.drawString(m_title, Math.max(0, (m_tw - w) / 2), 50);

		w = getStringWidth(g, m_for);
		g.drawString(m_for, Math.max(0, (m_tw - w) / 2), 70);

		g.setFont(f);

		r += 20;
	}

	return r;
}
/*
	parses one trace record: BEL separated tokens of the trace time in millis, the name traced,
	then one row per token with tab separated columns.
*/
private void parse(String s)
{
  setAllEnabled(true);

	if (s != null)
	{
    try
    {
      if (!s.startsWith("null"))
      {
        StringTokenizer	st = new StringTokenizer(s, new String(new char[]{7}));
        // One token holds the time and one the name, so the table has countTokens minus 2 rows.
        String[][]			table = new String[st.countTokens() - 2][COLS];
        String					title;
        String					forWho;
        long            l = Long.parseLong(st.nextToken());
        Date						d = new Date(l);

        s = "Trace on " + d.toLocaleString();
        title = s;                    // first token; title
        forWho = " for " + st.nextToken();      // followed by the name traced

        m_fDate.setText((1900 + d.getYear()) + "/" + leadingZeroes(d.getMonth() + 1) + "/" + leadingZeroes(d.getDate()));
        m_fTime.setText(d.getHours() + ":" + leadingZeroes(d.getMinutes()) + "." + leadingZeroes(d.getSeconds()));

        String	t;
        int			n = 0;						// initially the 1st row

        while (st.hasMoreTokens())
        {
          t = st.nextToken();
          if (n == 0)
            t = t.substring(6);	// skip the leading 6 characters for 1st row only

          StringTokenizer	st1 = new StringTokenizer(t, "\t");
          int							col = 0;

          while (st1.hasMoreTokens())
          {
            t = st1.nextToken();

            // A row with more than COLS tab-separated fields throws; unfilled cells stay null and
            // drawString skips them.
            table[n][col] = t;
            col += 1;
          }

          n += 1;
        }

        // The fields are only replaced once the whole line has parsed, so a bad line leaves the
        // previous trace on screen.
        m_table = table;
        m_title = title;
        m_for = forWho;
        m_current = l;
      }
      else
      {
        m_title = "No trace found";
        m_table = null;
      }

      repaint();
    }
    catch (Exception e)
    {
      System.out.println(new Date(System.currentTimeMillis()) + ": VPTraceReader.parse exception:" + e.getMessage());
    }
	}
}
/*
	replaces the first instance of search in b with replace, then calls itself to replace
	all other instances. Returns the result
	@param	b				the base string to examine
	@param	search	the string to look for in b
	@param	replace	the string to replace search with in b
	@return	the result of the search and replace
*/
private	String	replace(String b, String search, String replace)
{
	int		n = b.indexOf(search);
	String	r;

	if (n < 0)
	{
		r = b;
	}
	else
	{
		// Recurses once per match, and scanning restarts at the start, so a replacement that
		// contains search would never end.
		r = b.substring(0, n) + replace + b.substring(n + search.length());

		r = replace(r, search, replace);
	}

	return r;
}
public void run()
{
	Thread	t	= Thread.currentThread();

	// m_tManager restarts the fetch; m_tRec is the thread that loads the record.
	if (t.equals(m_tManager))	// allocate
	{
		try
		{
			stopThread();

			m_tRec = new Thread(this);
			m_tRec.start();
		}
		catch (Exception e)
		{
			System.out.println(new Date(System.currentTimeMillis()) + ": VPTraceReader.run tManager exception:" + e.getMessage());
		}
	}
	else if (t.equals(m_tRec))				// fetch the requested record
	{
		try
		{
			InputStreamReader	is;
			URL								url;
			String						s;

			// The query is the millisecond time followed by "+" or "-", for example "1000+".
			url = new URL(getCodeBase(), "/TraceRecord/?" + m_toGet);
			is = new InputStreamReader(url.openStream());

			m_brrecordIn = new BufferedReader(is);
			while ((s = m_brrecordIn.readLine()) != null)
			{
				// Every line of the reply is parsed, so when several are sent the last valid one
				// is what stays on screen.
				parse(s);
			}

			m_brrecordIn.close();
			m_brrecordIn = null;					// done with the reply
		}
		catch (Exception e2)
		{
			System.out.println(new Date(System.currentTimeMillis()) + ": VPTraceReader.run exception:" + e2.getMessage());
			try
			{
				m_brrecordIn.close();					// the reply is let go on errors too
			}
			catch (Exception e3)
			{
			}
			m_brrecordIn = null;					// done with the reply
			m_table = null;
			m_title = "Cannot connect to server";

			repaint();

      setAllEnabled(true);
		}
	}
}
/*
	makes the 3 buttons either active or inactive
	@param	b				true to enable them, false otherwise
*/
private	void	setAllEnabled(boolean b)
{
	m_rNext.setEnabled(b);
	m_rPrev.setEnabled(b);
	m_rShow.setEnabled(b);
}
/*
	This resets the tracerecord thread to spawn again, and decide the next record to get.
	@param	l					the datetime (in millis since the epoch) to get the record NEXT or PREVIOUS to
	@param	b					whether to get NEXT (b == true) or PREVIOUS (b == false)
*/
private void setRecord(long l, boolean b)
{
	// The buttons stay off until parse or the error path turns them back on.
	m_toGet = l + (b ? "+" : "-");
  setAllEnabled(false);
  stopThread();

	m_tRec = new Thread(this);
	m_tRec.start();
}
private void setTableWidth(int w)
{
	if (m_tw != w)
	{
		m_tw = w;
		repaint();
	}
}
private void stopThread()
{
	if (m_brrecordIn != null)
	{
		try
		{
			m_brrecordIn.close();
		}
		catch (Exception e)
		{
		}

		long	f=System.currentTimeMillis();		// wait 2 secs max for the reply to quit

		// Waits up to 2 seconds in 100 ms steps for the reader field to become null, then clears
		// it anyway.
		while ((m_brrecordIn != null) && (System.currentTimeMillis() - f < 2000))
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				System.out.println(new Date(System.currentTimeMillis()) + ": VPTrace.stopThread exception:" + e.getMessage());
			}
		}

		m_brrecordIn = null;
	}
}
}
