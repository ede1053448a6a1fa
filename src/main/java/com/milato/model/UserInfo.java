/*
 * User profile record with a name, an expiry date and its text form, a username and a token; the
 * set methods return this, so calls can be chained.
 */
package com.milato.model;

public class UserInfo {
	public String full_name;
	public String expire_date;
	public String expire_date_text;
	public String username;
	public String token;

	public UserInfo() {
		super();
	}

	/**
	 * This constructor leaves expire_date_text null; setExpire_date_text fills it.
	 */
	public UserInfo(String full_name, String expire_date, String username,
			String token) {
		super();
		this.full_name = full_name;
		this.expire_date = expire_date;
		this.username = username;
		this.token = token;
	}

	public UserInfo setFull_name(String full_name) {
		this.full_name = full_name;
		return this;
	}

	public UserInfo setExpire_date(String expire_date) {
		this.expire_date = expire_date;
		return this;
	}

	public UserInfo setExpire_date_text(String expire_date_text) {
		this.expire_date_text = expire_date_text;
		return this;
	}

	public UserInfo setUsername(String username) {
		this.username = username;
		return this;
	}

	public UserInfo setToken(String token) {
		this.token = token;
		return this;
	}

}
