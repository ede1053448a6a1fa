/*
 * Row model pairing an id with a category name and a subcategory name; firstLevel defaults to
 * true, but the constructor always overwrites it.
 */
package com.milato.model;

public class CategoryView {
	public boolean firstLevel = true;
	public String catName = "";
	public String catSubName = "";
	public int id;

	public CategoryView(int id, boolean firstLevel, String catName,
			String catSubName) {
		super();

		this.id = id;
		this.firstLevel = firstLevel;
		this.catName = catName;
		this.catSubName = catSubName;
	}

}
