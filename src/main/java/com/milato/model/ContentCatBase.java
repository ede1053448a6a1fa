/*
 * Category name, description and index strings, filled by Gson in SuperContent.getListCat.
 */
package com.milato.model;

public class ContentCatBase {

	public String name;

	public String description;

	public String index;
}
