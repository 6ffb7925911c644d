/*
 * Loads, filters and saves the per-frame JPEG images of a project, and provides helpers for fade
 * amounts and letterboxing. Each frame id maps to one file name per image kind. saveAllSizes
 * writes the frame, thumb and preview files, and loadFrameBitmap reads one back, substituting
 * bundled placeholder drawables when the frame is absent or its file cannot be read. The selected
 * filter is state shared by setFilter, applyFilter and loadFrameBitmap: the id last passed to
 * setFilter or applyFilter is applied to later frame and preview loads. Capture frames have no
 * image of their own and show the frame before the capture index.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.welvilin.stopmotionstudio.filter.ChannelSwapFilter;
import com.welvilin.stopmotionstudio.filter.FalseColorFilter;
import com.welvilin.stopmotionstudio.filter.GrayscaleContrastFilter;
import com.welvilin.stopmotionstudio.filter.GrayscaleFilter;
import com.welvilin.stopmotionstudio.filter.HorizontalFlipFilter;
import com.welvilin.stopmotionstudio.filter.HorizontalMirrorFilter;
import com.welvilin.stopmotionstudio.filter.OrderedDitherFilter;
import com.welvilin.stopmotionstudio.filter.PixelBuffer;
import com.welvilin.stopmotionstudio.filter.PixelFilter;
import com.welvilin.stopmotionstudio.filter.PixelateFilter;
import com.welvilin.stopmotionstudio.filter.PosterizeFilter;
import com.welvilin.stopmotionstudio.filter.QuadrantMirrorFilter;
import com.welvilin.stopmotionstudio.filter.SepiaFilter;
import com.welvilin.stopmotionstudio.filter.VerticalFlipFilter;
import com.welvilin.stopmotionstudio.filter.VerticalMirrorFilter;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

public class FrameImageProducer {

    /**
     * Kinds of stored image. Frame and Original read the same file, but Original is returned
     * without the current filter and is never written by saveSized.
     */
    public static enum ImageProducerType {
        ImageProducerTypeFrame,
        ImageProducerTypePreview,
        ImageProducerTypeThumb,
        ImageProducerTypeOriginal
    }
    
    /**
     * Built by setFilter. Null means images pass through unchanged, which is the state right after
     * construction because currentFilterId starts at 0.
     */
    private PixelFilter filter;
    private int currentFilterId;
    protected Project project;
    
    public FrameImageProducer(Project project) {
        this.project = project;
        this.currentFilterId = 0;
    }
    
    public void setFilter(int filterId) {

        // Calling again with the current id keeps the existing filter instance. An id outside 1 to
        // 13, including a return to 0, logs and clears the filter so nothing is filtered.
        if (filterId != currentFilterId) {
            
            switch (filterId) {
            case 1:
                filter = new GrayscaleFilter();
                break;
            case 2:
                filter = new SepiaFilter();
                break;
            case 3:
                filter = new PosterizeFilter(4);           
                break;
            case 4:
                filter = new ChannelSwapFilter();
                break;
            case 5:
                filter = new FalseColorFilter();
                break;
            case 6:
                filter = new GrayscaleContrastFilter();
                break;
            case 7:
                filter = new OrderedDitherFilter();
                break;
            case 8:
                filter = new QuadrantMirrorFilter();
                break;
            case 9:
                filter = new PixelateFilter();
                break;
            case 10:
                filter = new HorizontalMirrorFilter();
                break;
            case 11:
                filter = new VerticalMirrorFilter();
                break;
            case 12:
                filter = new VerticalFlipFilter();
                break;  
            case 13:
                filter = new HorizontalFlipFilter();     
                break;      
            default:
                Logger.log("Unkown filter selected [%d].", filterId);
                filter = null;
            }

        }
        
        // Recorded even for unknown ids, so repeating the same unknown id skips the log.
        currentFilterId = filterId;
    }
    
    

    /**
     * Builds the stored file name: key "abc" with Preview gives "preview-abc.jpg", and Frame and
     * Original both give "frame-abc.jpg".
     */
    private String fileNameForKey(String key, ImageProducerType type) {
        switch (type) {
        case ImageProducerTypeFrame:
        	return String.format("frame-%s.jpg", key);
        case ImageProducerTypePreview:
        	return String.format("preview-%s.jpg", key);
        case ImageProducerTypeThumb:
        	return String.format("thumb-%s.jpg", key);
        case ImageProducerTypeOriginal:
        	return String.format("frame-%s.jpg", key);
        }
        return null;
    }
    
    private String fileNameForFrame(Frame frame, ImageProducerType type) {
        return fileNameForKey(frame.getFrameId(), type);
    }
     
    /**
     * Returns the frame image, its thumbnail or a placeholder. A positive size loads the image
     * scaled to that size, and otherwise the thumbnail loader is used. Only Frame and Preview
     * results pass through the current filter. Returns null only for a capture frame with nothing
     * before it.
     */
    public Bitmap loadFrameBitmap(Frame frame, ImageProducerType type, Size2D size) {

        if (frame == null) {
        	return FileManager.getInstance().loadBitmapResource(R.drawable.media_offline_thumb);
        }
        
        // The capture slot stands for the live camera, so its thumbnail is a camera icon and full
        // images show the frame just before the capture index.
        if (frame.getFrameType() == Frame.FrameType.FrameTypeCapture) {
            if (type == ImageProducerType.ImageProducerTypeThumb) {
            	return FileManager.getInstance().loadBitmapResource(R.drawable.thumb_camera);
            }
            FrameList list = project.getFrameList();
            if (list.getCaptureIndex() <= 0) {
                
                // No earlier frame to show.
                return null;
            }
            
            frame = list.getFrame(list.getCaptureIndex()-1);
        }
        
        
        String fileName = fileNameForFrame(frame, type);
        Bitmap image = null;
        // Any exception while reading leaves image null, so read failures end in the offline
        // placeholder instead of propagating.
        try {            
        	if ((size != null) && (size.isPositive())) {
        		image = project.loadImage(fileName, size);
        	}
        	else {
        		
        		image = project.loadThumbnailFile(fileName);
        	}
        } catch (Exception e) {
        }
        
        if (image == null) {            
            if (type == ImageProducerType.ImageProducerTypeThumb) {
            	return FileManager.getInstance().loadBitmapResource(R.drawable.media_offline_thumb);
            }
                               
            return FileManager.getInstance().loadBitmapResource(R.drawable.media_offline);            
        }
        
        if (type == ImageProducerType.ImageProducerTypeOriginal) {
            return image;
        }
        
        if (type == ImageProducerType.ImageProducerTypeThumb) {
            return image;
        }
        
        return applyCurrentFilter(image);
    }

    /**
     * Changing the id here also changes the filter used by later loadFrameBitmap calls. The bitmap
     * is copied into a PixelBuffer, filtered there and converted back, so with a filter set the
     * result is a new bitmap. With no filter the input is returned as is.
     */
    public Bitmap applyFilter(Bitmap image, int filterId) {
        if (filterId != currentFilterId) {
            this.setFilter(filterId);
        }
        
        if (filter != null) {
            PixelBuffer buffer = new PixelBuffer(image);
            filter.apply(buffer);
            image = buffer.toBitmap();
        }  
        return image;
    }

    private Bitmap applyCurrentFilter(Bitmap image) {
        return this.applyFilter(image, currentFilterId);
    }  



    
    public Bitmap loadThumbnail(Frame frame) {
        return this.loadFrameBitmap(frame, ImageProducerType.ImageProducerTypeThumb, null);
    }
    
    /**
     * Writes the three stored sizes for one frame under its id, and percent is passed unchanged to
     * Project.saveImage for each.
     */
    public void saveAllSizes(Bitmap image, float percent, Frame frame) {
        this.saveSized(image, percent, frame, ImageProducerType.ImageProducerTypeFrame);
        this.saveSized(image, percent, frame, ImageProducerType.ImageProducerTypeThumb);
        this.saveSized(image, percent, frame, ImageProducerType.ImageProducerTypePreview);
    }

    /**
     * Chooses target size and scale per kind before saving. For Frame the scale is 0.5 for SD, 0.7
     * for HD and 1.0 otherwise. Its size is full HD or HD depending on device support. For UHDTV
     * it is the UHD size when 4K is supported, unless the image is smaller than that in both width
     * and height, in which case it is full HD. Preview and Thumb use fixed sizes, and Original
     * writes nothing.
     */
    private void saveSized(Bitmap image, float percent, Frame frame, ImageProducerType type) {
        String fileName = fileNameForFrame(frame, type);
        Size2D size;
        switch (type) {
        case ImageProducerTypeFrame:
            double scale = 1.0;
            final Resolutions.VideoQuality quality = project.getImageQuality();
            switch (quality) {
                case SD:
                    scale = 0.5;
                    break;
                case HD:
                    scale = 0.7;
                    break;
                default:
                    break;
            }
            
            size = Resolutions.fullHdSize();
            if (quality == Resolutions.VideoQuality.UHDTV) {
                size = DeviceInfo.getFourKSupported() ? Resolutions.uhdSize() : Resolutions.fullHdSize();
                if (image.getWidth() < size.getWidth() && image.getHeight() < size.getHeight()) {
                    size = Resolutions.fullHdSize();
                }
            } else {
                size = DeviceInfo.getFullHdSupported() ? Resolutions.fullHdSize() : Resolutions.hdSize();
            }
            
            project.saveImage(image, size, scale, percent, fileName);
            break;
        case ImageProducerTypePreview:
            size = new Size2D(796.0, 448.0);
            project.saveImage(image, size, 0.5, percent, fileName);
            break;
        case ImageProducerTypeThumb:
            size = new Size2D(272.0, 153.0);
            project.saveImage(image, size, 0.75, percent, fileName);
            break;
        case ImageProducerTypeOriginal:
            
            break;
        }
    }
   
    
    /**
     * Returns the fade amount for frame i of count, where 0 means no fade. The fade lasts two
     * seconds of frames, capped at a third of count. Example: fps 12 and count 30 give 24 frames,
     * capped to 10. With fade-in on, i 5 gives alpha 0.5 and returns 0.5. With fade-out on, i 25
     * is past 20, giving (30-25)/10 = 0.5, and returns 0.5. Frames outside both ranges return 0.
     */
    public float fadeAlpha(int i, int count) {
        float alpha = 1.0f;
        
        // Calculate fading.
        int fadeFrames = project.getFps() * 2;

        int fadeInFrames = fadeFrames;
        int fadeOutFrames = fadeFrames;
        if (fadeFrames > (count/3)) {
            fadeInFrames = count/3;
            fadeOutFrames = count/3;
        }
        
        // Fade In?
        if (i <= fadeInFrames && project.getBooleanOrFalse("META_RECORD_THEME_FADE_IN")) {
            alpha = ((float)i / (float)fadeInFrames);
        }
            
        // Fade Out?
        if (i > (count-fadeOutFrames) && project.getBooleanOrFalse("META_RECORD_THEME_FADE_OUT")) {
            alpha = ((float)(count-i) / (float)fadeOutFrames);
        }
        
        return 1.0f-alpha;        
    }

    /**
     * Scales the image to fit inside the container, keeping its aspect ratio, and centres it on a
     * new container-sized bitmap of the same config. The larger ratio decides the fit: 1920x1080
     * into 800x800 gives ratios 2.4 and 1.35, so both sides divide by 2.4 to give 800x450, placed
     * at left 0 and top 400-225 = 175. Smaller images are scaled up the same way.
     */
    public static Bitmap letterbox(Bitmap image, final Size2D containerSize) {
        
        float widthRatio = (float)image.getWidth() / (float)containerSize.getWidth();
        float heightRatio = (float)image.getHeight() / (float)containerSize.getHeight();

        
        int fitWidth;
        int fitHeight;
        if (widthRatio > heightRatio) {
            fitWidth = (int) (image.getWidth() / widthRatio);
            fitHeight = (int) (image.getHeight() / widthRatio);
        
        } else {
            fitWidth = (int) (image.getWidth() / heightRatio);
            fitHeight = (int) (image.getHeight() / heightRatio);
        
        }
        
       
        int left   = (int) ((containerSize.getWidth() / 2.0) - (fitWidth / 2));
        int top    = (int) ((containerSize.getHeight() / 2.0) - (fitHeight / 2));
        Rect rect = new Rect(left, top, left + fitWidth, top + fitHeight );
        Bitmap ret = Bitmap.createBitmap((int)containerSize.getWidth(), (int)containerSize.getHeight(), image.getConfig());      
        
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(image, null, rect, null);
        
        return ret;
    }
    
}
