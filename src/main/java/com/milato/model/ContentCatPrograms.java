/*
 * Empty subtype of ContentCatBase, used by SuperContent as the Gson target for Programs
 * categories.
 */
package com.milato.model;

public class ContentCatPrograms extends ContentCatBase {
}
