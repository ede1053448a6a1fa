/*
 * Plain record of a response string and a message string, with no behaviour.
 */
package com.milato.model;

public class ResultCode {
	public String response;
	public String message;
}
