/*
 * Implements a painter layer that shows one block of text in a full-size TextView and keeps text,
 * color, font, size, alignment and style in fields that mirror the view. The constructor sets
 * defaults and a 160x160 bitmap that renderThumbnail repaints on demand. loadState reads a
 * property-list dictionary, converting normalized positions, radians and width-relative font
 * sizes, then pushes every value through the public setters; saveState writes the same keys back.
 * Moving the layer shifts the TextView and scales its font, and a double tap opens a text entry
 * dialog whose input is censored before setText applies it.
 */
package com.welvilin.stopmotionstudio.painter;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.ProfanityFilter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.AlertView;

public class TextLayer extends PainterLayer
{
    /* private instance variables */
    private TextAlignment   alignment;
    private TextStyle       textStyle;
    private String          fontName;
    private String          textColor;
    /**
     * Drawn into the TextView and measured by renderThumbnail, so it must never be null.
     */
    private String          text;
    /**
     * Base size in the units TextView.setTextSize(float) uses, scaled pixels; onPositionChanged
     * multiplies it by the layer scale without changing this field, so it stays the unscaled
     * value.
     */
    private int             fontSize;
    /**
     * One bitmap reused for every thumbnail; canvas draws into it and each renderThumbnail call
     * repaints it completely.
     */
    private Bitmap          thumbnail;
    private Canvas          canvas;
    private TextView        textView;
    /**
     * Frame size used to turn normalized centers and relative font sizes into pixels and back.
     */
    Size2D size;

    /* constructor */
    public TextLayer(Context context, Size2D frameSize)
    {
        super(context, frameSize);
        this.size = frameSize;

        // configurable values
        this.fontName = "Open Sans";
        this.textColor = "#ffffff";
        this.alignment = TextAlignment.Center;
        this.text = Localization.translate("Double Tap to Edit");
        this.textStyle = TextStyle.Regular;
        this.fontSize = 25;

        // setup the text view
        this.textView = new TextView(context);
        this.textView.setText(this.text);
        this.textView.setTextSize(this.fontSize);
        this.textView.setTypeface(FileManager.getInstance().loadTypeface(fontName));
        this.textView.setTextColor(Color.parseColor(this.textColor));
        this.textView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        this.textView.setGravity(Gravity.CENTER);
        // Disabled; the text changes only through setText, for example from showEditDialog.
        this.textView.setEnabled(false);
        addView(this.textView);

        // setup the thumbnail image
        this.thumbnail = Bitmap.createBitmap(160,160, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.thumbnail);

        // intialize the state
        initState();
    }

    @Override
    public void setAngle(float degrees)
    {
        // Rotation goes on the TextView, not on the layer, so getAngle and saveState read it back
        // from the same view.
        this.textView.setRotation(degrees);
    }

    @Override
    public float getAngle()
    {
        return this.textView.getRotation();
    }

    /* private functions */

    private void renderThumbnail()
    {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.parseColor("#222233"));
        // Fills the whole bitmap first so text from an earlier render never shows through.
        canvas.drawRect(0, 0, this.thumbnail.getWidth(), this.thumbnail.getHeight(), paint);

        paint.setColor(Color.parseColor(this.textColor));
        paint.setTypeface(FileManager.getInstance().loadTypeface(this.fontName));
        // A fixed 20 px size independent of fontSize, so every text thumbnail uses the same scale.
        paint.setTextSize(20);

        // Wraps the text to the bitmap width and centers each line, whatever alignment the layer
        // itself uses.
        StaticLayout layout = new StaticLayout(this.text, paint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        Rect r = new Rect();
        paint.getTextBounds(this.text, 0, this.text.length(), r);

        // save and restore keep the translation from piling up on the shared canvas across calls.
        canvas.save();
        // Vertically centers the block of lines: a 40 px tall layout in the 160 px bitmap starts
        // at 80 - 20 = 60.
        canvas.translate(0, (this.thumbnail.getHeight() / 2) - (layout.getHeight() / 2));
        layout.draw(canvas);
        canvas.restore();
    }

    // ------------------------------------------------------------------------------------------------
    //region Public Methods
    // ------------------------------------------------------------------------------------------------

    @Override
    public Bitmap getThumbnail()
    {
        // Re-renders on each call so the bitmap matches the current text, color and font; callers
        // get the same Bitmap instance every time.
        renderThumbnail();
        return this.thumbnail;
    }

    @Override
    public LayerType getPainterLayerType()
    {
        return LayerType.Text;
    }

    @Override
    public void onStateLoaded(NSDictionary plist)
    {
        loadState(plist);
    }

