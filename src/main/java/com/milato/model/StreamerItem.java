/*
 * Groups a download URL, an upload URL and a server IP; the constructor only assigns them and
 * checks none of them.
 */
package com.milato.model;

public class StreamerItem {

	public String download_url;
	public String upload_url;
	public String server_ip;

	public StreamerItem(String download_url, String upload_url, String server_ip) {
		super();
		this.download_url = download_url;
		this.upload_url = upload_url;
		this.server_ip = server_ip;
	}

}
