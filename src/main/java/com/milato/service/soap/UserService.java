/*
 * Calls the account SOAP action with a username and password and returns the raw reply.
 */
package com.milato.service.soap;

import com.milato.base.Infrastructure;

public class UserService {
	static final String TAG = "UserService";

	public static String getLogin(String username, String password) {
		String result = "";
		String[] key = { "username", "password" };
		String[] data = { username, password };

		String jsonResult = MilaToWebService.callSOAPService(Infrastructure.ACCOUNT_ACTION, Infrastructure.NAMESPACE, key, data,
				new SoapResult().getClass());
		// Replies shorter than five characters, such as the three-character "-99" failure marker,
		// come back as an empty string.
		if (jsonResult.length() >= 5) {
			result = jsonResult;
		}

		return result;
	}
}
