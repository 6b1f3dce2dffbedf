package org.renveno.net;

public enum TransportProtocol {
	/**Stream protocol (TCP) */
	STREAM,
	/**Datagram protocol (UDP) */
	DATAGRAM;
	/**
	 * URL schemes "tcp" and "udp" are matched against this name, ignoring case.
	 */
	public String getName(){ return (this==DATAGRAM?"UDP":"TCP"); }
}
