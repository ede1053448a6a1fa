package org.ksoap2;

/**
 * Stand-in for kSOAP2's SoapEnvelope (kSOAP2 is served by no registry reached here): the SOAP
 * version constant and the namespaces of a SOAP 1.1 envelope.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
