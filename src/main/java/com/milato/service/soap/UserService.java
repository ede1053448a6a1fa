package com.milato.service.soap;

public class UserService {
	static final String TAG = "UserService";

	public static String getLogin(String username, String password) {
		String result = "";
		String[] key = { "username", "password" };
		String[] data = { username, password };

		// The first argument becomes the transport URL.
		String jsonResult = MilaToWebService.callSOAPService("https://service.example/api/", "userLogin", key, data,
				new SoapResult().getClass());
		// Results shorter than five characters, such as the "-99" failure marker, become an empty
		// string.
		if (jsonResult.length() >= 5) {
			result = jsonResult;
		}

		return result;
	}
}
