package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvilin.stopmotionstudiopro.R;

import java.util.List;

/**
 * Adapeter that retrieve the layer views to draw.
 */
class LayerListAdapter extends BaseAdapter {

    /**
     * Shared with the caller, not copied: moveLayer reorders this same list.
     */
    private List<PainterLayer> layers;
    private Context   context;

    /**
     * Constructor
     *
     * @param context Context of the view.
     * @param layers List of layers available.
     */
    LayerListAdapter(Context context, List<PainterLayer> layers) {
        super();
        this.layers  = layers;
        this.context = context;
    }

    /**
     * Get the number of items to show in the list.
     *
     * @return Number of itemsn to show.
     */
    @Override
    public int getCount() {
        // A null list shows as empty.
        if(layers != null) {
            return layers.size();
        }
        return 0;
    }

    /**
     * Get one item on the list.
     *
     * @param i Item position on the list.
     * @return Item.
     */
    @Override
    public Object getItem(int i) {
        // The list is shown in reverse order: position 0 is the last layer, e.g. with 5 layers
        // position 0 is index 4.
        return layers.get(layers.size() - i - 1);
    }

    /**
     * Get item identifier.
     *
     * @param i Item position to get the identiefier
     * @return Item identification.
     */
    @Override
    public long getItemId(int i) {
        // The position itself is the id, so after a move ids follow rows, not layers.
        return i;
    }

    /**
     * Get the view of one layer.
     *
     * @param i Layer position on the list.
     * @param view Previous view to work on it.
     * @param viewGroup Parent view.
     * @return View of the layer.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused; only a missing one is inflated.
        if(view == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(R.layout.capaint_layeritem,null);
        }
        PainterLayer painterLayer = layers.get(layers.size() - i - 1);
        // The row is highlighted when the layer is enabled.
        view.findViewById(R.id.capainter_layeritem).setSelected(painterLayer.isEnabled());

        ImageView visibleImageView = ((ImageView)view.findViewById(R.id.capainter_layeritem_visible));
        if(painterLayer.getVisibility() == View.VISIBLE) {
            // layer visible: hide the hidden marker
            visibleImageView.setVisibility(View.INVISIBLE);
        } else {
            visibleImageView.setVisibility(View.VISIBLE);
        }
        ImageView thumbImageView = ((ImageView)view.findViewById(R.id.capainter_layeritem_thumb));
        // A layer without a thumbnail passes null, and the row then shows no image.
        thumbImageView.setImageBitmap(painterLayer.getThumbnail());

        ImageView layerTypeImageView = ((ImageView)view.findViewById(R.id.capainter_layeritem_type));
        switch (painterLayer.getPainterLayerType()) {
            case Background:
                layerTypeImageView.setImageResource(R.drawable.ic_background);
                break;
            case Drawing:
                layerTypeImageView.setImageResource(R.drawable.paint_icon_pen);
                break;
            case Face3D:
                layerTypeImageView.setImageResource(R.drawable.ic_face);
                break;
            case Image:
                layerTypeImageView.setImageResource(R.drawable.ic_ios_image);
                break;
            case Shape:
                layerTypeImageView.setImageResource(R.drawable.ic_chat_bubble);
                break;
            case Text:
                layerTypeImageView.setImageResource(R.drawable.ic_text);
                break;
            // The fallback keeps a row icon for any type without its own case.
            default:
                layerTypeImageView.setImageResource(R.drawable.paint_icon_pen);
                break;
        }

        return view;
    }

    // Layer position change on the list.

    /**
     * Move a layer to another position on the list.
     *
     * @param fromPosition Current position of the layer.
     * @param toPosition New position of the layer.
     */
    public void moveLayer(int fromPosition, int toPosition) {
        // Positions are display positions, turned into list indices the same way as in getItem.
        // With 4 layers, moving from 0 to 3 takes index 3 and inserts it at index 0.
        int p1 = layers.size() - fromPosition - 1;
        int p2 = layers.size() - toPosition - 1;

        PainterLayer layer = layers.get(p1);
        // p2 applies to the list after removal, which is one element shorter.
        layers.remove(layer);
        layers.add(p2,layer);
    }

    /**
     * Retrieve the list of layers.
     * @return List of layers.
     */
    public List<PainterLayer> getLayers() {
        return layers;
    }
}
