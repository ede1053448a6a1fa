/*
 * Empty subtype of ContentCatBase, used by SuperContent as the Gson target for Radio categories.
 */
package com.milato.model;

public class ContentCatRadio extends ContentCatBase {

}
