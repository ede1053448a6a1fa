/*
 * Data holder with one public string, download, and no behaviour.
 */
package com.milato.model;

public class APKDownload {
	public String download;
}
