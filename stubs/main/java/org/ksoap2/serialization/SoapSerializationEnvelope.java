package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for kSOAP2's SoapSerializationEnvelope: writes the request as a SOAP 1.1 envelope and
 * reads the result element of the response body.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private final Map<String, Class<?>> mappings = new HashMap<String, Class<?>>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class<?> clazz) {
		mappings.put(namespace + name, clazz);
	}

	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		for (String[] property : request.properties) {
			// .NET services read unqualified children in the method's own namespace.
			xml.append('<').append(property[0]).append(dotNet ? ">" : " i:type=\"d:string\">");
			xml.append(property[1] == null ? "" : escape(property[1]));
			xml.append("</").append(property[0]).append('>');
		}
		xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	public void parse(byte[] response) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
			NodeList bodies = doc.getElementsByTagNameNS(ENV, "Body");
			if (bodies.getLength() == 0) {
				throw new IOException("No SOAP body in the response");
			}
			Element method = firstElement(bodies.item(0));
			if (method == null) {
				throw new IOException("Empty SOAP body");
			}
			if ("Fault".equals(method.getLocalName())) {
				throw new IOException("SOAP fault: " + method.getTextContent().trim());
			}
			bodyIn = method;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The text of the first element inside the response element, or null when there is none. */
	public Object getResponse() {
		Element result = bodyIn == null ? null : firstElement((Element) bodyIn);
		return result == null ? null : result.getTextContent();
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
