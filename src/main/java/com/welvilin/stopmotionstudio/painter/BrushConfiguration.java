/*
 * Builds a four-tab panel for editing brush size, brush opacity, brush color and the drawing
 * layer's opacity. The caller supplies the preview, the drawing layer and the brush through the
 * setters before any tab is created; setBrush also snapshots the brush so onCancel can restore it.
 * The brush tabs change the supplied BrushSettings object in place and push it to the preview
 * after each change, while the last tab writes straight to the drawing layer. Tab views are
 * created lazily, cached and reused.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class BrushConfiguration extends ConfigurationContentView {
    private DrawingLayer drawLayer;
    private CAPainterBrushPreview brushPreview;
    private BrushSettings brush;
    /**
     * Copy of color, size and alpha taken in setBrush; onCancel restores only these three fields.
     */
    private BrushSettings savedBrush;
    
    private CASelectionSliderView sizeView;
    private OpacitySelectionView brushOpacityView;
    private ColorSelectionView colorView;
    private OpacitySelectionView layerOpacityView;
    
    
    public BrushConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setBrushPreview( CAPainterBrushPreview preview ) {
        this.brushPreview = preview;
    }
    
    public void setDrawLayer( DrawingLayer layer ) {
        this.drawLayer = layer;
    }
    
    public void setBrush( BrushSettings brush ) {
        this.brush = brush;
        // A separate object is used so that later in-place edits to brush do not change the
        // snapshot.
        this.savedBrush = new BrushSettings();
        this.savedBrush.color = brush.color;
        this.savedBrush.size = brush.size;
        this.savedBrush.alpha = brush.alpha;
    }
    
    @Override
    public String getConfigurationID() {
        return "Configuration-Brush";
    }
    
    @Override
    public int getTabCount() {
        return 4;
    }
    
    @Override
    public int getTabIconRes(int index) {
        List<Integer> iconList = new ArrayList<Integer>();
        iconList.add( R.drawable.ic_brush_size );
        iconList.add( R.drawable.ic_brush_opacity );
        iconList.add( R.drawable.ic_color );
        iconList.add( R.drawable.ic_opacity );
        
        // The order size, brush opacity, color, layer opacity matches the switch; an index outside
        // 0 to 3 throws IndexOutOfBoundsException.
        return iconList.get(index);
    }
    
    @Override
    public ViewGroup createContentView(int index) {
        
        this.rightButton.setVisibility( View.INVISIBLE );
        
        switch (index) {
            case 0:
                if ( this.sizeView == null ) {
                    this.sizeView = new CASelectionSliderView( this.getContext() , null );
                    // Range 0 to 100 in steps of 5; the listener is attached only once, at
                    // creation.
                    this.sizeView.minValue = 0;
                    this.sizeView.maxValue = 100;
                    this.sizeView.stepSize = 5;
                    this.sizeView.currentValue = 0;
                    this.sizeView.selectionLabel = Localization.translate("Size");
                    this.sizeView.continuousUpdate = true;
                    this.sizeView.setSelectionViewListener( new CASelectionView.OnValueChangeListener() {
                        @Override public void onValueChanged(float value) {
                            // Slider floats are truncated to int, so 37.9 would become 37.
                            brush.setSize( (int)value );
                            brushPreview.setBrush( brush );
                        }
                    });
                    this.sizeView.rebuildItems();
                }
                // Read again on each visit so the slider shows the brush's current size.
                this.sizeView.setCurrentValue( this.brush.size , false );
                return this.sizeView;
            case 1:
                if ( this.brushOpacityView == null ) {
                    this.brushOpacityView = new OpacitySelectionView( this.getContext() , null );
                }
                // The opacity is synced and the listener replaced on every visit.
                this.brushOpacityView.setOpacity( this.brush.alpha );
                this.brushOpacityView.setOpacitySelectionViewListener( new OpacitySelectionView.OpacityListener() {
                    @Override public void onOpacityChanged(float value) { brush.setAlpha(value); brushPreview.setBrush( brush ); }
                });
                return this.brushOpacityView;
            case 2:
                if ( this.colorView == null ) {
                    this.colorView = new ColorSelectionView( this.getContext() , null );
                }
                // Only this tab passes on the right button, which was hidden above.
                this.colorView.setColorPickerButton( this.rightButton );
                // The current color is shown as a hex string; selected strings are parsed back
                // with Color.parseColor.
                this.colorView.setColor( ColorUtils.toHexString( this.brush.color ) );
                this.colorView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {
                        BrushConfiguration.this.brush.setColor(Color.parseColor(color));
                        BrushConfiguration.this.brushPreview.setBrush(BrushConfiguration.this.brush);
                    }
                });
                return this.colorView;
            case 3:
                if ( this.layerOpacityView == null ) {
                    this.layerOpacityView = new OpacitySelectionView( this.getContext() , null );
                }
                // Writes to the layer, not the brush, so onCancel leaves this change in place.
                this.layerOpacityView.setOpacity( this.drawLayer.getAlpha() );
                this.layerOpacityView.setOpacitySelectionViewListener(new OpacitySelectionView.OpacityListener() {
                    @Override
                    public void onOpacityChanged(float value) {
                        BrushConfiguration.this.drawLayer.setAlpha(value);
                    }
                });
                return this.layerOpacityView;
        }
        
        // Any index other than 0 to 3 yields no view.
        return null;
    }
    
    @Override
    public void onCancel() {
        // Without an earlier setBrush there is nothing to restore. The fields are restored in
        // place, so the same object stays shared with the preview and the caller.
        if (this.savedBrush != null) {
            this.brush.color = this.savedBrush.color;
            this.brush.size = this.savedBrush.size;
            this.brush.alpha = this.savedBrush.alpha;
        }
    }
}
