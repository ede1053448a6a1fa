/*
 * Queries the YouTube Data API using an API key. usingChannelList resolves a channel username to
 * its uploads playlist and returns up to 50 of that playlist's items, logging each one.
 * getVideosFromID fetches video snippets for a list of IDs in a single request. Each call builds a
 * fresh client and stores it and the context in static fields, so the class holds state shared
 * across calls and threads. Errors are logged, not thrown, and reach callers as null or empty
 * results.
 */
package com.milato.support.youtube;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.milato.base.Infrastructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchVideos {
	private static final String TAG = "SearchVideos";

	private static final long NUMBER_OF_VIDEOS_RETURNED = 25;

	/** Define a global instance of a Youtube object, which will be used to make YouTube Data API requests. */
	private static YouTube youtube;
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();;
	private static final JsonFactory JSON_FACTORY = new JacksonFactory();;
	/**
	 * Overwritten by every call and read only within that call, for the API key lookup.
	 */
	private static Context mContext;

	public static List<PlaylistItem> usingChannelList(Context context, String channel) {
		List<PlaylistItem> res = null;
		mContext = context;

		try {
			// The initializer adds nothing to requests, so each request is authorised only by the
			// key set on it.
			youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setRootUrl(Infrastructure.YOUTUBE_ROOT_URL).setApplicationName("youtube-cmdline-search-sample").build();

			YouTube.Channels.List search = youtube.channels().list("contentDetails");
			String apiKey = ApiKey.getApiKey(mContext);
			search.setKey(apiKey);
			search.setForUsername(channel);
			// One channel is enough, since only the first match's uploads playlist is used.
			search.setMaxResults(1L);

			ChannelListResponse searchResponse = search.execute();

			// Take the uploads playlist of the first matching channel.
			List<Channel> searchResultList = searchResponse.getItems();
			String uploadPlaylistId = null;
			if (searchResultList != null) {
				// An empty item list or missing content details throws here and is swallowed,
				// which leaves uploadPlaylistId null and makes the method return null.
				try {
					uploadPlaylistId = searchResultList.get(0).getContentDetails().getRelatedPlaylists().getUploads();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (uploadPlaylistId != null) {
				YouTube.PlaylistItems.List playListItemsList = youtube.playlistItems().list("snippet");
				playListItemsList.setKey(apiKey);
				playListItemsList.setPlaylistId(uploadPlaylistId);
				// Asks for 50 items, and only this first page is read; NUMBER_OF_VIDEOS_RETURNED
				// appears only in the log header.
				playListItemsList.setMaxResults(50L);

				PlaylistItemListResponse playListItemsListResponse = playListItemsList.execute();
				List<PlaylistItem> playListItemsListList = playListItemsListResponse.getItems();
				if (playListItemsListList != null) {
					// res is set before logging, so if prettyPrintVideos throws, the Throwable
					// catch below still lets the list be returned.
					res = playListItemsListList;
					prettyPrintVideos(playListItemsListList.iterator(), channel);
				}
			}
		}

		catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
					+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return res;
	}
	
	public static List<Video> getVideosFromID(Context context, List<String> videoIDs) {
		List<Video> res = null;
		
		// Null or empty input returns null without any request. Otherwise a failure returns the
		// empty list created here, so callers can tell the two cases apart.
		if (videoIDs != null && videoIDs.size() > 0) {
			res = new ArrayList<Video>();
			mContext = context;
			try {
				youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {
					@Override
					public void initialize(HttpRequest request) throws IOException {
					}
				}).setRootUrl(Infrastructure.YOUTUBE_ROOT_URL).setApplicationName("youtube-cmdline-search-sample").build();

				YouTube.Videos.List search = youtube.videos().list("snippet");
				String apiKey = ApiKey.getApiKey(mContext);
				search.setKey(apiKey);
				
				String videoIDText = "";
				// Joins the IDs with commas and then drops the trailing one; for example, [a, b]
				// builds "a,b," and then "a,b".
				for (int i=0; i<videoIDs.size(); i++) {
					videoIDText += videoIDs.get(i) + ",";
				}
				videoIDText = videoIDText.substring(0, videoIDText.length() - 1);
				
				search.setId(videoIDText);
				search.setMaxResults(1L);

				VideoListResponse searchResponse = search.execute();
				
				// On success the response's own item list is returned, and res is not used.
				return searchResponse.getItems();
			} catch (GoogleJsonResponseException e) {
				System.err.println("There was a service error: " + e.getDetails().getCode() + " : "
						+ e.getDetails().getMessage());
			} catch (IOException e) {
				System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Logs all results in the Iterator. For each result, logs the video ID, title, description and default
	 * thumbnail URL.
	 * 
	 * @param iteratorSearchResults
	 *            Iterator of playlist items to print
	 * @param channel
	 *            Channel name (String)
	 */
	private static void prettyPrintVideos(Iterator<PlaylistItem> iteratorSearchResults, String channel) {

		Log.d(TAG, "\n=============================================================");
		Log.d(TAG, "   First " + NUMBER_OF_VIDEOS_RETURNED + " videos for channel \"" + channel + "\".");
		Log.d(TAG, "=============================================================\n");

		// An empty iterator logs this notice and skips the loop.
		if (!iteratorSearchResults.hasNext()) {
			Log.d(TAG, " There aren't any videos for this channel.");
		}

		while (iteratorSearchResults.hasNext()) {
			PlaylistItem singleVideo = iteratorSearchResults.next();
			// Assumes every item has a default thumbnail; a missing one throws a
			// NullPointerException at getUrl, which ends the logging and is caught in
			// usingChannelList.
			Thumbnail thumbnail = (Thumbnail) singleVideo.getSnippet().getThumbnails().get("default");

			Log.d(TAG, " Video Id: " + singleVideo.getId());
			Log.d(TAG, " Title: " + singleVideo.getSnippet().getTitle());
			Log.d(TAG, " Description: " + singleVideo.getSnippet().getDescription());
			Log.d(TAG, " Thumbnail: " + thumbnail.getUrl());
			Log.d(TAG, "\n-------------------------------------------------------------\n");
		}
	}
}
