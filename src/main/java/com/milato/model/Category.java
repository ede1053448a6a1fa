/*
 * Category with an index, a name and a list of subcategories; the constructor seeds the list with
 * at most one SubCategory, which reuses the category's index.
 */
package com.milato.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
	public String index = "";
	public String catName = "";

	public List<SubCategory> subCategories;

	public Category(String index, String catName, String subCatName) {
		super();

		this.subCategories = new ArrayList<SubCategory>();

		this.index = index;
		this.catName = catName;

		// A null subCatName leaves the list empty instead of adding a nameless entry.
		if (subCatName != null)
			this.subCategories.add(new SubCategory(index, subCatName));

	}

}
