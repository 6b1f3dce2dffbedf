package org.renveno.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import org.renveno.data.DataTools;

public class SocketTools {
	/**Determine if host is localhost
	 * @param hostname	Host name
	 * @return  Boolean value
	 */
	public static boolean isLocalhost(String hostname){
		// Empty defaults keep the comparisons below working when the local host cannot be
		// resolved; the literal checks still apply then.
		String local_hostname = "";
		String full_local_hostname = "";
		try{
			InetAddress addr = InetAddress.getLocalHost();
			local_hostname = addr.getHostName();
			full_local_hostname = addr.getCanonicalHostName();
		}catch (UnknownHostException e) {
		}
		// Matches "localhost" in any case, any text starting with "127.", the IPv6 loopback in its
		// full zero form, or the local short or canonical name; a compressed form such as "::1" is
		// not matched.
		return (hostname.equalsIgnoreCase("localhost") || hostname.startsWith("127.") || hostname.startsWith("0:0:0:0:0:0:0:1") ||
				hostname.equalsIgnoreCase(local_hostname) || hostname.equalsIgnoreCase(full_local_hostname));
	}
	
	public static String getLocalHostName(){
		try{
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostName();
		}catch(UnknownHostException e){
			return "";
		}
	}
	
	public static String getLocalHostFullName(){
		try{
			try{
				// getCanonicalHostName returns the address text when no name is found, so a result
				// that parseIP reads as four numbers is skipped and the first real name wins.
				InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				for (InetAddress address : addresses) {
					String ret = address.getCanonicalHostName();
					if(SocketTools.parseIP(ret)==null) return ret;
				}
				
			}catch(Exception ex){
				
			}
		}catch(Exception ex){}
		return getLocalHostName();
	}
	
	public static String getLocalHostAddress(){try{
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostAddress();
	}catch(UnknownHostException e){
		return "";
	}}
	
	public static String getLocalHostAddressInDomain(){
		try{
			try {
				InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				for (InetAddress address : addresses) {
					String name = address.getCanonicalHostName();
					// Returns the address of the first entry that has a real canonical name, not
					// the name itself.
					if(SocketTools.parseIP(name)==null) return address.getHostAddress();
				}
			} catch (Exception e) {}
			
		}catch(Exception ex){}
		return getLocalHostAddress();
	}
	
	public static String getHostNameInDomain(){
		try{
			try{
				InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				for (InetAddress address : addresses) {
					String name = address.getCanonicalHostName();
					// getHostName gives the name for that entry, which can differ from the
					// canonical name used in the check.
					if(SocketTools.parseIP(name)==null) return address.getHostName();
				}
			}catch(Exception ex){}
			
		}catch(Exception ex){}
		return getLocalHostName();
	}
	
	public static String getHostFullNameInDomain(){
		try{
			try{
				InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				for (InetAddress address : addresses) {
					String name = address.getCanonicalHostName();
					if(SocketTools.parseIP(name)==null) return address.getCanonicalHostName();
				}
			}catch(Exception ex){}
			
		}catch(Exception ex){}
		// Falls back through getLocalHostFullName, which repeats the same search before settling
		// on the short name.
		return getLocalHostFullName();
	}

	/**Determine if connection is local
	 * @param socket_add	Socket address of connection
	 * @return  Boolean value
	 */
	public static boolean isLocalhost(SocketAddress socket_add){
		// Expects an InetSocketAddress; any other SocketAddress type makes the cast throw
		// ClassCastException.
		return isLocalhost(((InetSocketAddress)socket_add).getHostName());
	}
	
	public static String getSocketString(SocketAddress socket_add){
		// Null gives an empty string; otherwise host name and port are joined by a colon, e.g.
		// "example.org:8080", which the datagram protocol uses as a per-peer key.
		if(socket_add==null) return "";
		InetSocketAddress ia = (InetSocketAddress)socket_add;
		return ia.getHostName() + ":" + String.valueOf(ia.getPort());
	}
	
	public static short[] parseIP(String ip_str){
		try{
			String[] tokens = ip_str.split("\\.");
			if(tokens.length!=4) return null;
			short[] ret = new short[4];
			for(int i=0;i<4;i++) ret[i] = Short.parseShort(tokens[i]); 
			return ret;
		}catch(Exception ex){ return null;}
	}
	
