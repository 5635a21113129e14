// Stands in for the monitoring server that runs the network tests and feeds the applets, which
// can't be had here. It answers every request from one data file (see stubs/sample-data.txt):
//
//    java -cp target/classes MonitorServer <port> <data-file>
//
// Data file lines ('#' starts a comment); times are seconds relative to the server's start:
//    load,...                                      the entity list, as VisualPulseMonitor reads it
//    <ip/name(alias)>,<time>,<type>,<ms>[,<in>,<out>] one test result, ms -1 for a failure
//    trace|<time>|<name>|<row>|<row>...           one trace record, cells split by TAB
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class MonitorServer implements HttpHandler{
   private long m_start = System.currentTimeMillis();
   private String m_load = "load";
   private Vector<String[]> m_results = new Vector<String[]>();  // key, time ms, type, ms[, in, out]
   private Vector<String[]> m_traces = new Vector<String[]>();   // time ms, name, rows...

public static void main(String[] args) throws Exception{
   MonitorServer server = new MonitorServer();
   server.read(args[1]);
   HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
   http.createContext("/",server);
   http.start();
   System.out.println("MonitorServer on http://127.0.0.1:" + args[0] + "/ from " + args[1]);
}
   public void read(String file) throws Exception{
      BufferedReader in = new BufferedReader(new FileReader(file));
      String s;
      while ((s = in.readLine()) != null){
         if (s.startsWith("load"))
            m_load = s;
         else if (s.startsWith("trace|")){
            String[] a = s.substring(6).split("\\|");
            a[0] = Long.toString(m_start + Long.parseLong(a[0]) * 1000);
            insert(m_traces,a,0);
         }
         else if (s.trim().length() > 0 && !s.startsWith("#")){
            String[] a = s.split(",");
            a[1] = Long.toString(m_start + Long.parseLong(a[1]) * 1000);
            insert(m_results,a,1);
         }
      }
      in.close();
   }
   private static void insert(Vector<String[]> v,String[] a,int t){    // keeps v in time order
      int i = v.size();
      while (i > 0 && Long.parseLong(v.elementAt(i - 1)[t]) > Long.parseLong(a[t]))
         i--;
      v.insertElementAt(a,i);
   }
   private static String join(String[] a,int from,String sep){
      StringBuffer sb = new StringBuffer();
      for (int i = from; i < a.length; i++)
         sb.append(i > from ? sep : "").append(a[i]);
      return sb.toString();
   }
   private static String getArg(String query,String name){
      StringTokenizer st = new StringTokenizer(query == null ? "" : query,"&");
      while (st.hasMoreTokens()){
         String s = st.nextToken();
         if (s.startsWith(name + "="))
            return URLDecoder.decode(s.substring(name.length() + 1),StandardCharsets.UTF_8);
      }
      return "";
   }
   public void handle(HttpExchange ex){
      try{
         String path = ex.getRequestURI().getPath();
         String query = ex.getRequestURI().getRawQuery();
         StringBuffer sb = new StringBuffer();
         if (path.equals("/monitor")){
            sb.append(m_load).append("\n");
            for (String[] r : m_results)
               sb.append(join(r,0,",")).append("\n");
         }
         else if (path.equals("/dataitem")){
            String ip = getArg(query,"ip");
            for (String[] r : m_results)
               if (r[0].equals(ip))
                  sb.append(join(r,1,",")).append("\n");
         }
         else if (path.equals("/historyitem"))
            history(sb,getArg(query,"ip"),Long.parseLong(getArg(query,"from")),Long.parseLong(getArg(query,"to")),Long.parseLong(getArg(query,"interval")));
         else if (path.startsWith("/TraceRecord"))
            trace(sb,query);
         else{
            ex.sendResponseHeaders(404,-1);
            return;
         }
         if (sb.length() == 0)
            sb.append(path.startsWith("/TraceRecord") ? "null\n" : "nodata\n");
         byte[] b = sb.toString().getBytes("UTF-8");
         ex.getResponseHeaders().set("Content-Type","text/plain");
         ex.sendResponseHeaders(200,b.length);
         OutputStream out = ex.getResponseBody();
         out.write(b);
         out.close();
      }
      catch (Exception e){
         System.out.println("MonitorServer: " + ex.getRequestURI() + ": " + e);
      }
      finally{
         ex.close();
      }
   }
   // one line per bucket and type: start, type, mean ms of the passed results or -1,
   // [mean in, mean out,] percent failed
   private void history(StringBuffer sb,String ip,long from,long to,long interval){
      TreeMap<Long,double[]> sums = new TreeMap<Long,double[]>();  // count, failed, ms, in, out
      for (String[] r : m_results){
         long time = Long.parseLong(r[1]);
         if (!r[0].equals(ip) || time < from || time >= to)
            continue;
         int type = Integer.parseInt(r[2]);
         Long key = Long.valueOf((from + (time - from) / interval * interval) * 8 + type);
         double[] d = sums.get(key);
         if (d == null)
            sums.put(key,d = new double[5]);
         long ms = Long.parseLong(r[3]);
         d[0]++;
         d[1] += ms == -1 ? 1 : 0;
         d[2] += ms == -1 ? 0 : ms;
         if (r.length > 5){
            d[3] += Float.parseFloat(r[4]);
            d[4] += Float.parseFloat(r[5]);
         }
      }
      for (Map.Entry<Long,double[]> e : sums.entrySet()){
         long key = e.getKey().longValue();
         double[] d = e.getValue();
         sb.append(key / 8).append(",").append(key % 8).append(",").append(d[0] > d[1] ? Math.round(d[2] / (d[0] - d[1])) : -1);
         if (key % 8 == 5)
            sb.append(",").append((float)(d[3] / d[0])).append(",").append((float)(d[4] / d[0]));
         sb.append(",").append(Math.round(d[1] * 100 / d[0])).append("\n");
      }
   }
   // <ms>+ asks for the first record at or after ms, <ms>- for the last at or before
   private void trace(StringBuffer sb,String query){
      long t = Long.parseLong(query.substring(0,query.length() - 1));
      boolean bNext = query.endsWith("+");
      String[] found = null;
      for (String[] r : m_traces){
         long time = Long.parseLong(r[0]);
         if (bNext ? time >= t : time <= t){
            found = r;
            if (bNext)
               break;
         }
      }
      if (found != null)
         sb.append(found[0]).append('\7').append(found[1]).append('\7').append("header").append(join(found,2,"\7")).append("\n");
   }
}
