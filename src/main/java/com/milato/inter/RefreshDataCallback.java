/*
 * A single no-argument callback that a tab implements to redraw its content.
 */
package com.milato.inter;

/**
 * A tab that shows the new content after MasterData.allData has been reloaded.
 */
public interface RefreshDataCallback {
	void refreshData();
}
