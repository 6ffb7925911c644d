/*
 * Builds a five-tab panel that edits a face layer: rotation about the X axis, mouth image, eye
 * image, in-plane angle and opacity. Each tab's view is created once and cached; on every visit it
 * is synced from facePainter so it shows the layer's current value. The mouth and eye tabs list
 * image assets whose payload file names are both what the selector highlights and what is handed
 * to the layer. facePainter must be set before any tab is opened.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FaceConfiguration extends ConfigurationContentView {
    
    /**
     * Set by the code that opens this panel; every tab reads it and every listener writes to it.
     */
    public FaceLayer facePainter;
    
    private CASelectionSliderView angleView;
    private CASelectionSliderView xRotationView;
    private OpacitySelectionView opacityView;
    private ImageSelectionView eyesView;
    private ImageSelectionView mouthView;
    
    public FaceConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public String getConfigurationID() {
        return "Configuration-Face";
    }
    
    @Override
    public int getTabCount() {
        return 5;
    }
    
    @Override
    public int getTabIconRes(int index) {
        // The order 3D rotation, mouth, eyes, rotation, opacity matches the switch; an index
        // outside 0 to 4 throws IndexOutOfBoundsException.
        List<Integer> iconList = new ArrayList<Integer>();
        iconList.add( R.drawable.ic_rotate3d );
        iconList.add( R.drawable.icon_mouth );
        iconList.add( R.drawable.icon_eyes );
        iconList.add( R.drawable.ic_rotate_left );
        iconList.add( R.drawable.ic_opacity );
        
        return iconList.get(index);
    }
    
    @Override
    public ViewGroup createContentView(int index) {
        
        // Hidden on each tab switch; no tab in this panel passes it on or shows it.
        this.rightButton.setVisibility( View.INVISIBLE );
        
        switch (index) {
            case 0:
                // X rotation is limited to -80 to 80 in steps of 10, narrower than the -180 to 180
                // of the in-plane angle slider.
                if ( this.xRotationView == null ) {
                    this.xRotationView = new CASelectionSliderView( this.getContext() , null );
                    this.xRotationView.minValue = -80;
                    this.xRotationView.maxValue = 80;
                    this.xRotationView.stepSize = 10;
                    this.xRotationView.currentValue = 0;
                    this.xRotationView.selectionLabel = Localization.translate("Rotate");
                    this.xRotationView.continuousUpdate = true;
                    this.xRotationView.rebuildItems();
                }
                // Synced before the listener is rebound below, and both happen on every visit,
                // unlike the angle tab, which binds its listener once.
                this.xRotationView.setCurrentValue( this.facePainter.getXRotation() , false );
                this.xRotationView.setSelectionViewListener( new CASelectionView.OnValueChangeListener() {
                    @Override public void onValueChanged(float value) { facePainter.setXRotation( value ); }
                });
                
                return this.xRotationView;
            case 1:
                if ( this.mouthView == null ) {
                    this.mouthView = new ImageSelectionView( this.getContext() , null , this.getMouthImages() );
                    // The fixed tile color is set only when the view is first built, since the
                    // view is reused afterward.
                    this.mouthView.setBackgroundItemColor( Color.parseColor("#f8d028") );
                }
                // Highlights the item whose payload equals the layer's current mouth name, such as
                // "mouth_05.png", replacing the first-item selection the constructor made.
                this.mouthView.setSelectBackgroundImage( this.facePainter.getMouthImageName() );
                this.mouthView.setBackgroundSelectionViewListener(
                        new ImageSelectionView.SelectionListener() {
                            @Override public void onSelected(String selected) { facePainter.setMouthImageName( selected ); }
                       });
                return this.mouthView;
            case 2:
                if ( this.eyesView == null ) {
                    this.eyesView = new ImageSelectionView( this.getContext() , null , this.getFaceImages() );
                    this.eyesView.setBackgroundItemColor( Color.parseColor("#f8d028") );
                }
                // Same matching as the mouth tab, against the layer's current eye name, such as
                // "eyes_07.png".
                this.eyesView.setSelectBackgroundImage( this.facePainter.getEyeImageName() );
                this.eyesView.setBackgroundSelectionViewListener(
                        new ImageSelectionView.SelectionListener() {
                            @Override public void onSelected(String selected) { facePainter.setEyeImageName( selected ); }
                       });
                return this.eyesView;
            case 3:
                if ( this.angleView == null ) {
                    this.angleView = new CASelectionSliderView( this.getContext() , null );
                    this.angleView.minValue = -180;
                    this.angleView.maxValue = 180;
                    this.angleView.stepSize = 10;
                    this.angleView.currentValue = 0;
                    this.angleView.selectionLabel = Localization.translate("Rotate");
                    this.angleView.continuousUpdate = true;
                    this.angleView.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
                        @Override
                        public void onValueChanged(float value) {
                            facePainter.setAngle(value);
                            
                        }
                    });
                    this.angleView.rebuildItems();
                }
                // The angle is synced on every visit, while its listener was attached only at
                // creation.
                this.angleView.setCurrentValue( this.facePainter.getAngle() , false );
                return this.angleView;
            case 4:
                if ( this.opacityView == null ) {
                    this.opacityView = new OpacitySelectionView( this.getContext() , null );
                }
                // Opacity is loaded from the layer before the listener is replaced.
                this.opacityView.setOpacity( this.facePainter.getAlpha() );
                this.opacityView.setOpacitySelectionViewListener( new OpacitySelectionView.OpacityListener() {
                    @Override public void onOpacityChanged(float value) { facePainter.setAlpha(value); }
                });
                return this.opacityView;
        }
        
        // Any index other than 0 to 4 yields no view.
        return null;
    }
    
    /**
     * Builds 39 items from three ranges: 1 to 13, 50 to 61 and 100 to 113. %02d pads only up to
     * two digits, so i = 5 gives "mouth_05" and i = 100 gives "mouth_100", with payloads
     * "mouth_05.png" and "mouth_100.png".
     */
    private List<ConfigurationItem> getMouthImages() {
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        
        
        for (int i=1;i<14;i++) {
            String assetName = String.format(Locale.US,"mouth_%02d",i);
            ConfigurationItem item = new ConfigurationItem( assetName );
            item.setPayload( String.format(Locale.US,"mouth_%02d.png",i) );
            item.setTitle( Localization.translate("Mouth") );
            items.add(item);
        }
        
        for (int i=50;i<62;i++) {
            String assetName = String.format(Locale.US,"mouth_%02d",i);
            ConfigurationItem item = new ConfigurationItem( assetName );
            item.setPayload( String.format(Locale.US,"mouth_%02d.png",i) );
            item.setTitle( Localization.translate("Mouth") );
            items.add(item);
        }
        for (int i=100;i<114;i++) {
            String assetName = String.format(Locale.US,"mouth_%02d",i);
            ConfigurationItem item = new ConfigurationItem( assetName );
            item.setPayload( String.format(Locale.US,"mouth_%02d.png",i) );
            item.setTitle( Localization.translate("Mouth") );
            items.add(item);
        }
        
        return items;
    }
    
    /**
     * Builds the eye list: 29 items numbered 1 to 29. For example, i = 7 gives "eyes_07" with
     * payload "eyes_07.png".
     */
    private List<ConfigurationItem> getFaceImages() {
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        
        for (int i=1;i<30;i++) {
            String assetName = String.format(Locale.US,"eyes_%02d",i);
            ConfigurationItem item = new ConfigurationItem( assetName );
            item.setPayload( String.format(Locale.US,"eyes_%02d.png",i) );
            item.setTitle( Localization.translate("Eyes") );
            items.add(item);
        }
        
        return items;
    }
    
}
