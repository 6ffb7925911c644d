/*
 * A movable, resizable image layer whose content is named by a single string: either an asset name
 * loaded as a bitmap or a color string such as "#e44913" drawn as a solid fill.
 * setImageBackgroundName is the one path that turns that string into layer content, and the
 * constructor, loadState and the configuration panel all go through it. saveState and loadState
 * persist the same string under one of two keys.
 */
package com.welvilin.stopmotionstudio.painter;

import com.dd.plist.NSDictionary;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.painter.PainterLayer.LayerType;

public class BackgroundPainter extends ImageLayer {
    /**
     * Holds either an asset name or a "#"-prefixed color; saveState picks its key by the leading
     * "#".
     */
    private String imageName;
    
    @Override
    public boolean isMovable() {
        return true;
    }
    
    @Override
    public boolean isResizable() {
        return true;
    }
    
    public BackgroundPainter(Context context, Size2D size) {
        super(context, size);
        // The default color is applied before initState runs.
        this.setImageBackgroundName("#e44913");
        this.initState();
    }
    
    @Override
    public LayerType getPainterLayerType() {
        return LayerType.Background;
    }
    
    @Override
    public void onStateLoaded(NSDictionary state) {
        // Delegates so that a state load from either entry point runs the same key handling.
        this.loadState(state);
    }
    
    @Override
    public void loadState(NSDictionary state) {
        super.loadState(state);
        
        // Both keys are checked in order, so if a state holds both, the color read second wins.
        if ( state.containsKey("image") ) {
            this.imageName = state.objectForKey("image").toString();
            this.setImageBackgroundName( this.imageName );
        }
        if ( state.containsKey("background-color") ) {
            // The stored color map is turned back into a hex string so it can go through the same
            // setter as a chosen color.
            this.imageName = ColorUtils.toHexString(ColorUtils.mapToColor((NSDictionary) state.objectForKey("background-color")));
            this.setImageBackgroundName( this.imageName );
        }

    }
    
    @Override
    public NSDictionary saveState() {
        NSDictionary state = super.saveState();
        
        // A null name is replaced by the default color, so the save always writes one of the two
        // keys.
        if ( this.imageName == null ) {
            this.imageName = "#e44913";
        }

        if (this.imageName.startsWith("#")) {
            state.put("background-color", ColorUtils.colorToMap(Color.parseColor( this.imageName )));
        }
        else  {
            state.put("image", this.imageName );
        }

        return state;
    }
    
    @Override
    public Bitmap getThumbnail() {
        // The image layer's own thumbnail takes priority; the solid 160 by 160 square is drawn
        // only when that returns null.
        Bitmap bitmap = super.getThumbnail();
        if ( bitmap != null ) {
            return bitmap;
        }
        if ( this.imageName != null ) {
            bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            Paint paint = new Paint();
            paint.setColor( Color.parseColor(this.imageName) );
            
            canvas.drawRect(0,0,bitmap.getWidth(),bitmap.getHeight(), paint );
        }
        
        return bitmap;
    }
    
    public void setImageBackgroundName( String imageName ) {
        this.imageName = imageName;
        Size2D size = DeviceInfo.getBestResolution();
        // The asset lookup is tried first; a name like "#e44913" falls through to the color branch
        // when no bitmap comes back.
        Bitmap bitmap = FileManager.getInstance().loadAssetBitmap(imageName, size);
        if ( bitmap != null ) {
            this.setImage(bitmap);
            // Resets the fill color so a previous solid color is not kept alongside the new
            // bitmap.
            this.setImageBackgroundColor(Color.TRANSPARENT);
        }
        else {
            // No asset with that name: treat the name as a color string
            this.setImage( null );
            try {
                this.setImageBackgroundColor( Color.parseColor(imageName) );
            }
            catch (Exception e) {
                // If the name is neither an asset nor a parsable color, the image is already
                // cleared and the previous fill color stays; the error is only logged.
                Logger.logException(e);
            }
        }
        
    }
    
}
