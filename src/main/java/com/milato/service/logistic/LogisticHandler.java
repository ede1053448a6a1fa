package com.milato.service.logistic;

/**
 * These callbacks are called from onPostExecute, on the UI thread. loadFinal follows every load.
 */
public abstract interface LogisticHandler
{
	public abstract void loadSuccess();
	public abstract void loadFail(Exception e);
	public abstract void loadFinal();
}
