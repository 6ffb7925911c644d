/*
 * Shows a row of title-and-text pages that the user swipes sideways, one page settling into view
 * at a time, and closes when the start button is pressed. The texts come from a static table and
 * are translated only when each page is bound, so the table holds lookup keys rather than display
 * text.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.CAPageIndicatorGallery;
import com.welvilin.stopmotionstudiopro.R;

/**
 * Shown once, on the first start: what the app does, a page at a time, then back to the explorer.
 */
public class CAWelcomeActivity extends AppCompatActivity {

    /**
     * Each row is one page: index 0 is the title and index 1 is the body text. Adding a row adds a
     * page, because the adapter's item count is the table's length.
     */
    static final String[][] PAGES = {
            {"Welcome to Stop Motion Studio", "Make your own animated movies, frame by frame."},
            {"Capture", "Take a picture, move your figures a little, take the next one."},
            {"Edit", "Copy, paste, reverse and hold frames, paint on them and add sound."},
            {"Share", "Export your movie as a video, an animated GIF or a flipbook to print."}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cawelcomeactivity);
        CAPageIndicatorGallery pages = findViewById(R.id.cawelcome_pages);
        pages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Without the snap helper, a horizontal RecyclerView would stop scrolling anywhere; with
        // it, a drag or fling settles with one page centred.
        new PagerSnapHelper().attachToRecyclerView(pages);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The empty anonymous subclass exists only because RecyclerView.ViewHolder is
                // abstract. The holder keeps no view fields, so each bind looks up both TextViews
                // again.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cawelcomepage, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.cawelcomepage_title)).setText(Localization.translate(PAGES[position][0]));
                ((TextView) holder.itemView.findViewById(R.id.cawelcomepage_text)).setText(Localization.translate(PAGES[position][1]));
            }

            @Override
            public int getItemCount() {
                // There are four pages, one per row of PAGES.
                return PAGES.length;
            }
        });
        findViewById(R.id.cawelcome_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the activity that started this one. Nothing here records
                // that the pages were seen.
                finish();
            }
        });
    }
}
