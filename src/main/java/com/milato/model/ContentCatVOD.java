/*
 * Empty subtype of ContentCatBase, used by SuperContent as the Gson target for VOD categories.
 */
package com.milato.model;

public class ContentCatVOD extends ContentCatBase {
}
