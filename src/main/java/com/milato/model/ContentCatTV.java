/*
 * Empty subtype of ContentCatBase, used by SuperContent as the Gson target for TV categories.
 */
package com.milato.model;

public class ContentCatTV extends ContentCatBase {
}
