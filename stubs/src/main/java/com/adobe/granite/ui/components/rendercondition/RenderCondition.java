/*
 * Stand-in for Adobe's Granite UI API (not to be had here): Granite UI reads
 * the condition from the request attribute of this name and renders the
 * component only when check() is true.
 */
package com.adobe.granite.ui.components.rendercondition;

public interface RenderCondition {

    boolean check();
}
