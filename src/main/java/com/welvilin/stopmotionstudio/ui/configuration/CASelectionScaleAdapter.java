/*
 * Shows a list of ConfigurationItem values as a row of scale cells, each labelled with the item's
 * title. Binding opens the slider cell on the left for the first position and on the right for the
 * last. Taps are forwarded with the adapter position to the CaruselChildListener installed through
 * setChildListener, and are dropped while none is set.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.ui.carusel.CaruselChildListener;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselSelectionListener;
import com.welvilin.stopmotionstudiopro.R;

import java.util.List;

public class CASelectionScaleAdapter extends RecyclerView.Adapter<CASelectionScaleAdapter.CASelectionScaleViewHolder> implements CaruselSelectionListener {
    private LayoutInflater inflater;
    private List<ConfigurationItem> items;
    private CaruselChildListener clickListener;

    // data is passed into the constructor
    CASelectionScaleAdapter(Context context, List<ConfigurationItem> data) {
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list itself, so the adapter sees whatever that list holds at each
        // bind and count.
        this.items = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public CASelectionScaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.caselectionitemscaleview, parent, false);
        return new CASelectionScaleViewHolder(view);
    }

    // binds the item data to the label and slider cell of each cell
    @Override
    public void onBindViewHolder(CASelectionScaleViewHolder holder, int position) {
        ConfigurationItem item = this.items.get(position);
        holder.label.setText(item.getTitle());

        // With five items, position 0 gets leftOpen, position 4 gets rightOpen and positions 1 to
        // 3 get neither; a single item gets both.
        holder.sliderCell.leftOpen = position == 0;
        holder.sliderCell.rightOpen = position == items.size() - 1;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return items.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class CASelectionScaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CASliderCaruselCell sliderCell;
        TextView label;

        CASelectionScaleViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.thumblabel);
            sliderCell = (CASliderCaruselCell) itemView.findViewById(R.id.slidercaruselcell);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, so the listener receives -1 in that case.
            if (clickListener != null) clickListener.onChildTapped(v, getAdapterPosition());
        }
    }

    @Override
    public void setChildListener(CaruselChildListener listener) {
        clickListener = listener;
    }
}
