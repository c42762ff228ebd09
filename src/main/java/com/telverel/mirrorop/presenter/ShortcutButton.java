/*
 * ImageButton that keeps the fragment id given to its constructor in a private field.
 */
package com.telverel.mirrorop.presenter;

import android.content.Context;
import android.widget.ImageButton;

public class ShortcutButton extends ImageButton {
	private int frag_id;

	public ShortcutButton(Context context, int frag) {
		super(context);
		this.frag_id = frag;
	}

}
