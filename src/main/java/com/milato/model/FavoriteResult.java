/*
 * Wraps a list of FavoriteItem that starts as an empty list rather than null.
 */
package com.milato.model;

import java.util.ArrayList;
import java.util.List;

public class FavoriteResult {
	
	public List<FavoriteItem> favoriteList;
	
	public FavoriteResult() {
		super();
		
		favoriteList = new ArrayList<FavoriteItem>();
	}
}
