import java.awt.Color;
import java.awt.Graphics;

public class VisualPulseData{
   private static final int GROW = 30;
   private long[] m_time = new long[GROW];    // sample timestamps
   private long[] m_ms = new long[GROW];      // response times in ms, -1 on failure
   private int[] m_type = new int[GROW];      // test type
   public  static final int TYPEPING = 0;
   public  static final int TYPEPORT = 1;
   public  static final int TYPEWEB  = 2;
   public  static final int TYPESNMP = 4;
   public  static final int TYPEROUTER= 5;
   public  static final int NUMTYPES = 6;
   /**
    * Sized with the initial GROW rows; it is resized only when the IP is a router, so it can be
    * shorter than m_time and must be checked before each write.
    */
   private float[][] m_floatnums = new float[GROW][MAXFLOAT];
   public  static final int MAXFLOAT = 8;
   private int m_num = 0;
   public  static final Color cPing = Color.black;
   public  static final Color cPort = Color.blue;
   public  static final Color cWeb = Color.green;
   public  static final Color cSnmp = Color.magenta;
   public  static final Color cRouter = new Color(0,128,128); // teal
   private VisualPulseIP m_ip;

   public VisualPulseData (VisualPulseIP ip){
      m_ip = ip;
   }

   public void add(long ms,long time,int type,float[] floatnums){
      int avail = m_ms.length;                     // grow time/ms/type/floatnums in lockstep

      // The router flag can be switched on after the arrays have grown without it, so the float
      // rows are brought level with m_time before trim or a shift reads them.
      if (m_ip.getRouter() && m_floatnums.length < m_time.length)
         m_floatnums = resize(m_floatnums,m_time.length,MAXFLOAT);

      // Once the buffer holds more than 1000 entries, the oldest GROW samples are dropped before
      // growing, so the arrays stay at about 1000 plus GROW.
      if (m_num >= avail && avail > 1000)          // drop the oldest entries
         trim();
      if (m_num >= avail){
         avail += GROW;                            // grow
         m_ms = resize(m_ms,avail);
         m_time = resize(m_time,avail);
         m_type = resize(m_type,avail);
         // floatnums are only kept for router tests
         if (m_ip.getRouter())
            m_floatnums = resize(m_floatnums,avail,MAXFLOAT);
      }
      // The insert position keeps m_time sorted ascending, and later samples with equal times go
      // after earlier ones.
      int spot = findAddLoc(time);
      int n = m_num - spot;
      if (n > 0){                                  // shift data if out of sequence
         // All parallel arrays shift by the same n so that index j still refers to one sample in
         // every array.
         System.arraycopy(m_time,spot,m_time,spot+1,n);   // do time/ms/type/floatnums all at once
         System.arraycopy(m_ms,spot,m_ms,spot+1,n);
         System.arraycopy(m_type,spot,m_type,spot+1,n);
         if (m_ip.getRouter())
            System.arraycopy(m_floatnums,spot,m_floatnums,spot+1,n);
      }
      m_time[spot] = time;                        // insert
      m_ms[spot] = ms;
      m_type[spot] = type;
      if (m_ip.getRouter()){
              // The row is stored by reference. The caller's array is kept, not copied, so later
              // changes to it show up in stored samples.
              m_floatnums[spot] = (floatnums == null ? new float[MAXFLOAT] : floatnums);
      }
      m_num++;
   }
   public synchronized void draw(Graphics g,int x,int y,int w,int h1pt,int h1ip,boolean bSusp,boolean bPing,boolean bPort,boolean bURL,boolean bSnmp,boolean bRouter,int nPMax,int nPoMax,int nWMax,int nSMax,int nRMax){
      // draw a scrolling canvas right to left
      // one row per enabled test: ping, port, web, snmp, router
      g.setColor(bSusp ? Color.yellow : Color.white);
      g.fillRect(x,y,w,h1ip);                    // background
      // Walk from the newest sample backwards. Each enabled row has its own right edge (i2..i6),
      // which moves left by the bar width i=2 for every bar it draws.
      for (int j = m_num - 1,i = 2,iMax = x + w - i,i2 = iMax,i3 = iMax,i4 = iMax,i5 = iMax,i6 = iMax;
               j >= 0 && j < m_type.length && j < m_ms.length && ((bPing && i2 >= x) || (bPort && i3 >= x) || (bURL && i4 >= x) || (bSnmp && i5 >= x) || (bRouter && i6 >= x));
               j--){                             // stop once every enabled row is full
         // A failed sample (ms == -1) keeps the full row height and is painted red.
         int h = h1pt;                            // bar height
         int ms = (int)m_ms[j];
         switch (m_type[j]){
            case TYPEROUTER:
               if (i6 > x && bRouter){
                  boolean b = ms != -1;
                  if (b)
               // full height paint for errors
                     h = Math.max(1,Math.min(ms,nRMax) * h1pt / nRMax);
                  g.setColor(b ? cRouter : Color.red);
                  // The router row sits below every other enabled row, so it is offset by one row
                  // height for each of them.
                  g.fillRect(i6,y + h1pt * ((bPing?1:0) + (bPort?1:0) + (bURL?1:0) + (bSnmp?1:0)) + h1pt - h,i,h);
                  i6 -= i;
               }
               break;
            case TYPESNMP:
               if (i5 > x && bSnmp){
                  boolean b = ms != -1;
                  if (b)
               // full height paint for errors
                     h = Math.max(1,Math.min(ms,nSMax) * h1pt / nSMax);
                  g.setColor(b ? cSnmp : Color.red);
                  g.fillRect(i5,y + h1pt * ((bPing?1:0) + (bPort?1:0) + (bURL?1:0)) + h1pt - h,i,h);
                  i5 -= i;
               }
               break;
            case TYPEWEB:
               if (i4 > x && bURL){
                  boolean b = ms != -1;
                  if (b)
               // full height paint for errors
                     h = Math.max(1,Math.min(ms,nWMax) * h1pt / nWMax);
                  g.setColor(b ? cWeb : Color.red);
                  g.fillRect(i4,y + h1pt * ((bPing?1:0) + (bPort?1:0)) + h1pt - h,i,h);
                  i4 -= i;
               }
               break;
            case TYPEPORT:
               if (i3 > x && bPort){
                  boolean b = ms != -1;
                  if (b)
               // full height paint for errors
                     h = Math.max(1,Math.min(ms,nPoMax) * h1pt / nPoMax);
                  g.setColor(b ? cPort : Color.red);
                  g.fillRect(i3,y + h1pt * (bPing?1:0) + h1pt - h,i,h);
                  i3 -= i;
               }
               break;
            case TYPEPING:
               if (i2 > x && bPing){
                  boolean b = ms != -1;
                  if (b)
               // full height paint for errors
                     h = Math.max(1,Math.min(ms,nPMax) * h1pt / nPMax);
                  g.setColor(b ? cPing : Color.red);
                  g.fillRect(i2,y + h1pt - h,i,h);
                  i2 -= i;
               }
               break;
         }
      }
   }
   /**
    * Returns m_num when time is not earlier than the last entry, so in-order data costs one
    * comparison. The result is 0 when every entry is later.
    */
   private synchronized int findAddLoc(long time){
      // walk back from the end to the first entry not later than the passed time
      int i = m_num;
      for ( ; i >= 1 && time < m_time[i - 1]; i--)
         ;/* nop */
      return i;
   }
   public synchronized Color getColor(){
   // highlight colour from the error count of the most recent data points
      int max = m_num;
      // Only the last 10 samples count. No failures gives null, 1 to 4 gives yellow, and 5 or more
      // gives red.
      int min = Math.max(0,max - 10);             // check last n data points
      int n = 0;                                  // count errors
      for (int i = min; i < max; i++){
         n += m_ms[i] == -1 ? 1 : 0;
      }                                           // no errors means no highlight
      return n == 0 ? null : n < 5 ? Color.yellow : Color.red;
   }
   /**
    * Only the count is cleared. Old values stay in the arrays but are never read past m_num.
    */
   public void reset(){
      m_num = 0;
   }
   /**
    * New rows beyond the old length are fresh zeroed arrays. The copied rows are shared with the
    * old array, not duplicated.
    */
   public static float[][] resize(float[][] f,int size,int second){
      float[][] a = new float[size][second];
      System.arraycopy(f,0,a,0,Math.min(f.length,size));
      return a;
   }
   public static float[] resize(float[] f,int size){
      float[] a = new float[size];
      System.arraycopy(f,0,a,0,Math.min(f.length,size));
      return a;
   }
   public static int[] resize(int[] i,int size){
      int[] a = new int[size];
      System.arraycopy(i,0,a,0,Math.min(i.length,size));
      return a;
   }
   public static long[] resize(long[] l,int size){
      long[] a = new long[size];
      System.arraycopy(l,0,a,0,Math.min(l.length,size));
      return a;
   }
   public synchronized int size(){
      return m_num;
   }
   /**
    * Called only when m_num has reached the array length and exceeds 1000, so m_num - GROW is
    * positive.
    */
   private void trim(){
         System.arraycopy(m_time,GROW,m_time,0,m_num - GROW);
         System.arraycopy(m_ms,GROW,m_ms,0,m_num - GROW);
         System.arraycopy(m_type,GROW,m_type,0,m_num - GROW);
         if (m_ip.getRouter())
            System.arraycopy(m_floatnums,GROW,m_floatnums,0,m_num - GROW);
      m_num -= GROW;
   }
}
