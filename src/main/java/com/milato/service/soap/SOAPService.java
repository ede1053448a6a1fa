/*
 * Builds a SOAP 1.1 request from parallel key and value arrays, sends it with ksoap2 and returns
 * the response as text.
 */
package com.milato.service.soap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPService {
	public static String CallSOAPService(String nameSpace, String methodName, String encodedURL, String url, String[] key,
			String[] data, Class<?> contractPerson) {
		SoapObject request = new SoapObject(nameSpace, methodName);

		// data must hold at least as many entries as key; a shorter array throws before the try,
		// straight to the caller.
		for (int i = 0; i < key.length; i++) {
			request.addProperty(key[i], data[i]);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		envelope.addMapping(nameSpace, "Category", contractPerson);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(url);

		String result = null;

		try {
			androidHttpTransport.call(encodedURL, envelope);
			Object response = envelope.getResponse();

			result = response.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null response reaching toString, becomes the string "-99"
			// instead of an exception.
			result = "-99";
		}

		return result;
	}
}
