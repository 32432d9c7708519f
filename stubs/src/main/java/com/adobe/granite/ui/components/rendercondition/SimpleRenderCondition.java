/*
 * Stand-in for Adobe's Granite UI API (not to be had here): a render condition
 * with a fixed answer.
 */
package com.adobe.granite.ui.components.rendercondition;

public class SimpleRenderCondition implements RenderCondition {

    private final boolean result;

    public SimpleRenderCondition(boolean result) {
        this.result = result;
    }

    @Override
    public boolean check() {
        return result;
    }
}
