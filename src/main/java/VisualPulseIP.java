/*
 * Holds one monitored host's settings and its VisualPulseData history, and draws both as a strip
 * of bars followed by a column of labels. The enabled tests decide the rows: ping, port, web, snmp
 * and router, in that order, each h1pt high. draw passes the same flags and scales to
 * VisualPulseData.draw, so bar rows and label rows line up. draw also stores the rectangle it
 * painted, which rect returns for hit testing.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

public class VisualPulseIP{
   private boolean bUsed = true;
   private boolean bHostSuspended = false, bWantingPing = false, bSnmp = false, bRouter = false;
   private String m_ip = "",m_port = "",m_web = "",m_name = "",m_alias = "";    // domain name and given alias
   public int nPingScale,nPortScale,nWebScale,nSnmpScale,nRouterScale;
   private Rectangle m_r = new Rectangle();
   /**
    * Created together with this object so the data can call getRouter when deciding whether to
    * keep float rows.
    */
   private VisualPulseData m_rd = new VisualPulseData(this);

   /**
    * Splits "a/b(c)" into IP "a", name "b" and alias "c", dropping the last character as the
    * closing bracket. Without "(" the alias is "-"; without "/" the whole string is the IP, and
    * name and alias stay empty.
    */
   public VisualPulseIP (String ip){                // "ip/name(alias)"
      m_ip = ip;
      int n = ip.indexOf("/");
      if (n > -1){
         m_ip = ip.substring(0,n);
         int nRB = ip.indexOf("(");
         setName(ip.substring(n + 1,nRB > -1 ? nRB : ip.length()));
         setAlias(nRB > -1 ? ip.substring(nRB + 1,ip.length() - 1) : "-");
      }
   }
   public void add(long ms,long time,int type,float[] floatnums){
      m_rd.add(ms,time,type,floatnums);
   }
   public Rectangle draw(Graphics g,FontMetrics fm,int x,int y,int h1pt,int h1ip){
      int n = 0;
      // The bar area is at least 100 wide; with h1pt 12, 12*6 = 72 gives 100, and with h1pt 20 it
      // is 120.
      int w = Math.max(100,h1pt * 6);
      m_rd.draw(g,x,y,w,h1pt,h1ip,getHostSuspended(),getPing(),isWantingPortTest(),isWantingWebTest(),getSnmp(),getRouter(),nPingScale,nPortScale,nWebScale,nSnmpScale,nRouterScale);
      String sname = getPaintName();
      int wname = fm.stringWidth(sname);
      // Only the topmost visible row carries the paint name: port, URL and Snmp labels prefix it
      // when no earlier row is enabled. The router row shows it alone in that case, and
      // "RouterPort" otherwise.
      String sport = (getPing() ? "" : getPaintName() + "-") + "Port=" + getPort();
      int wport = fm.stringWidth(sport);
      String sURL = ((getPing() || isWantingPortTest()) ? "" : getPaintName() + "-") + "URL=" + getWeb();
      int wURL = fm.stringWidth(sURL);
      String sSNMP = ((getPing() || isWantingPortTest() || isWantingWebTest()) ? "" : getPaintName() + "-") + "Snmp";
      int wSNMP = fm.stringWidth(sSNMP);
      String sRouter = (getPing() || isWantingPortTest() || isWantingWebTest() || getSnmp()) ? "RouterPort" : getPaintName();
      int wRouter = fm.stringWidth(sRouter);
      // The widest label sets the label column width, which is used for both the highlight and the
      // returned rectangle.
      int wFinal = Math.max(wRouter, Math.max(wSNMP,Math.max(wname,Math.max(wport,wURL))));

      Color c = m_rd.getColor();
      if (c != null){
         g.setColor(c);
         // The highlight covers the label column over all of the entity's rows.
         g.fillRect(x + w,y,wFinal,h1ip);          // highlight the label on recent errors
      }
      g.setColor(Color.black);
      // n counts the rows drawn so far, so each label's baseline sits h1pt below the previous
      // enabled row; with ping off and port on, the URL label lands at ascent + h1pt.
      if (getPing()){
         g.drawString(sname,x + w,y + fm.getAscent());
         n += 1;
      }

      if (isWantingPortTest())                             // draw port name if any
         g.drawString(sport,x + w,y + fm.getAscent() + h1pt * n++);

      if (isWantingWebTest())                              // draw URL name if any
         g.drawString(sURL,x + w,y + fm.getAscent() + h1pt * n++);

      if (getSnmp())
         g.drawString(sSNMP,x + w,y + fm.getAscent() + h1pt * n++);

      if (getRouter())
         g.drawString(sRouter,x + w,y + fm.getAscent() + h1pt * n++);

      // The rectangle spans all of the entity's rows, so a hit test matches any of them.
      m_r = new Rectangle(x,y,w + wFinal,h1ip);        // fixed sizing
      return m_r;
   }
   public String getAlias(){
      return m_alias;
   }
   public VisualPulseData getData(){
      return m_rd;
   }
   public boolean getHostSuspended(){
      return bHostSuspended;
   }
   public String getIP(){
      return m_ip;
   }
   public String getName(){
      return m_name;
   }
   /**
    * Counts the same tests that decide the rows in draw, one for each enabled flag or non-empty
    * string.
    */
   public int getNumTests(){
      return (getPing() ? 1 : 0) +         // return number of tests per ip
             (getPort().equals("") ? 0 : 1) +
             (getWeb().equals("") ? 0 : 1) +
             (getSnmp() ? 1 : 0) +
             (getRouter() ? 1 : 0);
   }
   public String getPaintName(){
      // The alias text "null", or "-" for none, falls back to the IP. An empty alias is shown as it
      // is.
      return !getAlias().equals("null") && !getAlias().equals("-") ? getAlias() : getIP();
   }
   public boolean getPing(){
      return bWantingPing;
   }
   public String getPort(){
      return m_port;
   }
   public boolean getRouter(){
      return bRouter;
   }
   public boolean getSnmp(){
      return bSnmp;
   }
   public boolean getUsed(){
      return bUsed;
   }
   public String getWeb(){
      return m_web;
   }
   public boolean isWantingPortTest(){
      return !getPort().equals("");
   }
   public boolean isWantingWebTest(){
      return !getWeb().equals("");
   }
   public Rectangle rect(){
      return m_r;
   }
   public void setAlias(String s){
      m_alias = s;
   }
   public void setHostSuspended(boolean b){
      bHostSuspended = b;
   }
   public void setName(String s){
      m_name = s;
   }
   public void setPortName(String s){
      m_port = s;
   }
   public void setRouter(boolean b){
      bRouter = b;
   }
   public void setSnmp(boolean b){
      bSnmp = b;
   }
   public void setUsed(boolean b){
      bUsed = b;
   }
   public void setWantingPing(boolean b){
      bWantingPing = b;
   }
   public void setWebURL(String s){
      m_web = s;
   }
}
