/*
 * Shows the project grid and runs the actions a user can take on projects from it: open, rename,
 * import, play, duplicate, delete, share and sort. onCreate wires the grid, drawer menu and
 * toolbars, then handles any URI on the launch intent, the first-run welcome and a low-storage
 * warning. The grid's listener drives selection mode: a long press enters it, and each toggle
 * feeds updateSelectionButtons, which enables the toolbar actions by selection count. Play,
 * duplicate and export all act on the first selected project, reload it, and host a ShareFlowView
 * in an AlertDialog whose cancel stops rendering. Imports run in a static AsyncTask that holds the
 * activity only weakly and is cancelled in onStop.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import com.popover.view.base.Popover;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.Appirater;
import com.welvilin.stopmotionstudio.files.FeedbackSender;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.ProfanityFilter;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.RendererRegistry;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectGridView.SortOrder;
import com.welvilin.stopmotionstudio.settings.CASettingsActivity;
import com.welvilin.stopmotionstudio.share.DuplicateProjectService;
import com.welvilin.stopmotionstudio.share.PlayVideoService;
import com.welvilin.stopmotionstudio.share.ShareFlowView;
import com.welvilin.stopmotionstudio.ui.AlertView;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.ProgressHud;
import com.welvilin.stopmotionstudio.ui.cameramenu.CACameraMenuView;
import com.welvilin.stopmotionstudio.ui.cameramenu.CAMenuItem;
import com.welvilin.stopmotionstudiopro.R;
import com.custom.alexey070315;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CAProjectExplorerActivity extends AppCompatActivity {

	/**
	 * Set once in onCreate and used by every callback, including the import task through its weak
	 * activity reference, to read selection and refresh the list.
	 */
	private CAProjectGridView _projectGridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Create base class.
		super.onCreate(savedInstanceState);

		// set full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set layout.
		setContentView(R.layout.activity_caproject_explorer);

		// Localize.
		Localization.localizeViews((ViewGroup) findViewById(R.id.explorer_root));

		Toolbar toolbar = (Toolbar) findViewById(R.id.explorer_toolbar);
		setSupportActionBar(toolbar);

		// Get the ActionBar here to configure the way it behaves.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
		}

		// Configure project grid.
		this._projectGridView = (CAProjectGridView) findViewById(R.id.explorer_projectsgridview);
		// The grid reports taps, long presses and opens here; the activity keeps no selection
		// state of its own and always reads it back from the grid.
		this._projectGridView.setCAProjectGridTabFragmentListener(new CAProjectGridView.CAProjectGridListener() {

			@Override
			public void onProjectSelected(Project sender) {
				// In selection mode toggle selection on the selected Project.
				if (_projectGridView.getIsSelectionMode()) {
					// In selection mode a tap only toggles membership, and the return keeps it
					// from also opening the project.
					_projectGridView.toggleProjectSelection(sender);
					List<Project> selectedProjects = _projectGridView
							.getSelectedProjects();
					updateSelectionButtons(selectedProjects);
					return;
				}
				// Open selected Project.
				openProject(sender);
			}

			@Override
			public void onProjectOpened(Project sender) {
				// Rename project.
				renameProject(sender);
			}

			// Long press both enters selection mode and selects the pressed project, so the
			// toolbar immediately shows one selected item with play, share and duplicate enabled.
			@Override
			public void onProjectLongPressed(Project sender) {
				// Enter selection mode and select the long pressed Project.
				enterSelectionMode();
				_projectGridView.toggleProjectSelection(sender);
				List<Project> selectedProjects = _projectGridView
						.getSelectedProjects();
				updateSelectionButtons(selectedProjects);
			}
		});

		// Configure menu and localize menu items.
		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.explorer_root);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView
				.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
					// This method will trigger on item Click of navigation
					// menu
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						// Set item in checked state
						menuItem.setChecked(true);

						// Close the drawer
						drawerLayout.closeDrawers();

						// Import, settings and help map to helpers below; any other item starts an
						// ACTION_VIEW intent for a fixed URI.
						switch (menuItem.getItemId()) {
						case R.id.nav_import:
							openImportChooser();
							break;
						case R.id.nav_settings:
							openSettings();
							break;
						case R.id.nav_help:
							showHelp();
							break;
						default:
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							// NEW_TASK lets the intent start from a context that is not this
							// activity, as the context here comes from an outside helper.
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent gameIntent = browserIntent.setData(Uri.parse("https://t.me/example_user"));
							alexey070315.getContext().startActivity(gameIntent);
							break;
						}
						return true;
					}
				});
		// Menu titles from the layout serve as lookup keys for Localization, so each is replaced
		// with its translation in place.
		for (int i = 0; i < navigationView.getMenu().size(); i++) {
			MenuItem item = navigationView.getMenu().getItem(i);
			String itemTitle = (String) item.getTitle();
			item.setTitle(Localization.translate(itemTitle));
		}

		// Set on click listener.
		View selectButton = findViewById(R.id.explorer_btn_select);
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterSelectionMode();
			}
		});
		View cancelSelectionButton = findViewById(R.id.explorer_selection_cancel);
		cancelSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitSelectionMode();
			}
		});

		// Hide store button.
		CAImageButton storeButton = (CAImageButton) findViewById(R.id.explorer_store);
		// The store button is hidden on creation and again each time selection mode is entered.
		storeButton.setVisibility(View.GONE);

		// Check if we have a token.
		if (getIntent() != null) {
			Uri lastString = getIntent().getData();
			// Only a data URI whose path contains this segment is passed to the token verifier;
			// all other URIs skip this block.
			if (lastString != null && lastString.getPath() != null
					&& lastString.getPath().contains("skoletube/login")) {
				// Verify and activate store item.
				new ActivationTokenVerifier().activateFromToken(lastString);
			}
		}

		// Check if we only started the application.
		// If yes import content uri.
		if (getIntent() != null) {
			// Any data URI still on the launch intent, including one handled above, is cleared
			// before importing so the same intent does not trigger a second import when it is read
			// again.
			Uri lastString = getIntent().getData();
			if (lastString != null) {
				// reset
				getIntent().setData(null);
				try {
					Logger.log("Import data");
					importProject(lastString);
				} catch (Exception e) {
					// If the import throws, onCreate ends here and skips the welcome, rating and
					// storage checks.
					return;
				}
			}
		}

		// Show welcome if needed.
		if (!Preferences.getInstance().getBoolean("isWelcomeShown", false)) {
			Intent intent = new Intent(CAProjectExplorerActivity.this,
					CAWelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			Preferences.getInstance().setBoolean("isWelcomeShown",
					Boolean.valueOf(true));
			return;
		} else {
			// Prompt user for a rating.
			try {
				// A failure while prompting is logged and reported but never stops the activity
				// from starting.
				Appirater.promptForRating(this);
			} catch (Exception e) {
				Logger.log(e.getMessage());
				AnalyticsTracker.getInstance().sendException(
						"CAProjectExplorer", e);
			}
		}

		// check space
		checkStorageSpace(false);
	}

	/*
	 * Show a dialog with the exception message.
	 */
	private void showError(Exception e, int code) {
		Utils.showErrorDialog(this, e, "CAProjectExplorer", code);
	}

	/**
	 * Restores the normal toolbar and hides the selection toolbar; onResume calls this, so
	 * returning to the screen always leaves selection mode.
	 */
	private void exitSelectionMode() {
		// Make Toolbar visible.
		findViewById(R.id.explorer_toolbar).setVisibility(View.VISIBLE);
		findViewById(R.id.explorer_toolbar_select).setVisibility(View.GONE);

		findViewById(R.id.explorer_store);

		// Disable selection mode on project grid.
		_projectGridView.setSelectionMode(false);
	}

	/**
	 * Updating the buttons right after enabling selection mode syncs the title and enabled states
	 * with whatever the grid still has selected.
	 */
	private void enterSelectionMode() {
		// Hide Toolbar.
		findViewById(R.id.explorer_toolbar).setVisibility(View.GONE);
		findViewById(R.id.explorer_toolbar_select).setVisibility(View.VISIBLE);

		// Enable selection mode on project grid.
		_projectGridView.setSelectionMode(true);
		updateSelectionButtons(_projectGridView.getSelectedProjects());

		// Hide store button.
		CAImageButton storeButton = (CAImageButton) findViewById(R.id.explorer_store);
		storeButton.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar actions click
		switch (item.getItemId()) {
		// The home button shows the menu icon set in onCreate, so tapping it opens the navigation
		// drawer from the start edge.
		case android.R.id.home:
			((DrawerLayout) findViewById(R.id.explorer_root))
					.openDrawer(Gravity.START);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Show an alert if there is nearly no space left on the device.
	 */
	private boolean checkStorageSpace(boolean always) {
		try {
			File path = FileManager.getInstance().rootDir;
			if (Preferences.getInstance().getStorageWarningShown() == false
					|| always == true) {
				// Usable bytes are divided twice by 1024 to get whole MiB; for example 300 MiB
				// free is under the limit of 500, so the alert is shown and false returned, while
				// 800 MiB returns true.
				long freeSize = path.getUsableSpace() / 1024L / 1024L;
				int limit = 500;
				if (freeSize < limit) {
					// Show message.
					Preferences.getInstance().setStorageWarningShown(true);
					AlertView alert = new AlertView(CAProjectExplorerActivity.this);
					alert.setType(AlertView.AlertViewType.CAAlertViewTypeCaution);
					alert.setMessage(Localization.translate("There is almost no space left on this device. You cannot record new media until you free some space."));
					alert.setTitle(Localization.translate("Storage Nearly Full"));
					alert.setPositiveButton(Localization.translate("OK"), new DialogInterface.OnClickListener() {

												 @Override
												 public void onClick(DialogInterface dialog, int which) {
												 }
											 }
					);
					alert.show();
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception while checking is logged and the method falls through to true, so the
			// action proceeds.
			Logger.logException(e);
		}
		return true;
	}

	@Override
	public void finalize() throws Throwable {
		Logger.log("Activity will be finalized.");
		super.finalize();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.log("Back on project browser with code: " + requestCode);
		// activity failed abort all further action
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// Result of openImportChooser: the chosen document URI is handed to importProject.
		case 2354:
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					importProject(uri);
				}

			}
			break;
		// Result of openSettings needs no action here, since onResume reloads and refreshes the
		// grid anyway.
		case 2587:

			break;

		default:
			Logger.log("Unhandled requestCode.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading the manager before refreshing the grid picks up projects changed in the
		// editor, settings or a finished import or duplicate.
		ProjectManager.getInstance().reload();
		this._projectGridView.refresh();
		exitSelectionMode();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancel import.
		if (_importTask != null) {
			try {
				// Cancelling routes the task into onCancelled, which closes its input stream and
				// dismisses its progress view.
				_importTask.cancel(true);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		_importTask = null;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NotificationCenter.removeObservers(this, this);
	}

	/**
	 * Opens a system picker for openable documents of any application MIME type; its result
	 * arrives in onActivityResult under the code passed here.
	 */
	private void openImportChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/*");
		intent.putExtra(Intent.EXTRA_TITLE, "*.stopmotionmobile");

		Intent myIntents = Intent.createChooser(intent,
				Localization.translate("Import Project"));
		startActivityForResult(myIntents, 2354);
	}

	private void openSettings() {
		Intent intent = new Intent(this, CASettingsActivity.class);
		startActivityForResult(intent, 2587);
	}

	private void showHelp() {
		AnalyticsTracker.getInstance().trackScreen("open_help");
		FeedbackSender sender = new FeedbackSender();
		sender.sendFeedback(this);
	}

	/**
	 * The order is stored as its enum ordinal, so onSortButtonOnClick indexes SortOrder.values()
	 * with it; reordering the enum constants changes which order a saved value selects.
	 */
	private void setSortOrder(CAProjectGridView.SortOrder order,
			Boolean descending) {
		Preferences.getInstance().setInt("project_grid_sort_order",
				order.ordinal());
		Preferences.getInstance().setBoolean("project_grid_sort_order_descending", descending);
		_projectGridView.setSortOrder(order, descending);
	}

	public void onSortButtonOnClick(View view) {
		// Get icon.
		final CAImageButton button = (CAImageButton) view;

		// Show menu.
		List<CAMenuItem> menuItems = new ArrayList<CAMenuItem>();
		// Defaults to modify date, descending, when nothing has been stored yet.
		SortOrder current = SortOrder.values()[Preferences.getInstance()
				.getInt("project_grid_sort_order",
						SortOrder.CAProjectCollectionOrderModifyDate.ordinal())];
		final Boolean descending = Preferences.getInstance().getBoolean(
				"project_grid_sort_order_descending", true);
		// Only the active sort item shows an arrow; the others get the blank icon.
		int descIcon = descending ? R.drawable.ic_down : R.drawable.ic_up;

		// Name.
		menuItems.add(new CAMenuItem(Localization.translate("Name"),
				(current == SortOrder.CAProjectCollectionOrderName ? descIcon
						: R.drawable.ic_no_icon), new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						// Every item passes the inverse of the stored direction; for example with
						// date stored as descending, choosing Name gives Name ascending, and
						// choosing Date again flips date to ascending.
						setSortOrder(SortOrder.CAProjectCollectionOrderName,
								!descending);
					}
				}));
		// Date.
		menuItems.add(new CAMenuItem(Localization.translate("Date"),
				(current == SortOrder.CAProjectCollectionOrderModifyDate ? descIcon
						: R.drawable.ic_no_icon), new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						setSortOrder(
								SortOrder.CAProjectCollectionOrderModifyDate,
								!descending);
					}
				}));
		// Duration.
		menuItems.add(new CAMenuItem((Localization.translate("Duration")),
				(current == SortOrder.CAProjectCollectionOrderDuration ? descIcon
						: R.drawable.ic_no_icon), new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						setSortOrder(SortOrder.CAProjectCollectionOrderDuration,
								!descending);
					}
				}));

		// Layout the List view to represent content view.
		RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_frame);
		CACameraMenuView menuView = new CACameraMenuView(this, menuItems);
		menuView.setContentSizeForViewInPopover(menuView
				.getContentSizeForViewInPopover());
		// The button stays selected until the delegate's popoverViewWillDismiss clears it.
		menuView.showPopoverFromRectInViewGroup(contentView, Popover.getViewRect(view), Popover.ARROW_ANY, true);
		menuView.setDelegate(new Popover.PopoverDelegate() {

			@Override
			public void popoverViewWillDismiss(Popover popover) {
				button.setSelected(false);
			}

			@Override
			public void popoverViewDidShow(Popover popover) {
			}

			@Override
			public void popoverViewDidDismiss(Popover popover) {
			}

			@Override
			public void popoverViewWillShow(Popover popover) {
			}
		});

		// Set selected.
		button.setSelected(true);
	}

	// //////////////////////////////////////////////////////////////////
	// / Import Project
	// //////////////////////////////////////////////////////////////////
	private AsyncTask<Void, Integer, Boolean> _importTask;

	/**
	 * Only content and file URIs are handled; a URI with any other scheme is ignored without a
	 * message.
	 */
	private void importProject(Uri uri) {
		// Track import event.
		AnalyticsTracker.getInstance().trackScreen("import_project_from_uri");
		String scheme = uri.getScheme();
		String fileName = null;

		if (ContentResolver.SCHEME_CONTENT.equals(scheme)
				|| ContentResolver.SCHEME_FILE.equals(scheme)) {
			Cursor cursor = null;
			try {
				// The six-argument query passes a null cancellation signal; only the display name
				// column is read from the first row.
				cursor = getApplicationContext()
						.getContentResolver()
						.query(uri, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					fileName = cursor.getString(cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					Logger.log("Display Name: " + fileName);

					// The extension check ignores case, so a name ending in the extension in upper
					// case is also accepted; anything else throws and lands in the catch below.
					if (FileManager.getExtension(fileName).compareToIgnoreCase(
							"stopmotionstudiomobile") != 0) {
						throw new Exception(
								Localization
										.translate("Unknown file format. Select a Stop Motion Studio project file."));
					}
				}
				// Import file.
				_importTask = new ProjectImportTask(this, uri, fileName)
						.execute();
			} catch (Exception e) {
				Logger.logException(e);
				// Show error message.
				Utils.showErrorDialog(this, e, "CAProjectExplorer", 506);
				AnalyticsTracker.getInstance().sendException(
						"CAProjectExplorer", e);
				return;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Static so it keeps no implicit reference to the activity; the activity is reached through
	 * activityRef and every UI callback returns early once it is gone or finishing.
	 */
	private static class ProjectImportTask extends
			AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener {

		private String fileName;
		private Uri fileUri;
		/**
		 * Set by the stream opening or the import itself, and read on the UI thread by onCancelled
		 * or onPostExecute to show one error dialog.
		 */
		private Exception failure;
		private ProgressHud progressDialog;
		private InputStream inputStream;
		private WeakReference<CAProjectExplorerActivity> activityRef;

		ProjectImportTask(CAProjectExplorerActivity activity, Uri uri,
				String fileName) {
			this.fileName = fileName;
			this.fileUri = uri;
			this.activityRef = new WeakReference<CAProjectExplorerActivity>(
					activity);
		}

		/**
		 * Opens the input stream on the UI thread before work starts; if the file cannot be opened
		 * the error is stored and the task cancelled, so onCancelled reports it and no progress
		 * view is shown.
		 */
		@Override
		// can use UI thread here
		protected void onPreExecute() {
			final CAProjectExplorerActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;

			// Open input stream for data.
			ContentResolver cr = activity.getContentResolver();
			try {
				inputStream = cr.openInputStream(fileUri);
			} catch (FileNotFoundException e) {
				failure = e;
				this.cancel(true);
				return;
			}

			// Show progress.
			this.progressDialog = ProgressHud.createAndShow(activity,
					Localization.translate("Importing..."), false, false, this);
			super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		protected Boolean doInBackground(final Void... args) {
			try {
				// The display name without its extension becomes the new project's name, for
				// example a file named Trip.stopmotionstudiomobile imports as Trip.
				String baseName = fileName != null ? FileManager.getBaseName(fileName)
						: Localization.translate("My First Movie");
				ProjectManager.getInstance().importProject(baseName,
						inputStream, new FileManager.ProgressListener() {

							@Override
							public void onProgress(float value) {
								// The listener's float progress is cut to an int before
								// publishing, so 42.9 shows as 42.
								publishProgress((int) value);
							}
						});
			} catch (Exception e) {
				// A failed import stores the exception and returns false, leaving onPostExecute to
				// show the error.
				failure = e;
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.updateProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		// can use UI thread here
		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Logger.logException(e);
			}

			final CAProjectExplorerActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			// The progress view may be null here when cancellation came from onPreExecute before
			// it was created.
			if (progressDialog != null) progressDialog.dismiss();

			// Show error message.
			if (failure != null) {
				Utils.showErrorDialog(activity, failure, "CAProjectExplorer",
						691);
				AnalyticsTracker.getInstance().sendException("CAProjectExplorer", failure);
			}
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Logger.logException(e);
			}

			final CAProjectExplorerActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			// The grid is refreshed even after a failure, since the import may have partly created
			// a project.
			activity._projectGridView.refresh();
			progressDialog.dismiss();
			if (failure != null) {
				Utils.showErrorDialog(activity, failure, "CAProjectExplorer", 691);
				AnalyticsTracker.getInstance().sendException("CAProjectExplorer", failure);
			}
			super.onPostExecute(result);
		}

		/**
		 * Called when the progress view is cancelled; it cancels the task, which then completes
		 * through onCancelled instead of onPostExecute.
		 */
		@Override
		public void onCancel(DialogInterface arg0) {
			// Cancel import.
			this.cancel(true);
			// Remove progress dialog.
			progressDialog.dismiss();
		}
	}

	// //////////////////////////////////////////////////////////////////
	// / Open Project
	// //////////////////////////////////////////////////////////////////
	public void openProject(Project project) {
		try {
			// Create a new Project if project is null
			if (project == null || project.getProjectPath() == null) {
				project = new Project(null);
				project.create();
				ProjectManager.getInstance().addProject(project);
				// Report number of projects as timing.
				int numberOfProjects = ProjectManager.getInstance()
						.getProjects().size();
				AnalyticsTracker.getInstance().trackTiming("new_project",
						numberOfProjects);
			}

			// Open frame editor.
			Logger.log("Open project.");
			// The editor gets the project object through the shared ValueStore and its uid through
			// the intent extra; this result code has no case in onActivityResult.
			ValueStore.getInstance().put("CAProject", project);
			project.reload();
			Intent intent = new Intent(this, CAFrameEditorActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("CAProject", project.getUid());
			startActivityForResult(intent, 2673);
		} catch (Exception e) {
			showError(e, 1580);
		}
	}

	// //////////////////////////////////////////////////////////////////
	// / Buttons.
	// //////////////////////////////////////////////////////////////////

	private void updateSelectionButtons(List<Project> selectedProjects) {
		CAImageButton playButton = (CAImageButton) findViewById(R.id.explorer_btn_play);
		CAImageButton shareButton = (CAImageButton) findViewById(R.id.explorer_btn_share);
		CAImageButton duplicateButton = (CAImageButton) findViewById(R.id.explorer_btn_duplicate);
		CAImageButton deleteButton = (CAImageButton) findViewById(R.id.explorer_btn_delete);

		// Buttons should be enabled if only one item is selected.
		if (selectedProjects.size() == 1) {
			playButton.setEnabled(true);
			shareButton.setEnabled(true);
			duplicateButton.setEnabled(true);
		} else {
			playButton.setEnabled(false);
			shareButton.setEnabled(false);
			duplicateButton.setEnabled(false);
		}
		// One or more items are selected then we can delete items.
		if (selectedProjects.size() > 0) {
			deleteButton.setEnabled(true);
		} else {
			deleteButton.setEnabled(false);
		}

		// Update the number of selected items.
		TextView selectionTitle = (TextView) findViewById(R.id.explorer_selection_titlel);
		if (selectedProjects.size() == 0) {
			selectionTitle.setText(Localization.translate("Select Items"));
		}
		if (selectedProjects.size() == 1) {
			selectionTitle.setText(Localization.translate("1 Project Selected"));
		}
		if (selectedProjects.size() > 1) {
			selectionTitle.setText(String.format(
					Localization.translate("%d Projects Selected"),
					selectedProjects.size()));
		}
	}

	// //////////////////////////////////////////////////////////////////
	// / Rename Project
	// //////////////////////////////////////////////////////////////////
	public void renameProject(final Project project) {
		AlertView alert = new AlertView(this);
		final EditText input = new EditText(this);
		input.setMaxLines(1);
		input.setSingleLine(true);
		input.setText(project.getName());
		alert.setContentView(input);
		alert.setPositiveButton(Localization.translate("OK"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String name = input.getText().toString();
						// An empty name, or one equal to the current name, closes the dialog
						// without renaming.
						if (name.length() == 0
								|| name.compareTo(project.getName()) == 0)
							return;

						// Filter
						ProfanityFilter filter = new ProfanityFilter(
								CAProjectExplorerActivity.this);
						// The censored name, not the typed one, is what gets passed to the rename.
						name = filter.censor(name);

						// Rename project.
						boolean success = false;
						try {
							success = project.renameProject(name);
						} catch (Exception e) {
							showError(e, 750);
							return;
						}
						// A false result means another project already has that name; the field is
						// reset to the current name and the grid is left unchanged.
						if (success == false) {
							Utils.showAlert(
									CAProjectExplorerActivity.this,
									Localization
											.translate("A project with the same name already exists. Please provide a different name."),
									AlertView.AlertViewType.CAAlertViewTypWarning);
							// set old project name
							input.setText(project.getName());
						} else {
							// Refresh project grid.
							_projectGridView.refresh();
						}
					}
				});

		alert.setNegativeButton(Localization.translate("Cancel"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
		AnalyticsTracker.getInstance().trackScreen("rename_project");
	}

	// //////////////////////////////////////////////////////////////////
	// / Play Project
	// //////////////////////////////////////////////////////////////////
	public void onClickPlayButton(View v) {
		// No storage space left -> abort.
		if (checkStorageSpace(true) == false)
			return;

		List<Project> projects = this._projectGridView.getSelectedProjects();
		if (projects == null || projects.size() == 0) {
			Logger.log("No project selected!!!");
			return;
		}

		// Only the first selected project is played; the button is enabled only when exactly one
		// is selected.
		Project project = projects.get(0);
		try {
			project.reload();
		} catch (Exception e) {
			showError(e, 1580);
			return;
		}

		// Playback renders the project as a 720p MP4 through PlayVideoService inside the share
		// view.
		ExportFormat option = new ExportFormat(
				Localization.translate("HD - 720p"), Resolutions.hdSize(),
				"mp4", "public.mpeg-4");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ShareFlowView shareView = new ShareFlowView(
				CAProjectExplorerActivity.this, null, project,
				new PlayVideoService(), option);
		builder.setView(shareView);
		// Cancelling the dialog, for example with back, stops any render still running in the
		// share view.
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				shareView.dismissRender();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		shareView.setShareViewListener(new ShareFlowView.ShareViewListener() {

			@Override
			public void onDismissed() {
				// The share view may report dismissal after the dialog is already gone, so it is
				// dismissed only while showing, and a failure there is reported rather than
				// thrown.
				if (dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						AnalyticsTracker.getInstance().sendException(
								"CAProjectDetail", e);
					}
				}
			}
		});
		AnalyticsTracker.getInstance().trackScreen("play_video");
	}

	// //////////////////////////////////////////////////////////////////
	// / Duplicate Project
	// //////////////////////////////////////////////////////////////////
	public void onClickDuplicateButton(View v) {
		if (checkStorageSpace(true) == false)
			return;
		List<Project> projects = this._projectGridView.getSelectedProjects();
		if (projects == null || projects.size() == 0) {
			Logger.log("No project selected!!!");
			return;
		}

		final Project project = projects.get(0);
		// Duplication reuses the share flow with an empty size and the project file extension, and
		// DuplicateProjectService does the copying.
		ExportFormat option = new ExportFormat(
				Localization.translate("Duplicate Project"),
				Resolutions.emptySize(), "stopmotionstudiomobile",
				"com.welvilin.stopmotion.duplicate_project");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ShareFlowView shareView = new ShareFlowView(
				CAProjectExplorerActivity.this, null, project,
				new DuplicateProjectService(), option);
		builder.setView(shareView);
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				shareView.dismissRender();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		shareView.setShareViewListener(new ShareFlowView.ShareViewListener() {

			@Override
			public void onDismissed() {
				// The grid is refreshed after the flow ends so the copy appears without waiting
				// for onResume.
				dialog.dismiss();

				// update the project grid view
				_projectGridView.refresh();
			}
		});
		AnalyticsTracker.getInstance().trackScreen("duplicate_project");
	}

	// //////////////////////////////////////////////////////////////////
	// / Delete Project
	// //////////////////////////////////////////////////////////////////
	public void onClickDeleteButton(View v) {
		final List<Project> projectsToDelete = _projectGridView.getSelectedProjects();
		String deleteTitle = "";
		String deleteMessage = "";
		// Title and message are set only for one or for several projects; with none selected both
		// stay empty, though the delete button is disabled in that case.
		if (projectsToDelete.size() == 1) {
			deleteTitle = Localization.translate("Delete this project?");
			deleteMessage = Localization.translate("Are you sure you want to permanently delete this project?");
		}
		if (projectsToDelete.size() > 1) {
			deleteTitle = String.format(Localization.translate("Delete %d projects?"), projectsToDelete.size());
			deleteMessage = String.format(Localization.translate("Are you sure you want to permanently delete these %d projects?"), projectsToDelete.size());
		}
		AlertView alert = new AlertView(this);
		alert.setMessage(deleteMessage);
		alert.setTitle(deleteTitle);
		alert.setType(AlertView.AlertViewType.CAAlertViewTypDelete);
		alert.setPositiveButton(Localization.translate("Delete"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Each selected project is removed through the manager, then the selection
						// is cleared and the buttons are synced so the toolbar shows zero
						// selected.
						for (Project project : projectsToDelete) {
							ProjectManager.getInstance().removeProject(project);
						}
						AnalyticsTracker.getInstance().trackScreen("delete_project");

						// Clear selections.
						_projectGridView.clearSelection();
						List<Project> selectedProjects = _projectGridView.getSelectedProjects();
						updateSelectionButtons(selectedProjects);
					}
				});
		alert.setNegativeButton(Localization.translate("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		alert.show();
	}

	// //////////////////////////////////////////////////////////////////
	// / Share Project
	// //////////////////////////////////////////////////////////////////
	public void onClickShareButton(View sender) {
		// No storage space left -> abort.
		if (checkStorageSpace(true) == false)
			return;

		// Mark button as selected.
		sender.setSelected(true);

		// Create share menu options.
		List<CAMenuItem> menuItems = new ArrayList<CAMenuItem>();

		// MP4 Video.
		RendererRegistry registry = new RendererRegistry();

		// The formats are looked up by identifier in a new RendererRegistry; each menu item passes
		// its format to exportProject, which acts on the first selected project.
		ExportFormat mp4Format = registry.getOptionById("public.mpeg-4");
		menuItems.add(new CAMenuItem(String.format(
				Localization.translate("Export %@"), mp4Format.getLabel()),
				R.drawable.ic_ios_film, new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						// Export to mp4.
						exportProject(mp4Format);
					}
				}));

		// GIF
		ExportFormat gifFormat = registry.getOptionById("image.gif");
		menuItems.add(new CAMenuItem(gifFormat.getLabel(),
				R.drawable.ic_ios_image, new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						// Export to
						// .gif
						exportProject(gifFormat);
					}
				}));

		// All images
		final ExportFormat imagesFormat = registry
				.getOptionById("com.welvilin.stopmotion.all-images");
		menuItems.add(new CAMenuItem(imagesFormat.getLabel(),
				R.drawable.ic_ios_images, new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						// Export all images.
						exportProject(imagesFormat);
					}
				}));

		// PDF
		final ExportFormat pdfFormat = registry
				.getOptionById("application.pdf");
		menuItems.add(new CAMenuItem(pdfFormat.getLabel(),
				R.drawable.ic_ios_book, new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						// Export to pdf.
						exportProject(pdfFormat);
					}
				}));

		// Archive
		final ExportFormat archiveFormat = registry
				.getOptionById("com.welvilin.stopmotion.archive");
		menuItems.add(new CAMenuItem(archiveFormat.getLabel(),
				R.drawable.ic_stopmotionstudio_logo, new CAMenuItem.MenuItemListener() {

					@Override
					public void onSelected() {
						exportProject(archiveFormat);
					}
				}));

		// Layout the List view to represent content view.
		RelativeLayout contentView = (RelativeLayout) findViewById(R.id.content_frame);
		CACameraMenuView menuView = new CACameraMenuView(this, menuItems);
		menuView.setContentSizeForViewInPopover(menuView
				.getContentSizeForViewInPopover());
		// The sender stays selected until the delegate's popoverViewWillDismiss clears it.
		menuView.showPopoverFromRectInViewGroup(contentView, Popover.getViewRect(sender), Popover.ARROW_UP, true);
		menuView.setDelegate(new Popover.PopoverDelegate() {

			@Override
			public void popoverViewWillDismiss(Popover popover) {
				sender.setSelected(false);
			}

			@Override
			public void popoverViewDidShow(Popover popover) {
			}

			@Override
			public void popoverViewDidDismiss(Popover popover) {
			}

			@Override
			public void popoverViewWillShow(Popover popover) {
			}
		});
	}

	// //////////////////////////////////////////////////////////////////
	// / Export
	// //////////////////////////////////////////////////////////////////
	private void exportProject(ExportFormat option) {
		// Get the projects to export.
		List<Project> projects = this._projectGridView.getSelectedProjects();
		if (projects == null || projects.size() == 0) {
			Logger.log("No project selected!!!");
			return;
		}

		// Start export ...
		Project project = projects.get(0);
		try {
			// A project that fails to reload is reported and nothing is rendered.
			project.reload();
		} catch (Exception e) {
			showError(e, 1580);
			return;
		}

		// Show render view.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ShareFlowView shareView = new ShareFlowView(
				CAProjectExplorerActivity.this, null, option, project);
		builder.setView(shareView);
		builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				shareView.dismissRender();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		// Taps outside the dialog no longer close it, so a render only stops through back, which
		// cancels and calls dismissRender, or through the share view itself.
		dialog.setCanceledOnTouchOutside(false);
		shareView.setShareViewListener(new ShareFlowView.ShareViewListener() {
			@Override
			public void onDismissed() {
				// The share view may finish after the activity has begun finishing, and then the
				// dialog is left alone.
				if (isFinishing())
					return;
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		AnalyticsTracker.getInstance().trackScreen("share");
	}

}
