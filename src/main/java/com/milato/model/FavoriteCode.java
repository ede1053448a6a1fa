/*
 * Plain record of response, message and favorite_id strings, with no behaviour of its own.
 */
package com.milato.model;

public class FavoriteCode {
	public String response;
	public String message;
	public String favorite_id;
}
