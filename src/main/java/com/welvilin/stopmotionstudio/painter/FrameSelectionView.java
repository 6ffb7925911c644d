/*
 * Inflates the frame-selection layout, binds its frame-by-frame strip to the given project, and
 * shows the given label text.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.frameeditor.CAFrameByFrameView;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

public class FrameSelectionView extends LinearLayout {

    private CAFrameByFrameView frameView;

    public FrameSelectionView(Context context, AttributeSet attrs, Project frameSource, Frame frame, String label) {
        super(context, attrs);

        // The layout is inflated into this view, so the findViewById calls below search the new
        // children.
        LayoutInflater.from(context).inflate(R.layout.capainterframeselectionview, this);

        frameView = (CAFrameByFrameView) findViewById(R.id.caframeselectionview_framebyframe);
        frameView.setProject(frameSource);

        final TextView textLabel = (TextView) findViewById(R.id.caselectionview_itemlabel);
        textLabel.setText(label);
    }
}
