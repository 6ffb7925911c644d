/*
 * Shows the projects from ProjectManager in a grid, sorted by name, duration or modification date
 * as stored in Preferences, with the path-less New Movie entry pinned first. The inner adapter
 * re-fetches and re-sorts the list on every notifyDataSetChanged, so refresh, setSortOrder and the
 * selection methods all rebuild projects before the grid redraws. Cell taps, long presses and taps
 * on a cell's label area go to one CAProjectGridListener. Selection mode changes which callback a
 * label tap uses, suppresses long-press callbacks and shows check marks for the projects in
 * selectedProjects.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CAProjectGridView extends FrameLayout
{
    /* instance variables */
    protected CAProjectGridListener listener;
    ProjectGridAdapter adapter;
    private SortOrder sortOrder;
    /**
     * Boxed Boolean that sortProjects unboxes, so it must never be null.
     */
    private Boolean sortDescending;
    private Boolean selectionMode = false;
    /**
     * Sorted list backing the adapter and the click handlers; grid positions index into it, and it
     * is only replaced with the result of sortProjects.
     */
    private List<Project> projects;
    /**
     * Projects ticked in selection mode; cleared whenever the mode is switched, and it never
     * receives the path-less entry.
     */
    private List<Project> selectedProjects = new ArrayList<>();

    public CAProjectGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caprojectsgridview, this);

        // add the gridview to the layout of the activity.
        GridView gridView = (GridView)findViewById(R.id.caprojectgridtab_gridview);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // sort
        this.sortOrder = CAProjectGridView.SortOrder.values()[
                Preferences.getInstance().getInt("project_grid_sort_order", CAProjectGridView.SortOrder.CAProjectCollectionOrderModifyDate.ordinal())];

        this.sortDescending = Preferences.getInstance().getBoolean("project_grid_sort_order_descending", true);

        ProjectManager collection = ProjectManager.getInstance();

        // Must run before the adapter is attached, because getCount reads projects.
        this.projects = sortProjects(collection.getProjects());
        adapter = new ProjectGridAdapter(context, collection);
        gridView.setAdapter(adapter);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In selection mode a long press is consumed without any callback.
                if (selectionMode)
                {
                    return true;
                }

                Project project = projects.get(position);

                if (listener != null)
                {
                    listener.onProjectLongPressed(project);
                }
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // The position maps straight into projects, because getView renders the same list
                // in the same order.
                Project project = projects.get(position);
                if (listener != null)
                {
                    listener.onProjectSelected(project);
                }
            }
        });

        // hide progress
        findViewById(R.id.caprojectsgrid_progress).setVisibility(View.GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputes the column count only when the bounds change, using the right edge as the
        // available width.
        if (changed)
        {
            GridView gridView = (GridView)findViewById(R.id.caprojectgridtab_gridview);
            int columnWidth = DeviceInfo.dpToPx(200);
            // Clamps to 4..10 columns: with a 400 px column width, a right edge of 1000 gives 2
            // and is raised to 4, while 6000 gives 15 and is lowered to 10.
            int noOfColumns = Math.min(Math.max(right / columnWidth, 4), 10);
            gridView.setNumColumns(noOfColumns);
        }
    }

    public void refresh()
    {
        // Goes through the adapter's own notifyDataSetChanged, which re-reads and re-sorts the
        // projects first.
        adapter.notifyDataSetChanged();
    }

    private List<Project> sortProjects(List<Project> projects)
    {
        // Each case sorts in ascending order; the descending reverse and the pinning of the
        // path-less entry below run afterwards for every order.
        switch (sortOrder)
        {
            case CAProjectCollectionOrderName:

                Collections.sort(projects, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        return compareByName((Project) o1, (Project) o2);
                    }

                    public int compareByName(Project p1, Project p2)
                    {
                        if (p2.getProjectPath() == null)
                        {
                            return 1;
                        }

                        // compare empty names
                        if (p2.getName() == null)
                        {
                            return 1;
                        }

                        // compare empty names
                        if (p1.getName() == null)
                        {
                            return 1;
                        }

                        // Lowercases both names, so "Zoo" and "apple" sort as apple, Zoo.
                        return p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
                    }
                });

                break;

            case CAProjectCollectionOrderDuration:

                Collections.sort(projects, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        return compareByDuration((Project) o1, (Project) o2);
                    }

                    public int compareByDuration(Project p1, Project p2)
                    {
                        if (p2.getProjectPath() == null)
                        {
                            return 1;
                        }
                        else
                        {
                            // Duration in seconds is frames over fps: 120 frames at 12 fps gives
                            // 10.0; an fps of 0 gives Infinity or NaN, because the division is
                            // done in double.
                            double duration1 = (double)p1.getNumberOfFrames() / p1.getFps();
                            double duration2 = (double)p2.getNumberOfFrames() / p2.getFps();
                            // The base order is shortest first, and the descending flag puts
                            // the longest first.
                            return Double.compare(duration1, duration2);
                        }
                    }
                });

                break;

            case CAProjectCollectionOrderModifyDate:

                Collections.sort(projects, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        return compareByDate((Project) o1, (Project) o2);
                    }

                    public int compareByDate(Project p1, Project p2)
                    {
                        if (p2.getProjectPath() == null)
                        {
                            return 1;
                        }
                        else
                        {
                            // Uses the natural order of Date, oldest first before the optional
                            // reverse.
                            return p1.getDateModified().compareTo(p2.getDateModified());
                        }
                    }
                });

                break;
            default:
                break;
        }

        // Reversing the sorted list turns each ascending order into its descending one; the
        // default preference is descending, so the newest projects come first.
        if (sortDescending)
        {
            Collections.reverse(projects);
        }

        // Put the project without a path (the "New Movie" entry) at the top.
        Project autosave = null;
        // Only the first path-less project is moved; it goes to index 0 whatever the sort order or
        // direction.
        for (Project p : projects)
        {
            if (p.getProjectPath() == null)
            {
                autosave = p;
                break;
            }
        }
        if (autosave != null)
        {
            projects.remove(autosave);
            projects.add(0, autosave);
        }

        // Returns the same list object it received, now sorted in place.
        return projects;
    }

    /**
     * The new order takes effect through the adapter's re-sort; descending must not be null,
     * because sortProjects unboxes it.
     */
    public void setSortOrder(SortOrder o, Boolean descending)
    {
        this.sortOrder = o;
        sortDescending = descending;
        adapter.notifyDataSetChanged();
    }

    public void setSelectionMode(Boolean selectionMode)
    {
        // Switching the mode, in either direction, discards any earlier selection.
        this.selectionMode = selectionMode;
        this.selectedProjects.clear();
        adapter.notifyDataSetChanged();
    }

    public Boolean getIsSelectionMode()
    {
        return this.selectionMode;
    }

    public void toggleProjectSelection(Project project)
    {
        // The New Movie entry, which has no path, can never be selected.
        if (project.getProjectPath() == null)
        {
            return;
        }

        // Membership uses List.contains, so equality follows Project.equals.
        if (selectedProjects.contains(project))
        {
            selectedProjects.remove(project);
        }
        else
        {
            selectedProjects.add(project);
        }

        // Each toggle re-sorts and redraws the whole grid so the check marks update.
        this.adapter.notifyDataSetChanged();
    }

    public List<Project> getSelectedProjects()
    {
        // Returns the field itself, so the caller's changes show up in the grid after the next
        // redraw.
        return this.selectedProjects;
    }

    public void clearSelection()
    {
        this.selectedProjects.clear();
        this.adapter.notifyDataSetChanged();
    }

    public void setCAProjectGridTabFragmentListener(CAProjectGridListener listener)
    {
        this.listener = listener;
    }

    /**
     * onProjectSelected comes from cell taps, and from label taps in selection mode;
     * onProjectOpened comes only from label taps outside selection mode; onProjectLongPressed
     * fires only outside selection mode.
     */
    public interface CAProjectGridListener
    {
        void onProjectSelected(Project project);
        void onProjectLongPressed(Project project);
        void onProjectOpened(Project project);
    }

    /**
     * Ordinals are stored under project_grid_sort_order, so reordering these constants changes how
     * a saved preference is read.
     */
    public enum SortOrder
    {
        CAProjectCollectionOrderName,
        CAProjectCollectionOrderDuration,
        CAProjectCollectionOrderModifyDate
    }

    public class ProjectGridAdapter extends BaseAdapter
    {
        private Context context;
        private ProjectManager collection;

        ProjectGridAdapter(Context context, ProjectManager collection)
        {
            this.context = context;
            this.collection = collection;
        }

        public int getCount()
        {
            return projects.size();
        }

        public Object getItem(int position)
        {
            return projects.get(position);
        }

        public long getItemId(int position)
        {
            // Positions serve as ids, so an id changes whenever the order does.
            return position;
        }

        public void notifyDataSetChanged()
        {
            // Re-fetches from ProjectManager and re-sorts before the base class notifies
            // observers, so the grid never reads a stale order.
            projects = sortProjects(this.collection.getProjects());
            super.notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View gridView;

            // Reuses recycled cells, so every view property below is set on both branches; a
            // recycled cell keeps whatever the previous project left.
            if (convertView == null)
            {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = li.inflate(R.layout.caimagegriditem, parent, false);
            }
            else
            {
                gridView = convertView;
            }

            final Project project = projects.get(position);

            // label
            ImageView gridViewImage = (ImageView) gridView.findViewById(R.id.grid_item_image);
            TextView gridViewLabel = (TextView) gridView.findViewById(R.id.grid_item_label);

            // adjust the image view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Outline clipping is only available from API 21.
                gridViewImage.setClipToOutline(true);
            }

            // selection box
            View selectionBackground = gridView.findViewById(R.id.grid_selection_bg);
            // The check background shows on every cell in selection mode; the New Movie branch
            // below hides it again.
            selectionBackground.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            View selectionCheckImage = gridView.findViewById(R.id.grid_selection);
            selectionCheckImage.setVisibility(selectedProjects.contains(project) ? View.VISIBLE : View.GONE);

            // drescription
            TextView description = (TextView) gridView.findViewById(R.id.grid_item_descripion);
            View labels = gridView.findViewById(R.id.grid_item_labels);

            if (project.getProjectPath() == null)
            {
                gridViewImage.setImageResource(R.drawable.explorer_add);
                gridViewLabel.setText(Localization.translate("New Movie"));
                selectionBackground.setVisibility(View.GONE);
                description.setText("");
                // A recycled cell drops the labels' listener, so a tap creates the new movie.
                labels.setOnClickListener(null);
                labels.setClickable(false);
            }
            else
            {
                // Requests a 110 dp square thumbnail from the project every time a cell is bound.
                gridViewImage.setImageBitmap(project.getThumbnail(FrameImageProducer.ImageProducerType.ImageProducerTypeThumb, new Size2D(DeviceInfo.dpToPx(110), DeviceInfo.dpToPx(110))));
                gridViewLabel.setText(project.getName());

                // set movie information
                Date dateModified = project.getDateModified();
                double duration = (double)project.getNumberOfFrames() / project.getFps();
                String durationStr = Utils.formatDuration(duration);
                // Joins the relative modification time and the formatted duration with " - ".
                String descriptionStr = String.format("%s - %s", Utils.timeAgo(dateModified), durationStr);
                description.setText(descriptionStr);

                // set click listener
                labels.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (listener != null)
                        {
                            if (selectionMode)
                            {
                                listener.onProjectSelected(project);
                            }
                            else
                            {
                                listener.onProjectOpened(project);
                            }
                        }
                    }
                });
            }

            return gridView;
        }
    }
}
