/*
 * Holds a content catalogue parsed from JSON. content_genres maps a type name ("TV", "Radio",
 * "VOD", "Programs") to an array of categories, and contents is an array of items tagged by
 * content_type. parseContent must run before the getListBy methods, because it splits contents
 * into four per-type lists stored through the setters. getListCat deserialises categories with
 * Gson on demand, and getListBy filters a type's list by a substring of the genre name and sorts
 * the result by numeric index.
 */
package com.milato.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SuperContent {
	public String rawContent;
	public JSONObject content_genres;
	public JSONArray contents;

	/**
	 * Orders by index parsed as an int, so "3" comes before "10" (3 - 10 = -7), which plain string
	 * order would reverse. A null or non-numeric index throws NumberFormatException during
	 * sorting.
	 */
	private Comparator<ContentCatBase> COMPARATOR_CAT = new Comparator<ContentCatBase>() {
		@Override
		public int compare(ContentCatBase lhs, ContentCatBase rhs) {
			int idx1 = Integer.parseInt(lhs.index);
			int idx2 = Integer.parseInt(rhs.index);
			return idx1 - idx2;
		}
	};

	public static Comparator<ContentBase> COMPARATOR_INDEX_ASC = new Comparator<ContentBase>() {
		@Override
		public int compare(ContentBase lhs, ContentBase rhs) {
			int idx1 = Integer.parseInt(lhs.index);
			int idx2 = Integer.parseInt(rhs.index);
			return idx1 - idx2;
		}
	};

	/**
	 * Returns idx2 - idx1 to give descending order: comparing ids "5" and "12" gives 12 - 5 = 7,
	 * so "12" sorts first.
	 */
	public static Comparator<ContentBase> COMPARATOR_ID_DESC = new Comparator<ContentBase>() {
		@Override
		public int compare(ContentBase lhs, ContentBase rhs) {
			int idx1 = Integer.parseInt(lhs.id);
			int idx2 = Integer.parseInt(rhs.id);
			return idx2 - idx1;
		}
	};
	public static final int DESC = 1;
	public static final int ASC = 2;

	/**
	 * Looks up catName in content_genres and maps each object in that array to type with Gson. A
	 * null content_genres gives an empty list. A missing key or a bad element prints the stack
	 * trace and returns only the items parsed before the failure.
	 */
	public <T> ArrayList<T> getListCat(String catName, Class<T> type) {
		ArrayList<T> lst = new ArrayList<T>();
		if (content_genres != null)
			try {
				JSONArray jsonArr = content_genres.getJSONArray(catName);

				Gson gson = new Gson();

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);
					T item = gson.fromJson(obj.toString(), type);

					lst.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		return lst;
	}

	public List<String> getContentGenreNames() {
		List<String> names = new ArrayList<String>();
		// content_genres must be set before this call; the names come in the JSONObject's key
		// iteration order, not in category order.
		Iterator<String> iterator = content_genres.keys();
		while (iterator.hasNext()) {
			String name = iterator.next();
			names.add(name);
		}
		return names;
	}

	public ArrayList<ContentCatTV> getListTVCat() {
		return getListCat("TV", ContentCatTV.class);
	}

	public ArrayList<ContentCatRadio> getListRadioCat() {
		return getListCat("Radio", ContentCatRadio.class);
	}

	public ArrayList<ContentCatVOD> getListVODCat() {
		return getListCat("VOD", ContentCatVOD.class);
	}

	/**
	 * Only Programs categories are sorted here; the TV, Radio and VOD lists keep the array order
	 * from the JSON.
	 */
	public ArrayList<ContentCatPrograms> getListProgramsCat() {
		ArrayList<ContentCatPrograms> result = getListCat("Programs",
				ContentCatPrograms.class);

		Collections.sort(result, COMPARATOR_CAT);
		return result;
	}


	/**
	 * Routes each element by its content_type string and drops any type other than the four named.
	 * The setters run only after the whole loop, so if any element lacks content_type or fails to
	 * parse, every stored list stays as it was. Null or empty contents also replace nothing, and
	 * the getters return null until a parse succeeds.
	 */
	public void parseContent() {
		ArrayList<ContentBase> TVlst = new ArrayList<ContentBase>();
		ArrayList<ContentBase> Radiolst = new ArrayList<ContentBase>();
		ArrayList<ContentBase> VODlst = new ArrayList<ContentBase>();
		ArrayList<ContentBase> Programslst = new ArrayList<ContentBase>();

		if (contents != null && contents.length() > 0)
			try {
				Gson gson = new Gson();

				for (int i = 0; i < contents.length(); i++) {
					JSONObject obj = contents.getJSONObject(i);

					if (StringUtils.equals(obj.getString("content_type"), "TV")) {

						ContentBase chn = gson.fromJson(obj.toString(),
								ContentBase.class);

						TVlst.add(chn);
					} else if (StringUtils.equals(obj.getString("content_type"),
							"Radio")) {

						ContentBase chn = gson.fromJson(obj.toString(),
								ContentBase.class);

						Radiolst.add(chn);

					} else if (StringUtils.equals(obj.getString("content_type"),
							"VOD")) {

						ContentBase chn = gson.fromJson(obj.toString(),
								ContentBase.class);

						VODlst.add(chn);

					} else if (StringUtils.equals(obj.getString("content_type"),
							"Programs")) {
						ContentBase chn = gson.fromJson(obj.toString(),
								ContentBase.class);

						Programslst.add(chn);

					}
				}

				setListTV(TVlst);
				setListVOD(VODlst);
				setListRadio(Radiolst);
				setListPrograms(Programslst);
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Requires parseContent to have stored the type's list; an unknown contentType leaves
	 * sourceList empty and returns an empty list. The genre test is a substring match, so
	 * genreName "News" also picks items whose genre is "World News", and a null genre name never
	 * matches.
	 */
	public List<ContentBase> getListBy(String contentType, String genreName) {

		List<ContentBase> resList = new ArrayList<ContentBase>();
		List<ContentBase> sourceList = new ArrayList<ContentBase>();

		if (StringUtils.equals(contentType, "TV")) {
			sourceList = getListTV();
		} else if (StringUtils.equals(contentType, "Radio")) {
			sourceList = getListRadio();
		} else if (StringUtils.equals(contentType, "VOD")) {
			sourceList = getListVOD();
		} else if (StringUtils.equals(contentType, "Programs")) {
			sourceList = getListPrograms();
		}
		for (int i = 0; i < sourceList.size(); i++) {
			String genre = sourceList.get(i).content_genre_name;
			if (StringUtils.contains(genre, genreName)) {
				resList.add(sourceList.get(i));
			}
		}

		Collections.sort(resList, COMPARATOR_INDEX_ASC);

		return resList;

	}

	/**
	 * For TV, Radio and VOD this returns the stored list itself, in parse order and unsorted, so a
	 * caller who changes it changes what later calls see. An unknown type returns a fresh empty
	 * list.
	 */
	public List<ContentBase> getListBy(String contentType) {

		List<ContentBase> sourceList = new ArrayList<ContentBase>();

		if (StringUtils.equals(contentType, "TV")) {
			sourceList = getListTV();
		} else if (StringUtils.equals(contentType, "Radio")) {
			sourceList = getListRadio();
		} else if (StringUtils.equals(contentType, "VOD")) {
			sourceList = getListVOD();
		} else if (StringUtils.equals(contentType, "Programs")) {

			// Programs are collected category by category, in category order
			ArrayList<ContentCatPrograms> programsCats = getListProgramsCat();
			for (int i = 0; i < programsCats.size(); i++) {
				String catName = programsCats.get(i).name;
				// Because each category uses the substring match, an item whose genre is "World
				// News" is added twice if both "News" and "World News" are categories, and an item
				// that matches no category is left out.
				List<ContentBase> subCatList = getListBy("Programs", catName);
				sourceList.addAll(subCatList);
			}

		}

		return sourceList;

	}

	private List<ContentBase> listTV;
	private List<ContentBase> listVOD;
	private List<ContentBase> listRadio;
	private List<ContentBase> listPrograms;

	public List<ContentBase> getListTV() {
		return listTV;
	}

	public void setListTV(List<ContentBase> listTV) {
		this.listTV = listTV;
	}

	public List<ContentBase> getListVOD() {
		return listVOD;
	}

	public void setListVOD(List<ContentBase> listVOD) {
		this.listVOD = listVOD;
	}

	public List<ContentBase> getListRadio() {
		return listRadio;
	}

	public void setListRadio(List<ContentBase> listRadio) {
		this.listRadio = listRadio;
	}

	public List<ContentBase> getListPrograms() {
		return listPrograms;
	}

	public void setListPrograms(List<ContentBase> listPrograms) {
		this.listPrograms = listPrograms;
	}

}
