package com.milato.base;

import com.milato.model.FavoriteResult;
import com.milato.model.SuperContent;
import com.milato.model.UserInfo;

/**
 *THIS CLASS USED TO STORE OBJECT ACROSS TASK.
 */
public class MasterData {
	/**
	 * Shared across the whole process, not synchronized, and null until some code assigns them.
	 */
	public static SuperContent allData;
	public static UserInfo userInfo;
	public static FavoriteResult fav; 
}