    @Override
    public void loadState(NSDictionary plist)
    {
        // The base class reads its own keys first; each block below overrides a field only when
        // its key is present, otherwise the default or earlier value is kept.
        super.loadState(plist);

        // Get the center of the layer.
        if (plist.containsKey("center"))
        {
            NSArray center = (NSArray)plist.objectForKey("center");
            float cx = ((NSNumber)center.objectAtIndex(0)).floatValue();
            float cy = ((NSNumber)center.objectAtIndex(1)).floatValue();
            // Turns the normalized center back into an offset from the frame's middle: cx 0.75
            // with a width of 1000 gives (0.75 - 0.5) * 1000 = 250; the angle is applied
            // separately below.
            setTransform((cx-0.5f)*(float)this.size.getWidth(), (cy-0.5f)*(float)this.size.getHeight(), 1.0f, 0.0f);
        }

        // Angle
        if (plist.containsKey("angle"))
        {
            // The angle is stored in radians. Convert to degrees for the view rotation.
            float angleInRadians = (float)(360.0 * (((NSNumber)plist.objectForKey("angle")).floatValue()/(2 * Math.PI)));
            // The converted value is in degrees: pi/2 radians gives 360 * (pi/2) / (2 * pi) = 90.
            this.textView.setRotation(angleInRadians);
        }

        if (plist.containsKey("text"))
        {
            this.text = plist.objectForKey("text").toString();
        }

        if (plist.containsKey("text-color"))
        {
            // The color arrives as a dictionary and is converted to a color int, then to the hex
            // string that setTextColor later parses with Color.parseColor.
            this.textColor = ColorUtils.toHexString(ColorUtils.mapToColor((NSDictionary) plist.objectForKey("text-color")));
        }

        if (plist.containsKey("fontname"))
        {
            this.fontName = plist.objectForKey("fontname").toString();
        }

        if (plist.containsKey("fontsize"))
        {
            // The stored size is a fraction of the frame width: 0.05 with a width of 1000 gives
            // 50, truncated to int and then passed through DeviceInfo.pxToDp.
            this.fontSize = (int)(((NSNumber)plist.objectForKey("fontsize")).doubleValue() * this.size.getWidth());
            this.fontSize = DeviceInfo.pxToDp(fontSize);
        }

        if (plist.containsKey("text-alignment"))
        {
            // Indexed by ordinal, matching saveState: 0 is Left, 1 Center, 2 Right; an
            // out-of-range number throws ArrayIndexOutOfBoundsException.
            this.alignment = TextAlignment.values()[((NSNumber)plist.objectForKey("text-alignment")).intValue()];
        }

        // Infers the style from the font name; a name containing both words ends as Italic because
        // that check runs second, and an explicit text-style key below overrides both.
        if (this.fontName.toLowerCase().contains("bold"))
        {
            this.textStyle = TextStyle.Bold;
        }

        if (this.fontName.toLowerCase().contains("italic"))
        {
            this.textStyle = TextStyle.Italic;
        }

        if (plist.containsKey("text-style"))
        {
            // Ordinals are Regular 0, Italic 1, Bold 2, Bold_Italic 3.
            this.textStyle = TextStyle.values()[((NSNumber)plist.objectForKey("text-style")).intValue()];
        }

        // setText also repaints the thumbnail; setTextStyle must run after setTextFont because
        // setTextFont installs the plain typeface, which would otherwise replace the styled one.
        setText(this.text);
        setTextColor(this.textColor);
        setTextFont(this.fontName);
        setTextFontSize(this.fontSize);
        setTextLayerAlignment(this.alignment);
        setTextStyle(this.textStyle);

    }

    @Override
    public NSDictionary saveState()
    {
        NSDictionary dict = super.saveState();

        // Adds half the frame size to the view's translation to get an absolute point, the inverse
        // of the mapping in loadState.
        NormalizedPoint center = new NormalizedPoint(this.textView.getTranslationX() + ((float)this.size.getWidth() * 0.5f), this.textView.getTranslationY() + ((float)this.size.getHeight() * 0.5f));
        dict.put("center", center.normalize(this.size));
        // Width, height and scale are written as 1; size changes are carried only by the font
        // size.
        dict.put("width", 1);
        dict.put("height", 1);
        dict.put("scale", 1);
        // Degrees to radians: 90 degrees is stored as about 1.5708.
        dict.put("angle", (float)(this.textView.getRotation() * Math.PI / 180.0f));
        // getTextSize returns the displayed size in pixels, including any scale from
        // onPositionChanged, so the saved fraction can differ from fontSize; 50 px over a width of
        // 1000 stores 0.05.
        dict.put("fontsize", this.textView.getTextSize() / this.size.getWidth());
        dict.put("text", this.text);
        dict.put("text-color", ColorUtils.colorToMap(Color.parseColor(this.textColor)));
        dict.put("fontname", this.fontName);
        dict.put("text-alignment", this.alignment.ordinal());
        dict.put("text-style", this.textStyle.ordinal());

        return dict;
    }

    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Protected Methods
    // ------------------------------------------------------------------------------------------------

