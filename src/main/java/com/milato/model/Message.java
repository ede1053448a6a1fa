/*
 * Message record with an id, title, body, two date strings and a status. UNREAD and READ are the
 * status strings the class defines, though the constructor stores any status without checking it.
 */
package com.milato.model;

public class Message {

	public static final String UNREAD = "unread";
	public static final String READ = "read";
	public String id;

	public String title;

	public String body;
	public String date;
	public String date_friendly;
	public String status;

	public Message(String id, String title, String body, String date,
			String date_friendly, String status) {
		super();

		this.id = id;
		this.title = title;
		this.body = body;
		this.date = date;
		this.date_friendly = date_friendly;
		this.status = status;
	}

}
