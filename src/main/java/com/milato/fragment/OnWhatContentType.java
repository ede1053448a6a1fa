/*
 * Interface with one method, getContentType, returning a content type name.
 */
package com.milato.fragment;

public interface OnWhatContentType {
	public String getContentType();
}
