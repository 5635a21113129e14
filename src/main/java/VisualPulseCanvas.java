/*
 * Draws the used entries of the shared monitor list in columns on a canvas, and opens an entry's
 * status page when it is clicked. doPaintAll resets the layout cursor and hands each used entry to
 * paintIP, with paint holding m_lock around it. paintIP starts a new column when an entry's lines
 * would run past the canvas bottom. A direct paintIP call outside a full paint draws one entry at
 * the position its rect() reports, and is skipped while setRepaint(true) marks a full paint as
 * due. Mouse handling hit-tests through the monitor's IP list to choose the cursor and the clicked
 * entry.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

public class VisualPulseCanvas extends Canvas {

  Object m_lock = new Object();

  private boolean bFirstRec = false;
  private boolean bPaintAll;
  private boolean bRepaint;
  private int LINESEP = 3;
  private int EX = 4;
  private int YMARGIN = 6;

  private int nextX = EX;
  private int nextY = LINESEP;
  private int colwidth = 0;
  private int prevwidth = 0;

  public void paint(Graphics g) {
    synchronized (m_lock) {
      doPaintAll(g);
    }
  }

  public void doPaintAll(Graphics g) {

    Vector vlist = VisualPulseMonitor.vlist;

    bFirstRec = true;
    bPaintAll = true;
    bRepaint = false;
    nextX = EX;
    // The first entry of each column starts below the top margin, at LINESEP + YMARGIN = 9.
    nextY = LINESEP + YMARGIN;
    colwidth = 0;
    prevwidth = 0;

    for (int i = 0; i < vlist.size(); i++) {
      VisualPulseIP vip = (VisualPulseIP) vlist.elementAt(i);
      if (vip.getUsed())
        paintIP(g, vip);

    }
    bPaintAll = false;
  }

  public void paintIP(Graphics g, VisualPulseIP vipobj) {

    if (bRepaint && !bPaintAll)
      return; // the full paint that is due draws it

    g.setFont(new Font("Helvetica", Font.PLAIN, 12));
    FontMetrics fm = g.getFontMetrics();
    g.setColor(Color.black);
    int lineheight = fm.getHeight();

    // Each test of the entry takes one line, so 3 tests with a 15-pixel line height need 45
    // pixels.
    int viroomneeded = lineheight * vipobj.getNumTests();

    int height = size().height;

    try {
      if (bPaintAll) {

        // With nextY at 300, 45 pixels needed and a canvas height of 320, the entry moves to a new
        // column 16 pixels (EX * 4) right of the widest entry so far.
        if (nextY + viroomneeded > height) { // move right...
          nextX += colwidth + EX * 4;
          nextY = LINESEP + YMARGIN;
          colwidth = 0;
        }
      } else {
        nextX = vipobj.rect().x;
        nextY = vipobj.rect().y;
      }
      bFirstRec = false;
      vipobj.draw(g, fm, nextX, nextY, lineheight, viroomneeded);
      nextY += viroomneeded + LINESEP;
      // colwidth keeps the widest entry of the current column, which sets how far right the next
      // column begins.
      prevwidth = vipobj.rect().width;
      if (colwidth < prevwidth)
        colwidth = prevwidth;
    } catch (Exception e) {
      g.drawString("Exception: " + e, 0, 20);
      System.out.println(new Date(System.currentTimeMillis()) + ": VisualPulseCanvas.paintIP exception:" + e.getMessage());
    }
  }

  public void setRepaint(boolean b) {
    bRepaint = b;
  }

  public boolean mouseMove(Event evt, int x, int y) {
    setCursor(x, y);
    return true;
  }

  public boolean mouseUp(Event evt, int x, int y) {
    VisualPulseIP v;

    v = hittest(x, y);
    if (v != null) {
      try {
        // Clicking an entry opens its status page in the browser; the name and alias are encoded
        // into the URL.
        URL url = new URL(VisualPulseMonitor.monitor.getDocumentBase(), "/statusitem?" + "ip=" + v.getIP() + "&name=" + URLEncoder.encode(v.getName(), "UTF-8") + "&alias=" + URLEncoder.encode(v.getAlias(), "UTF-8"));
        VisualPulseMonitor.monitor.getAppletContext().showDocument(url);
      } catch (Exception e) {
        System.out.println(new Date(System.currentTimeMillis()) + ": VisualPulseCanvas.mouseUp exception:" + e.getMessage());
      }
    }

    setCursor(x, y);
    return true;
  }

  private void setCursor(int x, int y) {
    setCursor(new Cursor(hittest(x, y) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
  }

  private VisualPulseIP hittest(int x, int y) {
    return VisualPulseMonitor.IPList.hittest(new Point(x, y));
  }

}
