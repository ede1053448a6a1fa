/*
 * Plain record of platform, version and link strings, with no logic.
 */
package com.milato.model;

public class Version {
	public String platform;
	public String version;
	public String link;
}
