import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ScrollPane;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class VisualPulseMonitor extends Applet implements Runnable{
   // input lines are comma separated, of two kinds:
   //
   // "load" followed by one group per entity:
   //     ip number
   //     '-' or common name
   //     '-' or alias name
   //     'H' if host is suspended
   //     ping display scale (max milliseconds)
   //     port display scale (max milliseconds)
   //     web display scale (max milliseconds)
   //     snmp display scale (max milliseconds)
   //     router display scale (max milliseconds)
   //     'P' if wanting ping test
   //     '-' or port test string
   //     '-' or URL test string
   //     'S' if snmp test enabled
   //     'R' if router test enabled
   //
   // data line: ip number followed by groups of
   //     time, type, milliseconds (and two floats for router type)
   private Object lock = new Object();
   /**
    * bNetscape throttles reading to one line per 2 s until the first data line, then one per 300
    * ms.
    */
   private boolean bDidInit, bNetscape;
   private String[] aPreload = {"VisualPulseIPList","VisualPulseIP","VisualPulseData","VisualPulseCanvas"};
   private Thread m_thread;
   private BufferedReader m_in = null;
   public  static final Color Background = new Color(0xDDDDDD); // light silver
   public  static VisualPulseIP IP = new VisualPulseIP("");
   public  static VisualPulseIPList IPList = new VisualPulseIPList();
   public  static Vector vlist = new Vector();
   public  static VisualPulseMonitor monitor;
   private VisualPulseCanvas m_canvas;
   private ScrollPane m_pane;
   /**
    * This buffer is shared by every data point. VisualPulseData stores the array by reference, so
    * all router samples end up sharing its last values.
    */
   private float[] m_floatnums = new float[MAXFLOAT];
   public final static int MAXFLOAT = 8;


private synchronized void cleanup(){
   try{
      m_in.close();
   }
   catch (Exception e){
   }
   m_thread = null;
}
public synchronized void destroy(){
   cleanup();
}
public synchronized void init(){
   synchronized (lock){
   // lock makes the class preloading run once even if init is called again.
   if (!bDidInit){
      bDidInit = true;
      preload();                                // preload dynamic classes
   }
   }
   monitor = this;
   bNetscape = System.getProperty("java.vendor").toLowerCase().indexOf("netscape") > -1;
   setBackground(Background);
   m_pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
   m_pane.setBounds(getBounds());
   setLayout(new BorderLayout());
   add("Center",m_pane);
   m_canvas = new VisualPulseCanvas();
   // "num" must be a valid integer, or init throws.
   int n = Integer.parseInt(getParameter("num")); // number of IP entities
   // canvas width scales with the number of entities, minimum 720
   int wEntity = 10;                            // width per entity
   int w = wEntity * n;
   System.out.println(new Date(System.currentTimeMillis()) + ": VisualPulseMonitor.init() entities=" + n + " scrollwidth=" + w);
   // The width is 10 px per entity with a minimum of 720. For example 100 entities give 1000 px.
   m_canvas.setSize(w < 720 ? 720 : w,2);      // set size to get scrollpane scroll width and height
   m_canvas.setBackground(Background);
   m_pane.add(m_canvas);
}
   private void preload(){                         // preload dynamic classes
         for (int i = 0; i < aPreload.length; i++){
            try{
               Class.forName(aPreload[i]);
            }
            catch(Exception e){
            }
         }
}

public void run(){
   try{
      URL url = new URL(getDocumentBase(),getParameter("data"));
      BufferedReader in = m_in = new BufferedReader(new InputStreamReader(url.openStream()));

      String s;
        int nWaitTime = 2000;
        while ((s = in.readLine()) != null){       // its own reply, not one a later start opens
          try{
              if (bNetscape) try{Thread.sleep(nWaitTime);} // throttle reading on Netscape
                                                        catch(Exception e){ System.out.println(e.getMessage());}
              StringTokenizer st = new StringTokenizer(s,",");

              // 2 kinds of strings: load IP list OR add data points to an existing host
              if (s.startsWith("load")) {
                  // Skips the "load" keyword itself.
                  st.nextToken();
                  IPList.reset();
                  vlist.removeAllElements();
                  while (st.hasMoreTokens()) {
                      String sIP = st.nextToken();
                      String sName = st.nextToken();
                      String sAlias = st.nextToken();
                      // The key includes name and alias, so an entity renamed in a new load
                      // becomes a new entry.
                      IP = IPList.getIP(sIP + "/" + sName + (sAlias.equals("-") ? "" : "(" + sAlias + ")"));

                      if (!sName.equals("-"))        // '-' or common name
                          IP.setName(sName);
                      if (!sAlias.equals("-"))         // '-' or alias name
                          IP.setAlias(sAlias);

                      // Every field must be present. A missing token throws, and the catch below
                      // drops the rest of the line.
                      if (st.nextToken().equals("H")) {   // host suspend 'H'
                          IP.setHostSuspended(true);
                      }
                      try {
                          // A bad scale number leaves the previous value. It is 0 on a new entry,
                          // which divides by zero when drawn.
                          IP.nPingScale = Integer.parseInt(st.nextToken());
                      }
                      catch (Exception e) {
                      }
                      try {
                          IP.nPortScale = Integer.parseInt(st.nextToken());
                      }
                      catch (Exception e) {
                      }
                      try {
                          IP.nWebScale = Integer.parseInt(st.nextToken());
                      }
                      catch (Exception e) {
                      }
                      try {
                          IP.nSnmpScale = Integer.parseInt(st.nextToken());
                      }
                      catch (Exception e) {
                      }
                      try {
                          IP.nRouterScale = Integer.parseInt(st.nextToken());
                      }
                      catch (Exception e) {
                      }

                      // ping test enablement
                      if (st.nextToken().equals("P")) {
                          IP.setWantingPing(true);
                      }
                      else
                          IP.setWantingPing(false);

                      // port test string if any
                      String sName2 = st.nextToken();
                      if (!sName2.equals("-"))
                          IP.setPortName(sName2);

                      // URL test string if any
                      sName2 = st.nextToken();
                      if (!sName2.equals("-"))
                          IP.setWebURL(sName2);

                      if (st.nextToken().equals("S")) {   // 'S' if snmp test enabled
                          IP.setSnmp(true);
                      }
                      else
                          IP.setSnmp(false);

                      if (st.nextToken().equals("R")) {   // 'R' if router test enabled
                          IP.setRouter(true);
                      }
                      else
                          IP.setRouter(false);

                      IP.setUsed(true);
                      // Clears the stored samples so the graph starts fresh after each load.
                      IP.getData().reset();           // fresh start
                      vlist.addElement(IP);
                  }                           // end while
                  m_canvas.setRepaint(true);
                  m_canvas.repaint();
              }                               // end if
              else {
                  String IP_number = st.nextToken();
                  IP = IPList.getIP(IP_number);
                  while (st.hasMoreTokens()) {
                      long time = Long.parseLong(st.nextToken());
                      int type = Integer.parseInt(st.nextToken());
                      long deltat = Long.parseLong(st.nextToken());

                      // router data points carry float parameters
                      if (type == VisualPulseData.TYPEROUTER) {
                          // Only slots 0 and 1 are overwritten. The others keep earlier values,
                          // which start as zero.
                          for (int i = 0; i < 2; i++) { // only the first two floats are sent
                              m_floatnums[i] = (Float.valueOf(st.nextToken())).floatValue();
                          }
                      }
                      IP.add(deltat, time, type, m_floatnums);    // add data point
                  }                               // end while
                  synchronized (m_canvas.m_lock){  // not while paint lays out the list
                      m_canvas.paintIP(m_canvas.getGraphics(),IP);
                  }
                  nWaitTime = 300;
              }
          }
          catch (Exception e) {
              System.out.println(new Date(System.currentTimeMillis())
                      + ": VisualPulseMonitor.run() problem with> " + s + ":" + e.getMessage());
          }
        }                             // end while
  }
  catch (Exception ex){
      System.out.println(new Date(System.currentTimeMillis()) + ": VisualPulseMonitor.run() exception:" + ex.getMessage());
  }
    // Reached at end of stream or on an open failure. It closes the reader and clears m_thread so
    // start can launch a new reader, unless stop and start have already put another in its place.
    synchronized (this){
       if (m_thread == Thread.currentThread())
          cleanup();
    }
}
public synchronized void start(){
    if (m_thread == null){
        m_thread = new Thread(this,"reader:" + getParameter("data"));
        m_thread.start();
    }
}
public synchronized void stop(){
    cleanup();
}
}