    @Override
    protected void onPositionChanged(float dx, float dy, float scale)
    {
        // translate
        this.textView.setTranslationX(dx);
        this.textView.setTranslationY(dy);

        // scale the font size along with the layer.
        this.textView.setTextSize(fontSize * scale);
    }

    @Override
    protected void onDoubleTap()
    {
        showEditDialog(getContext());
    }

    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Getter/Setter/Binders
    // ------------------------------------------------------------------------------------------------

    public String getTextColor()
    {
        return this.textColor;
    }

    public void setTextColor(String color)
    {
        this.textColor = color;
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // color must be in a form such as #rrggbb.
        this.textView.setTextColor(Color.parseColor(this.textColor));
    }

    public TextAlignment getTextLayerAlignment()
    {
        return this.alignment;
    }

    public void setTextLayerAlignment(TextAlignment alignment)
    {
        this.alignment = alignment;

        // Left and Right keep the text vertically centered; Gravity.START and END follow the
        // layout direction, so in a right-to-left layout Left aligns to the right edge.
        switch(alignment)
        {
            case Left:
                this.textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case Right:
                this.textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            case Center:
                this.textView.setGravity(Gravity.CENTER);
                break;
            default:
                this.textView.setGravity(Gravity.CENTER);
                break;
        }
    }

    public String getTextFont()
    {
        return this.fontName;

    }

    public void setTextFont(String fontName)
    {
        this.fontName = fontName;
        // Sets only the plain typeface; any style applied earlier is lost until setTextStyle runs
        // again.
        Typeface typefaceFromFile = FileManager.getInstance().loadTypeface(this.fontName);
        this.textView.setTypeface(typefaceFromFile);
    }

    public void setTextFontSize(int size)
    {
        this.fontSize = size;
        // Also replaces the base size, so later scaling in onPositionChanged multiplies this new
        // value.
        this.textView.setTextSize(size);
    }

    public String getText()
    {
        return this.text;
    }

    public void setText(String text)
    {
        this.text = text;
        this.textView.setText(text);
        // Repaints the thumbnail at once; text must not be null because renderThumbnail measures
        // it.
        renderThumbnail();
    }

    public TextStyle getTextStyle()
    {
        return this.textStyle;
    }

    public void setTextStyle(TextStyle textStyle)
    {
        this.textStyle = textStyle;

        // Reloads the typeface from fontName each time and applies the style on top; Android may
        // synthesize bold or italic when the font has no such variant.
        Typeface typefaceFromFile = FileManager.getInstance().loadTypeface(this.fontName);

        // Android only support the options Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC and
        // Typeface.BOLD_ITALIC for android:textStyle.
        // assume Regular, bold, italic, bold italic
        int style = Typeface.NORMAL;
        switch(this.textStyle)
        {
            case Regular:
                style = Typeface.NORMAL;
                break;
            case Bold:
                style = Typeface.BOLD;
                break;
            case Italic:
                style = Typeface.ITALIC;
                break;
            case Bold_Italic:
                style = Typeface.BOLD_ITALIC;
                break;
            default:
                style = Typeface.NORMAL;
                break;
        }

        this.textView.setTypeface(typefaceFromFile, style);
    }

    public void showEditDialog(final Context context)
    {
        // Editing requires the purchase checked here; without it the store view opens and no
        // dialog appears.
        if (!BillingManager.getInstance().isPurchased("stopmotion_moviethemes"))
        {
            StoreView.launch(this.getContext(), "stopmotion_moviethemes");
            return;
        }

        // show the enter text dialog.
        final EditText editText = new EditText(context);
        editText.setText(this.text);

        AlertView alert = new AlertView(context);
        alert.setContentView(editText);

        alert.setPositiveButton(Localization.translate("OK"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = editText.getText().toString();
                // The cast requires the context passed in to be an Activity, or pressing OK throws
                // ClassCastException.
                ProfanityFilter profanityFilter = new ProfanityFilter((Activity)context);
                // setText stores the censored string, updates the view and repaints the thumbnail.
                setText(profanityFilter.censor(value));
            }
        });

        alert.setNegativeButton(Localization.translate("Cancel"), new DialogInterface.OnClickListener()
        {
            // Cancel leaves the layer's text unchanged.
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alert.show();
    }

    //endregion

    // ------------------------------------------------------------------------------------------------
    //region Data Types
    // ------------------------------------------------------------------------------------------------

    public enum TextAlignment { Left, Center, Right }

    /**
     * Both enums are persisted by ordinal, under text-style and text-alignment, so reordering
     * their constants changes how saved projects load.
     */
    public enum TextStyle { Regular, Italic, Bold, Bold_Italic  }

    //endregion
}
