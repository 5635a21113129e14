/*
 * Registry of VisualPulseIP entities: a Hashtable keyed by the exact string given to getIP finds
 * them, and a Vector keeps them in creation order for listing and hit testing. Entities are never
 * removed; reset only marks them unused.
 */
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

public class VisualPulseIPList{
        private Hashtable m_h = new Hashtable();
        private Vector m_v = new Vector();
        public VisualPulseIP find(String ip){
                return (VisualPulseIP) m_h.get(ip);
        }
        public VisualPulseIP getIP(String ip){
                VisualPulseIP mmIP = find(ip);
                if (mmIP == null){
                        mmIP = new VisualPulseIP(ip);
                        m_h.put(ip,mmIP);
                        m_v.addElement(mmIP);
                }
                return mmIP;

        }
        public Vector getList(){
                return m_v;
        }
        /**
         * Returns the first used entity, in creation order, whose last drawn rectangle contains p,
         * or null if none does.
         */
        public VisualPulseIP hittest(Point p){

                for (int n = 0; n < m_v.size(); n++){
                VisualPulseIP mmIP = (VisualPulseIP)m_v.elementAt(n);
                        if (mmIP.getUsed()){
                                if (mmIP.rect().contains(p))
                                        return mmIP;
                        }
                }
                return null;
        }
        public void reset(){
                // Clears ping, suspension, port and URL settings and marks each entity unused;
                // snmp and router flags, scales and data stay as they are.
                for (int n = 0; n < m_v.size(); n++){
                VisualPulseIP mmIP = (VisualPulseIP)m_v.elementAt(n);
                        mmIP.setWantingPing(false);
                        mmIP.setHostSuspended(false);
                        mmIP.setUsed(false);
                        mmIP.setWebURL("");
                        mmIP.setPortName("");
                }
        }
}
