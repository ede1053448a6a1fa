/*
 * Pairs an index with a subcategory name; Category creates one when its constructor receives a
 * name.
 */
package com.milato.model;

public class SubCategory {
	public String index = "";
	public String subCatName = "";

	public SubCategory(String index, String subCatName) {
		super();
		this.index = index;
		this.subCatName = subCatName;
	}
}
