/*
 * Gson target for one element of SuperContent.contents. Field names must match the JSON keys
 * exactly, and index and id must hold integer text for SuperContent's comparators.
 */
package com.milato.model;

import java.util.ArrayList;

public class ContentBase {

	public String id;
	public String stream_type;
	public String name;
	public String description;
	public String content_genre_index;
	public String content_genre_name;
	public String content_genre_description;
	public String index;
	public String content_type;
	public String release_date;
	public String logo_image_url;
	public ArrayList<String> content_url;
}
