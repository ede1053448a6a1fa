/*
 * Collects a username, token and device string plus three JSONArray results (speed test, ping
 * test, traceroute) behind plain getters and setters. Every field starts non-null, with empty
 * strings and empty arrays, so an unfilled Report still returns usable values.
 */
package com.milato.model;

import org.json.JSONArray;

public class Report {
	public String username = "";
	
	public String token = "";
	
	public JSONArray speedtest = new JSONArray();
	
	public JSONArray pingtest = new JSONArray();
	
	public JSONArray traceroute = new JSONArray();
	
	public String user_device = "";
	
	
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public JSONArray getSpeedtest() {
		return speedtest;
	}
	/**
	 * These setters store the array they are given without copying it, so later changes made by
	 * the caller show through, and they accept null without a check.
	 */
	public void setSpeedtest(JSONArray speedtest) {
		this.speedtest = speedtest;
	}
	public JSONArray getPingtest() {
		return pingtest;
	}
	public void setPingtest(JSONArray pingtest) {
		this.pingtest = pingtest;
	}
	public JSONArray getTraceroute() {
		return traceroute;
	}
	public void setTraceroute(JSONArray traceroute) {
		this.traceroute = traceroute;
	}
	public String getUser_device() {
		return user_device;
	}
	public void setUser_device(String user_device) {
		this.user_device = user_device;
	}
	
}
