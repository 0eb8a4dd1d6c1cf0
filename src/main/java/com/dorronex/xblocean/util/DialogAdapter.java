/*
 * Carries a dialog's settings as string-keyed values plus its button callbacks, which
 * DialogFactory reads and calls; putParameter returns this so settings can be chained.
 */
package com.dorronex.xblocean.util;

import java.util.HashMap;

/**
 * 对话框的参数与回调，调用方按需覆盖回调
 */
public class DialogAdapter {
    /**
     * Package-private so DialogFactory can read it; putting the same key again replaces the
     * earlier value.
     */
    final HashMap<String, Object> parameters = new HashMap<>();

    public DialogAdapter putParameter(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public void onLeftClick() {
    }

    public void onRightClick() {
    }

    public void onCloseClick() {
    }

    public void onDismissDialog() {
    }
}
