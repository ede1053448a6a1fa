/*
 * Callbacks through which a content load reports success or failure and then completion.
 */
package com.milato.service.logistic;

public interface LogisticHandler
{
	void loadSuccess();
	void loadFail(Exception e);
	void loadFinal();
}
