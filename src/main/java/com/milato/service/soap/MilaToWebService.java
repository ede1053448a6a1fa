/*
 * Forwards a SOAP call to SOAPService, using the fixed service base plus /api/ as the namespace,
 * that namespace plus the method name as the action, and the caller's soapNamespace as the
 * transport URL.
 */
package com.milato.service.soap;

public class MilaToWebService {
	private static final String AppSvrAdress = "https://service.example";
	private static final String SOAPNamespace = AppSvrAdress + "/api/";

	public static String callSOAPService(String methodName, String soapNamespace, String[] key, String[] data,
			Class<?> contractPerson) {
		String encodedURL = SOAPNamespace + methodName;
		String result = SOAPService.CallSOAPService(SOAPNamespace, methodName, encodedURL, soapNamespace, key, data,
				contractPerson);

		return result;
	}

}