	public static boolean ping(String url)
	{	
		try{
			java.net.InetAddress ia = java.net.InetAddress.getByName(url);		
			// Reachability is tested with a 3000 ms timeout; a name that cannot be resolved also
			// counts as unreachable.
			if (!ia.isReachable(3000)) { return false; } 
		}catch(Exception ex){ return false; }
		return true;
	}
	
	public static boolean isProxyDirect(String url,int port){
		try{
			java.net.ProxySelector ps = java.net.ProxySelector.getDefault();
			List lst = ps.select(new URI("socket://" + url + ":" + port));
			java.util.Iterator<java.net.Proxy> proxy = null;
			proxy = lst.iterator();
			if(proxy==null || !proxy.hasNext()) return true;
			while (proxy.hasNext()) {
				java.net.Proxy p = proxy.next();
				if(p==null || p==java.net.Proxy.NO_PROXY) return true;
			}
		}catch(Exception ex){ return true;}
		return false;
	}
	
	public static InetAddress getClosestLocalIP(InetAddress add){
		InetAddress ret = null;
		try{
			InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			if(addresses.length==0) return null;
			// With only one local address there is nothing to compare, so it is returned directly.
			if(addresses.length==1) return addresses[0];
			int count = -1;
			for(int i=0;i<addresses.length;i++){
				// Scores each local address text against the target's text with
				// DataTools.getEqualCharCount; strict greater-than keeps the earlier address on
				// ties, and an error returns the best found so far or null.
				int c = DataTools.getEqualCharCount(addresses[i].getHostAddress(), add.getHostAddress());
				if(c>count){ count = c; ret = addresses[i]; }
			}
		}catch(Exception ex){}
		return ret;
	}
	
	public static String getClosestLocalIP(String add){
		String ret = null;
		try{
			InetAddress ia = getClosestLocalIP(InetAddress.getByName(add));
			// If no address is found, ia is null and the resulting exception is swallowed, so null
			// is returned.
			ret = ia.getHostAddress();
		}catch(Exception ex){}
		return ret;
	}
	
	public static boolean isUDPPortFree(int port){
		DatagramSocket s = null;
		try{
			// Binding is the test: success means the port was free at that moment, and finally
			// closes the socket again to release it; any failure, including a port out of range,
			// reports false.
			s = new DatagramSocket(port);
			return true;
		}catch(Exception ex){ return false;
		}finally{
			if(s!=null) try{ s.close(); }catch(Exception ex){}
		}
	}

	public static boolean isTCPPortFree(int port){
		ServerSocket s = null;
		try{
			s = new ServerSocket(port);
			return true;
		}catch(Exception ex){ return false;
		}finally{
			if(s!=null) try{ s.close(); }catch(Exception ex){}
		}
	}
	
	public static TransportProtocol getTransportProtocol(String url){
		String protocol_name = getProtocol(url);
		if(protocol_name!=null){
			for(TransportProtocol protocol: TransportProtocol.values()){
				// Matches either the transport name ("TCP", "UDP") or the constant name ("STREAM",
				// "DATAGRAM"), ignoring case; a missing or unknown scheme falls back to STREAM.
				if(protocol.getName().equalsIgnoreCase(protocol_name)) return protocol;
				if(protocol.toString().equalsIgnoreCase(protocol_name)) return protocol;
			}
		}
		return TransportProtocol.STREAM;
	}

	public static String getProtocol(String url){
		String[] tokens = url.split("://");
		if(tokens.length>1) return tokens[0].trim();
		return null;
	}
	
	public static String getSocket(String url){
		String[] tokens = url.split("://");
		// Without a scheme the whole string is returned unchanged.
		if(tokens.length<=1) return url;
		return tokens[1];
	}
	
	public static int getPort(String url){
		try{
			String[] tokens = getSocket(url).split(":");
			if(tokens.length<=1) return 9999;
			return Integer.parseInt(tokens[1].trim());
		}catch (Exception ex) { return 9999;}
	}

	public static String getDNS(String url){
		try {
			String[] tokens = getSocket(url).split(":");
			// Without a colon the whole address after any scheme is returned.
			if(tokens.length<=1) return getSocket(url);
			return tokens[0];
		} catch (Exception ex) { return "localhost"; }
	}	
}
