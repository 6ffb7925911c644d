/*
 * Hosts a layered painting editor for one frame: each layer is a view stacked inside a drawing
 * pad, and the drawing pad's child order is the single source of layer order for the layer grid,
 * saving and capture. loadCanvasData fills the pad from a property-list dictionary,
 * buildCanvasData writes it back, and captureBitmap renders the stacked layers into one bitmap.
 * All layer changes go through createLayer, insertLayer and removeLayer, which register their
 * inverse with the shared UndoManager. One BrushSettings object is shared by the tool buttons, the
 * brush button, configuration panels and new drawing layers. onCreate must lay out the zoom frame
 * before layers are created, because createLayer sizes layers from the zoom frame's layout
 * parameters.
 */
package com.welvilin.stopmotionstudio.painter;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.popover.view.base.Popover;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.capture.CAOverlayControl;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.UndoManager;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.cameramenu.CACameraMenuView;
import com.welvilin.stopmotionstudio.ui.cameramenu.CAMenuItem;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationView;
import com.welvilin.stopmotionstudiopro.R;
import com.studioirregular.dragsortgridview.DragSortGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses are expected to call loadCanvasData with the frame's data and images, and may hook
 * onLayoutReady and captureBitmap.
 */
public class CAPainterActivity extends Activity {

    /**
     * Shows the previous frame behind the layers; the overlay control sets its alpha.
     */
    private ImageView previousImageView;
    private DragSortGridView layerGrid;
    private FrameLayout zoomFrame;
    private FrameLayout drawingPad;
    /**
     * The layer that receives editing; selectLayer keeps it as the only enabled layer, and the
     * zoom, tool and format actions read it without a null check.
     */
    private PainterLayer currentLayer;
    /**
     * Taken from the MAGIC_ERASER intent extra; it switches the editor to a fixed
     * image-plus-drawing setup with most layer controls hidden.
     */
    protected boolean magicEraser;
    /**
     * Holds the dictionary passed to loadCanvasData, or a freshly built default when none was
     * passed.
     */
    protected NSDictionary canvasData;
    private CAPainterBrushPreview brushPreview;
    /**
     * Shared brush state: handed to new drawing layers, the brush button and the brush
     * configuration panel, and persisted to preferences on close.
     */
    private BrushSettings brushSettings;
    /**
     * The one tool button shown as selected; selectToolButton clears the previous one.
     */
    private ImageButton selectedToolButton;
    /**
     * The tool strip currently visible for the current layer's type; updateToolsForLayer hides it
     * before showing another.
     */
    private View toolsView;
    private CAPainterZoomView zoomTouchView;

    /**
     * Gives brushSettings a value at construction; loadBrushSettings replaces it in onCreate with
     * values from preferences.
     */
    public CAPainterActivity() {
        brushSettings = new BrushSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_painter);

        Localization.localizeViews((ViewGroup) findViewById(R.id.capaint_layoutroot));

        Intent intent = this.getIntent();
        // Read before loadBrushSettings, which picks the eraser brush type from it.
        magicEraser = intent.getBooleanExtra("MAGIC_ERASER", false);

