/*
 * Identifies a favourite by id, stream type, and either a content id or a video id. The static
 * factories set stream_type_name to an empty string and leave the unused id null.
 */
package com.milato.model;

public class FavoriteItem {

	public String id;
	public String stream_type_id;
	public String stream_type_name;
	public String content_id;
	public String video_id;

	public FavoriteItem(String id, String stream_type_id,
			String stream_type_name, String content_id, String video_id) {
		super();

		this.id = id;
		this.stream_type_id = stream_type_id;
		this.stream_type_name = stream_type_name;
		this.content_id = content_id;
		this.video_id = video_id;

	}

	public static FavoriteItem createProgramFavItem(String id,
			String stream_type_id, String video_id) {
		return new FavoriteItem(id, stream_type_id, "", null, video_id);
	}

	/**
	 * The VOD factory stores its video_id argument in content_id and leaves video_id null, unlike
	 * createProgramFavItem, which keeps it in video_id.
	 */
	public static FavoriteItem createVodFavItem(String id,
			String stream_type_id, String video_id) {
		return new FavoriteItem(id, stream_type_id, "", video_id, null);
	}

	/**
	 * The Radio and TV factories build identical items, so only stream_type_id tells them apart.
	 */
	public static FavoriteItem createRadioFavItem(String id,
			String stream_type_id, String content_id) {
		return new FavoriteItem(id, stream_type_id, "", content_id, null);
	}

	public static FavoriteItem createTVFavItem(String id,
			String stream_type_id, String content_id) {
		return new FavoriteItem(id, stream_type_id, "", content_id, null);
	}
}
