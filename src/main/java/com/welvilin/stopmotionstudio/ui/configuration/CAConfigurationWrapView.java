/*
 * Selection view whose inherited gallery sizes to its content in both directions, by replacing the
 * gallery's layout size after the parent constructor has run.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CAConfigurationWrapView extends CASelectionView {

    public CAConfigurationWrapView(Context context,AttributeSet attrs) {

        super(context,attrs);

        // Aplicar modo wrap al contenido del caselectionview
        ViewGroup.LayoutParams params = gallery.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        gallery.setLayoutParams(params);

    }

}