        // Tiles a checkerboard bitmap across the root layout so transparent areas of the layers
        // are visible.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkerboard_bg);
        BitmapDrawable backgroundRepeating = new BitmapDrawable(this.getResources(), bitmap);
        backgroundRepeating.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.capaint_layoutroot);
        rootView.setBackground(backgroundRepeating);

        final ImageButton gridButton = (ImageButton) this.findViewById(R.id.caoverlaycontrol_gridBtn);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                View grid = findViewById(R.id.capainter_gridview);
                // Each tap flips the grid overlay between visible and invisible, and the button's
                // icon and selected state flip with it.
                if (!gridButton.isSelected()) {
                    gridButton.setImageResource(R.drawable.ic_grid_off);
                    gridButton.setSelected(true);
                    grid.setVisibility(View.VISIBLE);
                } else {
                    gridButton.setImageResource(R.drawable.ic_grid_on);
                    gridButton.setSelected(false);
                    grid.setVisibility(View.INVISIBLE);
                }
            }
        });

        previousImageView = (ImageView) findViewById(R.id.capainter_imageviewprevious);

        CAOverlayControl overlayControl = (CAOverlayControl) findViewById(R.id.capainter_overlaycontrol);
        overlayControl.setOnOverlayChangedListener(new CAOverlayControl.OverlayListener() {
            @Override
            public void onOverlayValueChanged(float value) {
                previousImageView.setAlpha(value);
            }
        });

        // The onion-skin button of the shared overlay control is hidden here; only the opacity
        // part of that control is used.
        View onionSkinBtn = findViewById(R.id.caoverlaycontrol_onionskinBtn);
        onionSkinBtn.setVisibility(View.GONE);

        loadBrushSettings();

        // Starts fully transparent; the zoom view and brush configuration panels receive it and
        // control when it shows.
        brushPreview = (CAPainterBrushPreview) findViewById(R.id.capainter_brushpreview);
        brushPreview.setAlpha(0f);

        drawingPad = (FrameLayout) findViewById(R.id.view_drawing_pad);
        zoomFrame = (FrameLayout) findViewById(R.id.view_zoom);

        zoomTouchView = (CAPainterZoomView) findViewById(R.id.capainter_zoomtouchview);
        // The zoom view transforms the zoom frame and gets the brush preview; it stays disabled
        // until the zoom button is toggled on.
        zoomTouchView.contentView = zoomFrame;
        zoomTouchView.brushPreview = brushPreview;
        zoomTouchView.setEnabled(false);

        // Size the zoom frame once the root layout has been measured.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.capaint_layoutroot);
        // Posted so it runs after the root layout has a measured width; before that getWidth
        // returns 0.
        layout.post(new Runnable() {
            @Override
            public void run() {
                // The frame is 16:9; a 720-pixel-wide root gives a frame of 720 by ceil(405.0) =
                // 405.
                int zoomHeight =  (int) Math.ceil(layout.getWidth() * 0.5625);
                // Wider roots keep a fixed 960 by 540 frame and scale it up; a width of 1440 gives
                // rate 1.5, applied to the frame, the zoom view's default scale and the brush
                // preview alike.
                if (layout.getWidth() > 960) {
                    float rate = (float) layout.getWidth() / 960.0f;
                    zoomFrame.getLayoutParams().width = 960;
                    zoomFrame.getLayoutParams().height = 540;

                    zoomFrame.setScaleX(rate);
                    zoomFrame.setScaleY(rate);

                    zoomTouchView.setDefaultScaleFactor(rate);

                    brushPreview.setScaleX(rate);
                    brushPreview.setScaleY(rate);

                } else {
                    zoomFrame.getLayoutParams().width = layout.getWidth();
                    zoomFrame.getLayoutParams().height = zoomHeight;
                }

                // Layers must not be created before this point, since createLayer reads the frame
                // size set just above.
                onLayoutReady();
            }
        });

        final CAImageButton zoomButton = (CAImageButton) findViewById(R.id.capainter_zoom);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom mode disables the current layer and enables the zoom view, and turning it
                // off reverses both; a current layer must already exist.
                if (zoomButton.isSelected()) {
                    zoomButton.setSelected(false);
                    currentLayer.setEnabled(true);
                    zoomTouchView.setEnabled(false);
                } else {
                    zoomButton.setSelected(true);
                    currentLayer.setEnabled(false);
                    zoomTouchView.setEnabled(true);
                }
            }
        });

        // Builds the grid from whatever layers the drawing pad holds at this point; insertLayer
        // and removeLayer later replace the adapter.
        List<PainterLayer> layers = getLayers();
        layerGrid = (DragSortGridView) findViewById(R.id.capainter_layergrid);
        layerGrid.setAdapter(new LayerListAdapter(this, layers));
        layerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logFormat("Click on %d", position);

                boolean allowDelete = true;
                boolean hasMultipleLayers = layerGrid.getAdapter().getCount() > 1;

                // Tapping a layer that is not current selects it; tapping the current one opens
                // its menu.
                PainterLayer layer = (PainterLayer) layerGrid.getAdapter().getItem(position);
                // Delete is offered in the layer menu except for Image layers and when just one
                // layer exists.
                if (layer.getPainterLayerType() == PainterLayer.LayerType.Image || !hasMultipleLayers) {
                    allowDelete = false;
                }

                if (layer == getCurrentLayer()) {
                    showLayerMenu(view, layer, allowDelete);
                } else {
                    selectLayer(layer);
                }
            }
        });

        // The adapter reorders its own list, then the drawing pad is refilled in that order so
        // stacking on screen matches the grid.
        layerGrid.setOnReorderingListener(new DragSortGridView.OnReorderingListener() {
            @Override
            public void onReordering(int fromPosition, int toPosition) {
                Logger.logFormat("Reorder from %d to %d", fromPosition, toPosition);

                LayerListAdapter layerListAdapter = (LayerListAdapter) layerGrid.getAdapter();
                layerListAdapter.moveLayer(fromPosition, toPosition);

                drawingPad.removeAllViews();
                for (PainterLayer layer : layerListAdapter.getLayers()) {
                    drawingPad.addView(layer);
                }
                layerGrid.invalidateViews();
            }
        });


        final ImageButton addLayerButton = (ImageButton) findViewById(R.id.capainter_addlayer);
        addLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLayerButton.setSelected(true);

                List<CAMenuItem> items = new ArrayList<CAMenuItem>();

                CAMenuItem painter = new CAMenuItem(Localization.translate("Add Drawing"), R.drawable.paint_icon_pen, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        // Drawing layers are created only if either of the two store items is
                        // purchased; otherwise the store opens instead.
                        if (!BillingManager.getInstance().isPurchased("stopmotion_paint") && !BillingManager.getInstance().isPurchased("stopmotion_rotoscoping")) {
                            StoreView.launch(CAPainterActivity.this, "stopmotion_paint");
                        } else {
                            addLayer(createLayer(PainterLayer.LayerType.Drawing));
                        }
                    }
                });
                items.add(painter);

                CAMenuItem texter = new CAMenuItem(Localization.translate("Text"), R.drawable.ic_text, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        addLayer(createLayer(PainterLayer.LayerType.Text));
                    }
                });
                items.add(texter);

                CAMenuItem bubbler = new CAMenuItem(Localization.translate("Shape"), R.drawable.ic_chat_bubble, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        addLayer(createLayer(PainterLayer.LayerType.Shape));
                    }
                });
                items.add(bubbler);

                CAMenuItem backgrounder = new CAMenuItem(Localization.translate("Background"), R.drawable.ic_background, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        addLayer(createLayer(PainterLayer.LayerType.Background));
                    }
                });
                items.add(backgrounder);

                CAMenuItem nose = new CAMenuItem(Localization.translate("Face"), R.drawable.ic_face, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        addLayer(createLayer(PainterLayer.LayerType.Face3D));
                    }
                });
                items.add(nose);

                CAMenuItem paster = new CAMenuItem(Localization.translate("Paste"), R.drawable.ic_content_paste, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        // Reads the dictionary that the layer menu's Copy item stores under this
                        // key; its layer-type number is an ordinal into LayerType.values().
                        if (ValueStore.getInstance().contains("com.welvilin.canvas.data")) {
                            final NSDictionary data = (NSDictionary) ValueStore.getInstance().get("com.welvilin.canvas.data");

                            NSNumber number = (NSNumber) data.objectForKey("layer-type");
                            PainterLayer.LayerType layerType = PainterLayer.LayerType.values()[number.intValue()];
                            final PainterLayer layer = createLayer(layerType);
                            // The layer is added first and then given the copied state through
                            // onStateLoaded, so the add registers its own undo step.
                            addLayer(layer);
                            layer.onStateLoaded(data);
                        }
                    }
                });
                // Paste is greyed out until something has been copied in this process's
                // ValueStore.
                paster.setEnabled(ValueStore.getInstance().contains("com.welvilin.canvas.data"));
                items.add(paster);


                RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.capaint_layoutroot);
                final CACameraMenuView menu = new CACameraMenuView(getApplicationContext(), items);
                menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
                menu.showPopoverFromRectInViewGroup(rootLayout, Popover.getViewRect(view), Popover.ARROW_LEFT, true);
                // The delegate only clears the add button's selected state when the popover is
                // dismissed.
                menu.setDelegate(new Popover.PopoverDelegate() {

                    @Override
                    public void popoverViewWillShow(Popover popover) {

                    }

                    @Override
                    public void popoverViewDidShow(Popover popover) {

                    }

                    @Override
                    public void popoverViewWillDismiss(Popover popover) {
                        addLayerButton.setSelected(false);
                    }

                    @Override
                    public void popoverViewDidDismiss(Popover popover) {

                    }
                });
            }
        });

        final Button undoButton = (Button) findViewById(R.id.capainter_undo);
        // A long press opens a popover with Undo and Redo, each enabled from the UndoManager's
        // current state; returning true consumes the press.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                undoButton.setSelected(true);

                List<CAMenuItem> items = new ArrayList<CAMenuItem>();

                CAMenuItem undoAction = new CAMenuItem(Localization.translate("Undo"), R.drawable.ic_undo, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        onActionUndo(undoButton);
                    }
                });
                undoAction.setEnabled(UndoManager.getInstance().canUndo());
                items.add(undoAction);

                CAMenuItem redoAction = new CAMenuItem(Localization.translate("Redo"), R.drawable.ic_redo, new CAMenuItem.MenuItemListener() {

                    @Override
                    public void onSelected() {
                        onActionRedo(undoButton);
                    }
                });
                redoAction.setEnabled(UndoManager.getInstance().canRedo());
                items.add(redoAction);

                RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.capaint_layoutroot);
                final CACameraMenuView menu = new CACameraMenuView(getApplicationContext(), items);
                menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
                menu.showPopoverFromRectInViewGroup(rootLayout, Popover.getViewRect(view), Popover.ARROW_UP, true);
                menu.setDelegate(new Popover.PopoverDelegate() {

                    @Override
                    public void popoverViewWillShow(Popover popover) {

                    }

                    @Override
                    public void popoverViewDidShow(Popover popover) {

                    }

                    @Override
                    public void popoverViewWillDismiss(Popover popover) {
                        undoButton.setSelected(false);
                    }

                    @Override
                    public void popoverViewDidDismiss(Popover popover) {

                    }
                });

                undoButton.setSelected(true);
                return true;
            }
        });

        // In magic-eraser mode the layer menu and the move button are removed, the draw and erase
        // buttons are hidden but keep their space, and the clean-slate button is shown.
        if (magicEraser) {
            View v1 = findViewById(R.id.capainter_layermenu);
            v1.setVisibility(View.GONE);

            View v2 = findViewById(R.id.capainter_btndraw);
            v2.setVisibility(View.INVISIBLE);

            View v3 = findViewById(R.id.capainter_btnerase);
            v3.setVisibility(View.INVISIBLE);

            View v4 = findViewById(R.id.capainter_btnmove);
            v4.setVisibility(View.GONE);

            View v5 = findViewById(R.id.capainter_btncleanslate);
            v5.setVisibility(View.VISIBLE);

        }

        // Sets the initial enabled state; the three observers below refresh it after each closed
        // undo group, undo and redo.
        updateUndoButton();

        NotificationCenter.addObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoButton();
            }
        });
        NotificationCenter.addObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoButton();
            }
        });
        NotificationCenter.addObserver(this, this, "CAUndoManagerDidRedoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoButton();
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves touches on the activity itself unconsumed; layers and the zoom
        // view handle their own touches.
        return false;
    }

    @Override
    public void onBackPressed() {
        closeEditor();
    }

    /**
     * Key-down events go straight to the default handling; on key-up, Back is first offered to the
     * open configuration panel, the first child of the settings container, and the editor closes
     * only if no panel is open or the panel does not consume it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean handled = false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        if (action == KeyEvent.ACTION_DOWN)
        {
            return super.dispatchKeyEvent(event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An open panel closes on Back; otherwise Back closes the painter.
            ViewGroup panels = (ViewGroup) findViewById(R.id.capainter_currentSettingsView);
            if (panels.getChildCount() == 0 || !panels.getChildAt(0).dispatchKeyEvent(event)) {
                onBackPressed();
            }
            // Back key-up is always reported as handled, whether a panel took it or the editor
            // closed.
            handled = true;
        }

        if (handled == false) {
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    /**
     * Saves brush settings, releases the previous image, removes every layer and clears the undo
     * history; onBackPressed calls only this and not super, so any finishing of the activity has
     * to come from an override.
     */
    protected void closeEditor() {

        saveBrushSettings();

        try {

            previousImageView.setImageBitmap(null);

            drawingPad.removeAllViews();

            UndoManager.getInstance().clearActions();

        } catch(Exception exc) {
            // Teardown failures are only logged, so a failing step does not stop closeEditor from
            // returning.
            Logger.log(exc.toString());
        }

        System.gc();

    }

    // Hook for subclasses, called after the zoom frame has been sized.
    protected void onLayoutReady() {

    }

    /**
     * For a 960 by 540 drawing pad this yields a crop center of (480, 270, 0.5, 0.5), a frame of
     * [0, 0, 960, 540] and an identity transform, with one saveState dictionary per layer in
     * drawing-pad order.
     */
    NSDictionary buildCanvasData() {

        Size2D contentSize = new Size2D(drawingPad.getWidth(), drawingPad.getHeight());

        // Build a default canvas data structure from the content size and the current layers.

        NSDictionary plist = new NSDictionary();

        NSDictionary data = new NSDictionary();

        NSArray pcrop = new NSArray(4);
        pcrop.setValue(0, Double.valueOf(contentSize.getWidth() / 2.0)); // center x
        pcrop.setValue(1, Double.valueOf(contentSize.getHeight() / 2.0)); // center y
        pcrop.setValue(2, Double.valueOf(0.5d));
        pcrop.setValue(3, Double.valueOf(0.5d));

        NSDictionary crop = new NSDictionary();
        crop.put("center", pcrop);

        NSArray pframe = new NSArray(4);
        pframe.setValue(0, Integer.valueOf(0)); // x
        pframe.setValue(1, Integer.valueOf(0)); // y
        pframe.setValue(2, Double.valueOf(contentSize.getWidth())); // w
        pframe.setValue(3, Double.valueOf(contentSize.getHeight())); // h

        crop.put("frame", pframe);

        NSArray ptransform = new NSArray(6);
        ptransform.setValue(0, Integer.valueOf(1)); // a
        ptransform.setValue(1, Integer.valueOf(0)); // b
        ptransform.setValue(2, Integer.valueOf(0)); // c
        ptransform.setValue(3, Integer.valueOf(1)); // d
        ptransform.setValue(4, Integer.valueOf(0)); // tx
        ptransform.setValue(5, Integer.valueOf(0)); // ty

        crop.put("transform", ptransform);

        data.put("crop", crop);

        List<PainterLayer> layers = getLayers();
        NSArray players = new NSArray(layers.size());

        for (int i = 0; i < layers.size(); i++) {

            PainterLayer layer = layers.get(i);

            NSDictionary pLayer = layer.saveState();

            players.setValue(i, pLayer);

        }
        data.put("layer", players);

        plist.put("title", "Deluxe Paint");
        plist.put("version", Double.valueOf(3.0d));
        plist.put("system", "Android");
        plist.put("info", "Deluxe Paint, (c)2016-2018 Example Studio");
        plist.put("data", data);

        return plist;

    }

    /**
     * Chooses one of three paths: magic-eraser mode builds an image layer from the previous frame
     * plus a drawing layer masked by the current frame; no data builds a single image layer and a
     * default dictionary; otherwise layers are rebuilt from the dictionary. Each path clears undo
     * history so setup steps cannot be undone.
     */
    void loadCanvasData(NSDictionary data, Bitmap previousImage, Bitmap currentImage) {

        canvasData = data;

        previousImageView.setImageBitmap(previousImage);

        if (magicEraser) {
            layerGrid.setVisibility(View.GONE);

            ImageLayer imageLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
            imageLayer.setImage(previousImage);
            addLayer(imageLayer);

            DrawingLayer draw = (DrawingLayer) createLayer(PainterLayer.LayerType.Drawing);
            draw.setMaskingImage(currentImage);
            addLayer(draw);

            UndoManager.getInstance().clearActions();

        } else if(data == null) {
            ImageLayer imageLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
            imageLayer.setImage(currentImage);
            addLayer(imageLayer);

            UndoManager.getInstance().clearActions();

            // No canvas data yet, so build a default structure.
            canvasData = buildCanvasData();

        } else {

            if (data.containsKey("version") == true) {
                NSNumber version = (NSNumber) data.objectForKey("version");

                Logger.logFormat("Version %f", version.floatValue());

                // Version 2 data is rewritten in place: an image layer showing the current frame
                // is added first, each stored layer is typed as Drawing, and each stroke width is
                // rescaled to a 960-wide canvas, so width 5 in a 480-wide frame becomes 5 / 480 *
                // 960 = 10.
                if (version.floatValue() == 2.0d) {
                    Logger.logFormat("Canvas data needs to be converted to 3.0. Current:%f", version.floatValue());

                    ImageLayer imageLayer = (ImageLayer) createLayer(PainterLayer.LayerType.Image);
                    imageLayer.setImage(currentImage);
                    addLayer(imageLayer);

                    NSDictionary content = (NSDictionary) data.objectForKey("data");
                    NSDictionary crop = (NSDictionary) content.objectForKey("crop");

                    NSArray frame = (NSArray) crop.objectForKey("frame");

                    float width = ((NSNumber) frame.objectAtIndex(2)).floatValue();

                    NSArray players  = (NSArray) content.objectForKey("layer");
                    for (int i = 0; i < players.count(); i++) {
                        NSDictionary player = (NSDictionary) players.objectAtIndex(i);
                        player.put("layer-type", Integer.valueOf(PainterLayer.LayerType.Drawing.ordinal()));

                        NSArray strokes = (NSArray) player.objectForKey("strokes");

                        for (int k = 0; k < strokes.count(); k++) {

                            NSDictionary stroke = (NSDictionary) strokes.objectAtIndex(k);
                            float s = ((NSNumber) stroke.objectForKey("width")).floatValue();
                            s = s / width * 960;
                            stroke.put("width", Float.valueOf(s));

                        }

                    }

                }

            }

            // Runs for every dictionary with data, converted or not; each layer-type number is an
            // ordinal into LayerType.values(), and layers are added in array order so the first
            // entry ends up lowest.
            NSDictionary content = (NSDictionary) data.objectForKey("data");
            NSArray players  = (NSArray) content.objectForKey("layer");

            for (int i = 0; i < players.count(); i++) {

                NSDictionary player = (NSDictionary) players.objectAtIndex(i);

                NSNumber layerTypeN = (NSNumber) player.objectForKey("layer-type");
                PainterLayer.LayerType layerType = PainterLayer.LayerType.values()[layerTypeN.intValue()];

                PainterLayer layer = createLayer(layerType);

                // Image layers get the current frame before loadState, so the loaded state applies
                // to that bitmap.
                if (layer != null) {

                    if (layer.getPainterLayerType() == PainterLayer.LayerType.Image) {
                        ((ImageLayer) layer).setImage(currentImage);
                    }

                    layer.loadState(player);
                    addLayer(layer);
                }
            }

            UndoManager.getInstance().clearActions();

        }

    }

    /**
     * Renders the whole drawing pad, hidden layers excepted, into a new ARGB_8888 bitmap of the
     * pad's size; it must run after layout, since a zero width or height makes createBitmap throw.
     */
    protected Bitmap captureBitmap() {

        Bitmap target = Bitmap.createBitmap(drawingPad.getWidth(), drawingPad.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);

        drawingPad.draw(canvas);

        return target;
    }

    @Override
    public void finalize() throws Throwable {
        Logger.log("Activity will be finalized.");
        super.finalize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.log("onPause");
    }

    @Override
    protected void onDestroy() {
        // Removes all views from the root and unregisters every observer this activity added in
        // onCreate.
        super.onDestroy();

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.capaint_layoutroot);
        rootLayout.removeAllViews();
        // The undo button's observers live as long as the activity; switching frames keeps them.
        NotificationCenter.removeObservers(this, this);

        Logger.log("onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.log("onStop");
    }

    /**
     * Both actions check the UndoManager first, so pressing them with nothing to undo or redo does
     * nothing.
     */
    public void onActionUndo(View sender) {

        if (UndoManager.getInstance().canUndo()) {
            UndoManager.getInstance().undo();
        }
    }

    public void onActionRedo(View sender) {

        if (UndoManager.getInstance().canRedo()) {
            UndoManager.getInstance().redo();
        }
    }

    public void onActionClose(View sender) {

        closeEditor();
    }

    /**
     * Enabled when either undo or redo is possible, because the long-press menu offers both.
     */
    private void updateUndoButton() {

        Button undoButton = (Button) findViewById(R.id.capainter_undo);
        if (undoButton != null) {
            undoButton.setEnabled( UndoManager.getInstance().canUndo() || UndoManager.getInstance().canRedo());
        }
    }

    /**
     * Brush type comes from magicEraser rather than preferences; size is stored as a float and
     * truncated, so a stored 12.7 loads as 12, with 10 and full alpha as defaults.
     */
    private void loadBrushSettings() {

        brushSettings = new BrushSettings();
        brushSettings.brushType = magicEraser ? BrushSettings.BrushType.CABrushTypeEraser : BrushSettings.BrushType.CABrushTypePaint;
        brushSettings.size = (int) Preferences.getInstance().getFloat("brush_width", 10f);
        brushSettings.alpha = Preferences.getInstance().getFloat("brush_alpha", 1f);
        brushSettings.color = Preferences.getInstance().getInt("brush_color", Color.parseColor("#e44913"));

        // The brush button is given the shared settings object so it reflects later changes when
        // setBrush is called again.
        CAPainterBrushButton brushButton = (CAPainterBrushButton) findViewById(R.id.capainter_btnbrush);
        brushButton.setBrush(brushSettings);
    }

    /**
     * Writes back under the same keys loadBrushSettings reads; called from closeEditor.
     */
    private void saveBrushSettings() {

        Preferences.getInstance().setFloat("brush_width", (float) brushSettings.size);
        Preferences.getInstance().setFloat("brush_alpha", brushSettings.alpha);
        Preferences.getInstance().setInt("brush_color", brushSettings.color);

    }

    /**
     * Keeps at most one tool button selected at a time.
     */
    private void selectToolButton(ImageButton button) {

        if (selectedToolButton != null) {
            selectedToolButton.setSelected(false);
        }

        selectedToolButton = button;
        selectedToolButton.setSelected(true);
    }

    /**
     * The draw, erase and move actions only switch brushType on the shared settings object and
     * mark their button; the drawing layers received that same object in createLayer.
     */
    public void onActionDraw(View sender) {

        ImageButton imageButton = (ImageButton) sender;
        selectToolButton(imageButton);

        brushSettings.brushType = BrushSettings.BrushType.CABrushTypePaint;

    }

    public void onActionErase(View sender)
    {

        ImageButton imageButton = (ImageButton) sender;
        selectToolButton(imageButton);

        brushSettings.brushType = BrushSettings.BrushType.CABrushTypeEraser;
    }

    public void onActionMove(View sender)
    {

        ImageButton imageButton = (ImageButton) sender;
        selectToolButton(imageButton);

        brushSettings.brushType = BrushSettings.BrushType.CABrushTypeMove;
    }

    /**
     * Drawing layers show the drawing tool strip and, the first time and outside magic-eraser
     * mode, select the draw tool; every other type shows the default strip.
     */
    private void updateToolsForLayer() {

        if (toolsView != null) {
            toolsView.setVisibility(View.GONE);
        }

        PainterLayer layer = getCurrentLayer();

        // Assumes a current layer is set; it is called from selectLayer right after assignment.
        if (layer.getPainterLayerType() == PainterLayer.LayerType.Drawing) {
            toolsView = findViewById(R.id.capainter_draw_tools);

            if (selectedToolButton == null && !magicEraser) {
                onActionDraw( findViewById(R.id.capainter_btndraw) );
            }

        } else {
            toolsView = findViewById(R.id.capainter_default_tools);
        }

        toolsView.setVisibility(View.VISIBLE);

        Button formatButton = (Button) findViewById(R.id.capainter_btnformat);
        // Text and shape layers show "Format", all others "Edit".
        switch(layer.getPainterLayerType()) {
            case Text:
            case Shape:
                formatButton.setText(Localization.translate("Format"));
                break;
            default:
                formatButton.setText(Localization.translate("Edit"));
                break;
        }
    }

    /**
     * Disables every layer, then enables only the chosen one, and refreshes the grid and the tool
     * strip for its type.
     */
    private void selectLayer(PainterLayer layer) {

        for (PainterLayer l : getLayers()) {
            l.setEnabled(false);
        }

        currentLayer = layer;
        currentLayer.setEnabled(true);
        layerGrid.invalidateViews();

        updateToolsForLayer();
    }

    /**
     * Dims the toolbar and opens a configuration panel in the settings container that matches the
     * current layer's type; an unknown type leaves the panel without content.
     */
    public void onShowFormatOptionForLayer(View sender) {

        final View toolbar = findViewById(R.id.capainter_toolbar);
        toolbar.setAlpha(0.7f);

        final View formatBtn = findViewById(R.id.capainter_btnformat);
        formatBtn.setSelected(true);


        final PainterLayer layer = getCurrentLayer();

        LinearLayout parent = (LinearLayout) findViewById(R.id.capainter_currentSettingsView);
        final CAConfigurationView configView = new CAConfigurationView(this, null, parent);

        switch (layer.getPainterLayerType()) {


            case Drawing: {
                if (magicEraser) {
                    BrushSizeConfiguration config = new BrushSizeConfiguration(this, null);
                    config.setBrushPreview(brushPreview);
                    config.setDrawLayer((DrawingLayer) layer);
                    configView.setConfigurationContentView(config);
                } else {
                    BrushConfiguration config = new BrushConfiguration(this, null);
                    config.setBrushPreview(brushPreview);
                    config.setDrawLayer((DrawingLayer) layer);
                    config.setBrush(brushSettings);
                    configView.setConfigurationContentView(config);
                }
            }
            break;
            case Shape: {
                ShapeConfiguration config = new ShapeConfiguration(this, null);
                config.shapeLayer = (SpeechBubbleLayer) layer;
                configView.setConfigurationContentView(config);
            }
            break;
            case Background: {
                BackgroundConfiguration config = new BackgroundConfiguration(this, null);
                config.backgroundPainter = (BackgroundPainter) layer;
                configView.setConfigurationContentView(config);
            }
            break;
            case Image: {
                ImageConfiguration config = new ImageConfiguration(this, null);
                config.imageLayer = (ImageLayer) layer;
                configView.setConfigurationContentView(config);
            }
            break;
            case Text: {
                TextConfigurationView config = new TextConfigurationView(this, null);
                config.textLayer = (TextLayer) layer;
                configView.setConfigurationContentView(config);
            }
            break;
            case Face3D: {
                FaceConfiguration config = new FaceConfiguration(this, null);
                config.facePainter = (FaceLayer) layer;
                configView.setConfigurationContentView(config);
            }
            break;
            default:
                Logger.log("Unknown layer type");
                break;

        }

        // Non-drawing layers are snapshotted so a cancelled panel can restore them; drawing layers
        // get null, so cancelling does not revert them.
        final NSDictionary savedState = ((layer.getPainterLayerType() != PainterLayer.LayerType.Drawing) ? layer.saveState() : null);

        configView.setConfigurationViewListener(new CAConfigurationView.ConfigurationDismissListener() {
            @Override
            public void onDismissed() {
                toolbar.setAlpha(1.0f);
                formatBtn.setSelected(false);

                // When the configuration view was cancelled, the snapshot is restored.
                // Otherwise the grid is refreshed to show the changed layer.
                if (configView.cancelled)
                {
                    if (savedState != null) {
                        // Revert changes.
                        layer.loadState(savedState);
                    }

                } else {

                    layerGrid.invalidateViews();
                }

                // The brush button is refreshed on every dismissal because the brush panel edits
                // the shared settings directly.
                CAPainterBrushButton brushButton = (CAPainterBrushButton) findViewById(R.id.capainter_btnbrush);
                brushButton.setBrush(brushSettings);

            }
        });

    }

    /**
     * Duplicate and Copy need a movable layer, Delete needs a resizable layer and the caller's
     * permission, and Hide, Show and Revert are always offered.
     */
    private void showLayerMenu(View sender,final  PainterLayer layer, boolean allowDelete) {

        List<CAMenuItem> items = new ArrayList<CAMenuItem>();

        CAMenuItem duplicate = new CAMenuItem(Localization.translate("Duplicate"), R.drawable.ic_duplicate, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                // Duplicate clones through saveState and loadState into a fresh layer of the same
                // type, then appends it on top with its own undo step.
                NSDictionary state = layer.saveState();

                PainterLayer newLayer = createLayer(layer.getPainterLayerType());
                newLayer.loadState(state);
                addLayer(newLayer);
            }
        });
        duplicate.setEnabled(layer.isMovable());
        items.add(duplicate);

        CAMenuItem copy = new CAMenuItem(Localization.translate("Copy"), R.drawable.ic_content_copy, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                NSDictionary state = layer.saveState();

                ValueStore.getInstance().put("com.welvilin.canvas.data", state);
            }
        });
        copy.setEnabled(layer.isMovable());
        items.add(copy);

        // Label and icon are chosen from the visibility at the moment the menu opens.
        CAMenuItem hideShow = new CAMenuItem(Localization.translate(layer.getVisibility() == View.VISIBLE ? "Hide" : "Show"),
                layer.getVisibility() == View.VISIBLE ? R.drawable.ic_hidden : R.drawable.ic_visible, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                if (layer.getVisibility() == View.VISIBLE) {
                    layer.setVisibility(View.INVISIBLE);
                } else {
                    layer.setVisibility(View.VISIBLE);
                }
                layerGrid.invalidateViews();
            }
        });
        items.add(hideShow);

        CAMenuItem revert = new CAMenuItem(Localization.translate("Revert"), R.drawable.ic_reverse, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {

                // The state before applyState is captured and registered as the undo action, so
                // undo reloads the layer exactly as it was.
                final NSDictionary newState = layer.saveState();
                UndoManager.getInstance().registerUndo(new Runnable() {
                    @Override
                    public void run() {
                        layer.loadState(newState);
                    }
                });

                layer.applyState();
            }
        });
        items.add(revert);

        CAMenuItem delete = new CAMenuItem(Localization.translate("Delete"), R.drawable.ic_ios_trash, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                removeLayer(layer);
            }
        });
        delete.setEnabled(layer.isResizable() && allowDelete);
        items.add(delete);

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.capaint_layoutroot);

        // The anchor is a zero-width rectangle in screen coordinates along the left edge of the
        // tapped grid cell, so the left-pointing arrow meets that edge.
        int[] location = new int[2];
        sender.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0], location[1] + sender.getHeight());

        CACameraMenuView menu = new CACameraMenuView(getApplicationContext(), items);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.showPopoverFromRectInViewGroup(rootLayout, anchorRect, Popover.ARROW_LEFT, true);

    }

    private PainterLayer createLayer(PainterLayer.LayerType layerType) {

        // Uses the zoom frame's layout size set in onCreate, such as 960 by 540, not its scaled
        // on-screen size.
        Size2D containerSize = new Size2D(zoomFrame.getLayoutParams().width, zoomFrame.getLayoutParams().height) ;

        PainterLayer layer = null;

        switch (layerType) {
            case Shape:
                layer = new SpeechBubbleLayer(this, containerSize);
                break;
            case Text:
                layer = new TextLayer(this, containerSize);
                break;
            case Drawing:
                // Drawing layers receive the shared brush settings at creation, so tool changes
                // affect them.
                layer = new DrawingLayer(this, containerSize);

                DrawingLayer drawingLayer = (DrawingLayer) layer;
                drawingLayer.setBrush(brushSettings);

                break;
            case Background:
                layer = new BackgroundPainter(this, containerSize);
                break;
            case Image:
                layer = new ImageLayer(this, containerSize);
                break;
            case Face3D:
                layer = new FaceLayer(this, containerSize);
                break;
            // Unsupported types return null; insertLayer logs and ignores a null layer, and the
            // load loop skips it.
            default:
                Logger.log("Layer not supported.");
                break;
        }

        return  layer;
    }

    /**
     * Appends at the end of the drawing pad, which puts the layer on top of the stack.
     */
    private void addLayer(PainterLayer layer) {
        insertLayer(layer, drawingPad.getChildCount());
    }

    /**
     * Registers removal as the undo action, inserts the view at the index, makes it current, then
     * rebuilds the grid adapter from the pad's new child order.
     */
    private void insertLayer(final PainterLayer layer, int index) {

        if (layer == null) {
            Logger.log("No layer!");
            return;
        }

        UndoManager.getInstance().registerUndo(new Runnable() {
            @Override
            public void run() {
                removeLayer(layer);
            }
        });

        drawingPad.addView(layer, index);

        selectLayer(layer);
        layerGrid.setAdapter(new LayerListAdapter(this, getLayers()));
    }

    /**
     * Does nothing when only one layer remains. Removing the current layer first selects a
     * neighbour: at index 0 the next one, else the one below, so removing index 2 of three layers
     * selects index 1.
     */
    private void removeLayer(final PainterLayer layer) {

        List<PainterLayer> layers = getLayers();

        if (layers.size() > 1) {

            if (layer == getCurrentLayer()) {

                int index = layers.lastIndexOf(layer);

                if (index == 0) {
                    index++;
                } else {
                    index--;
                }

                selectLayer(layers.get(index));

            }

            // The index is taken before removal so undo reinserts the layer at the same stacking
            // position.
            final int index = drawingPad.indexOfChild(layer);

            UndoManager.getInstance().registerUndo(new Runnable() {
                @Override
                public void run() {
                    insertLayer(layer, index);
                }
            });

            drawingPad.removeView(layer);

            layerGrid.setAdapter(new LayerListAdapter(this, getLayers()));
        }
    }

    /**
     * Returns a new list of the drawing pad's children in child order, bottom layer first; every
     * child must be a PainterLayer, or the cast fails.
     */
    protected List<PainterLayer> getLayers() {

        List<PainterLayer> layers = new ArrayList<>();

        for (int i = 0; i < drawingPad.getChildCount(); i++) {
            layers.add( (PainterLayer) drawingPad.getChildAt(i));
        }

        return layers;
    }

    private PainterLayer getCurrentLayer() {
        return currentLayer;
    }



}
