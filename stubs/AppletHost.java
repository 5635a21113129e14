// Stands in for the browser's Java applet plug-in, which no browser here has. It does the browser's
// part and no more: creates the named applet, hands it the page address and the <applet> parameters,
// shows it in a Frame and calls init() and start().
//
//    java -cp target/classes AppletHost <page-address> <applet-class> [name=value ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletHost implements AppletStub, AppletContext{
   private URL m_page;
   private Hashtable m_params = new Hashtable();

public static void main(String[] args) throws Exception{
   AppletHost host = new AppletHost();
   host.m_page = new URL(args[0]);
   for (int i = 2; i < args.length; i++){
      int n = args[i].indexOf('=');
      host.m_params.put(args[i].substring(0,n),args[i].substring(n + 1));
   }
   final Applet applet = (Applet)Class.forName(args[1]).getDeclaredConstructor().newInstance();
   applet.setStub(host);
   applet.setPreferredSize(new Dimension(host.getSize("width",800),host.getSize("height",600)));
   applet.setSize(applet.getPreferredSize());
   Frame frame = new Frame(args[1]);
   frame.add("Center",applet);
   frame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
         applet.stop();
         applet.destroy();
         System.exit(0);
      }
   });
   applet.init();
   frame.pack();
   frame.setVisible(true);
   applet.start();
}
   private int getSize(String name,int n){
      String s = getParameter(name);
      return s == null ? n : Integer.parseInt(s);
   }
   // AppletStub
   public boolean isActive(){
      // This stub always answers true, even before start() and after stop(); a browser reports the
      // applet inactive outside those calls.
      return true;
   }
   public URL getDocumentBase(){
      return m_page;
   }
   public URL getCodeBase(){
      try{
         return new URL(m_page,".");
      }
      catch (Exception e){
         return m_page;
      }
   }
   public String getParameter(String name){
      return (String)m_params.get(name);
   }
   public AppletContext getAppletContext(){
      return this;
   }
   public void appletResize(int width,int height){
   }
   // AppletContext
   public void showDocument(URL url){
      System.out.println("showDocument " + url);
   }
   public void showDocument(URL url,String target){
      showDocument(url);
   }
   public void showStatus(String status){
      System.out.println("status: " + status);
   }
   /**
    * This stub returns null for the audio clip, the image and the applet list, where a browser
    * gives the loaded clip or image and the page's applets.
    */
   public AudioClip getAudioClip(URL url){
      return null;
   }
   public Image getImage(URL url){
      return null;
   }
   public Applet getApplet(String name){
      return null;
   }
   public Enumeration getApplets(){
      return null;
   }
   public void setStream(String key,InputStream stream){
   }
   public InputStream getStream(String key){
      return null;
   }
   public Iterator getStreamKeys(){
      return null;
   }
}
