/*
 * Opens a project through openProject and hands it to the preview, mask, foreground, fade,
 * filmstrip, timeline and capture views. The live camera is shown only while the playhead is on
 * the capture frame. Notifications from those views drive the screen: playhead moves switch the
 * camera, double taps swap the filmstrip and timeline, a selected frame opens the edit menu, and
 * play start and stop mark the play button. Every action that edits the frame list ends in
 * framesChanged, which refreshes the timeline and preview and saves the project. Painter results
 * come back through onActivityResult. onPause stops playback, releases the camera and saves, and
 * onDestroy drops every observer.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.capture.CACaptureActivity;
import com.welvilin.stopmotionstudio.capture.CACaptureView;
import com.welvilin.stopmotionstudio.capture.CAOverlayControl;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FrameSelection;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.ui.imagepicker.ImagePickerView;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.theme.ThemeSelectionView;
import com.dd.plist.NSDictionary;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioEditorView;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioPlayer;
import com.welvilin.stopmotionstudio.frameeditor.audio.CAAudioChooserView;
import com.welvilin.stopmotionstudio.frameeditor.configuration.ProjectConfiguration;
import com.welvilin.stopmotionstudio.frameeditor.help.HelpManagerView;
import com.welvilin.stopmotionstudio.frameeditor.hold.HoldFramesConfiguration;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudio.painter.CAProjectPainterActivity;
import com.welvilin.stopmotionstudio.ui.cameramenu.CAMenuItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The frame editor: the preview of the frame at the playhead over the film (frame by frame or by
 * time), and the frame edit menu. The project comes from ValueStore "CAProject" with its uid as the
 * intent's "CAProject" extra; without it, a new project is made.
 */
public class CAFrameEditorActivity extends AppCompatActivity {

    /**
     * The same request code is used whether the painter is opened from the menu or from a theme
     * card, so onActivityResult handles both alike.
     */
    private static final int REQUEST_PAINT = 1;

    /**
     * Stays null when openProject fails; onCreate then returns before any view field is set.
     */
    private Project project;
    private CAPreviewView previewView;
    private CAMaskView maskView;
    private CAPreviewForegroundView foregroundView;
    private CAPreviewFadeView fadeView;
    private CAFrameByFrameView frameByFrameView;
    private CATimelineView timelineView;
    private CACaptureView captureView;
    /** Null until the first showCapture, which so applies its state whatever it is. */
    private Boolean captureShown;
    /**
     * Lives as long as this activity. Copy fills it, and its frame count decides whether Paste is
     * enabled.
     */
    private final FramePasteboard pasteboard = new FramePasteboard();
    /**
     * Marked dirty after any clip change so that the soundtrack is mixed again before the next
     * playback.
     */
    private AudioPlayer audioPlayer;
    /**
     * Its stop() runs both from the play button and from onPause.
     */
    private FramePlaybackController playback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before openProject and the findViewById calls below.
        setContentView(R.layout.caframeeditoractivity);

        project = openProject(this);
        // openProject has already called finish() in this case. Returning here leaves every view
        // field null, and onDestroy checks previewView to skip cleanup.
        if (project == null)
            return;

        previewView = findViewById(R.id.caframeeditor_preview);
        maskView = findViewById(R.id.capreviewview_mask_view);
        foregroundView = findViewById(R.id.capreviewview_foregroundview);
        fadeView = findViewById(R.id.caframeeditor_fade);
        frameByFrameView = findViewById(R.id.caframeeditor_framebyframe);
        timelineView = findViewById(R.id.caframeeditor_timeline);

        // All the views share one Project instance, so edits made through one are seen by the
        // others.
        previewView.setProject(project);
        maskView.setProject(project);
        foregroundView.setProject(project);
        fadeView.setProject(project);
        frameByFrameView.setProject(project);
        timelineView.setProject(project);
        // The preview starts on the frame at the playhead.
        previewView.showFrame(project.getFrameList().getPlayhead());

        // On the capture frame the live camera shows under the onion skin of the frames before it.
        captureView = findViewById(R.id.cacapture_captureview);
        captureView.setProject(project);
        CACaptureActivity.setUpCaptureControls(this, captureView, previewView, new CACaptureView.CaptureSourceListener() {
            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                // The views reload only when addCapturedFrame gives back a non-null result.
                if (CACaptureActivity.addCapturedFrame(project, bitmap) != null) {
                    picturesChanged();
                }
            }
        });
        // captureShown is still null here, so this first call applies the camera state whether it
        // is true or false.
        showCapture(project.getFrameList().getPlayhead().getFrameType() == Frame.FrameType.FrameTypeCapture);
        // Every observer is registered with this as its key, which lets removeObservers in
        // onDestroy drop them all together. The payload is the Hashtable the poster put in;
        // LocalBroadcastManager does not parcel it, so the Frame arrives as the very object that
        // was sent.
        NotificationCenter.addObserver(this, this, "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Frame frame = (Frame) ((Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA")).get("FRAME");
                showCapture(frame.getFrameType() == Frame.FrameType.FrameTypeCapture);
            }
        });

        // Double tapping the filmstrip switches to the timeline, and double tapping the timeline
        // (below) switches back.
        NotificationCenter.addObserver(this, this, "NotificationFrameByFrameViewDoubleTapped", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showTimeline(true);
            }
        });
        NotificationCenter.addObserver(this, this, "NotificationTimelineViewDoubleTapped", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showTimeline(false);
            }
        });
        NotificationCenter.addObserver(this, this, "NotificationDidSelectFrame", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The payload carries the tapped frame, the screen rectangle the menu points at,
                // and the current selection.
                Hashtable<String, Object> userData = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                showFrameEditMenu((Frame) userData.get("FRAME"), (Rect) userData.get("VIEWRECT"),
                        (FrameSelection) userData.get("SELECTION"));
            }
        });
        // The audio player is attached before playback.setup, which takes it for the soundtrack.
        audioPlayer = new AudioPlayer();
        audioPlayer.attach(project, this);
        playback = new FramePlaybackController();
        playback.setup(project, this, audioPlayer, timelineView);
        // There is one receiver for each name; the captured name decides whether the play button
        // becomes selected. onPlay reads that selected state to choose between stop and play.
        for (final String name : new String[]{"NotificationDidStartPlaying", "NotificationDidStopPlaying"}) {
            NotificationCenter.addObserver(this, this, name, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    findViewById(R.id.caframeeditor_play).setSelected(name.equals("NotificationDidStartPlaying"));
                }
            });
        }
        // The help overlay goes into the same container the settings panels use.
        if (HelpManagerView.shouldShow())
            new HelpManagerView(this, null, (ViewGroup) findViewById(R.id.caframeeditor_configcontainer)).show();
        AnalyticsTracker.getInstance().trackScreen("frame_editor");
    }

    /**
     * The project in ValueStore "CAProject" when the intent names its uid; otherwise a new project,
     * made as the explorer's New Movie makes one. Null (and the activity finishes) when that fails.
     */
    public static Project openProject(Activity activity) {
        Project project = (Project) ValueStore.getInstance().get("CAProject");
        // A stored project is reused only when its uid equals the intent's "CAProject" extra. A
        // missing extra is null, and equals never matches null.
        if (project == null || !project.getUid().equals(activity.getIntent().getStringExtra("CAProject"))) {
            try {
                project = new Project(null);
                // Any failure while creating, registering or storing the project lands in the
                // catch below.
                project.create();
                ProjectManager.getInstance().addProject(project);
                // Storing it lets later screens, such as the painter, reach the same project.
                ValueStore.getInstance().put("CAProject", project);
            } catch (Exception e) {
                AnalyticsTracker.getInstance().sendException("CAFrameEditor", e);
                activity.finish();
                return null;
            }
        }
        return project;
    }

    private void showCapture(boolean show) {
        // Nothing is done when the state has not changed. For example, moving the playhead between
        // two image frames calls this with false twice, and the second call returns here.
        if (captureShown != null && show == captureShown)
            return;
        captureShown = show;
        captureView.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.caframeeditor_capturecontrols).setVisibility(show ? View.VISIBLE : View.GONE);
        // Over the camera the preview becomes the onion skin, with the overlay control's value as
        // its alpha; otherwise it is fully opaque.
        previewView.setAlpha(show ? ((CAOverlayControl) findViewById(R.id.cacapture_overlay)).getOverlayValue() : 1f);
        // The camera resumes only if the activity is not finishing; in every other case the
        // capture source is released.
        if (show && !isFinishing()) {
            captureView.resume();
        } else {
            captureView.releaseCaptureSource();
        }
    }

    /** Shows the timeline or the filmstrip, at the current playhead. */
    private void showTimeline(boolean timeline) {
        // The playhead is read before the views switch, so the newly shown view scrolls to the
        // frame that was current.
        Frame playhead = project.getFrameList().getPlayhead();
        // INVISIBLE rather than GONE keeps both views in the layout, so the swap does not move the
        // views around them.
        timelineView.setVisibility(timeline ? View.VISIBLE : View.INVISIBLE);
        frameByFrameView.setVisibility(timeline ? View.INVISIBLE : View.VISIBLE);
        if (timeline) {
            // The timeline is refreshed before it scrolls, so edits made while the filmstrip was
            // showing are included.
            timelineView.refresh();
            timelineView.scrollToFrame(playhead, false);
        } else {
            frameByFrameView.scrollToFrame(playhead, false);
        }
    }

    /**
     * Plays the film with its soundtrack on the timeline, or stops it. The playback settings pick
     * looping, whether the capture frame (the live image) ends the film, and whether only its last
     * second plays.
     */
    public void onPlay(View sender) {
        // A selected play button means playback is running, so this tap stops it.
        if (sender.isSelected()) {
            playback.stop();
            return;
        }
        Preferences preferences = Preferences.getInstance();
        // With live play on, the last index includes the capture frame, size - 1; otherwise it is
        // size - 2. For example, 10 frames with live off give last = 8.
        int last = project.getFrameList().size() - (preferences.getBoolean("META_PLAY_WITH_LIVE", false) ? 1 : 2);
        // For example, a film that holds only the capture frame, with live off, gives 1 - 2 = -1,
        // and nothing plays.
        if (last < 0)
            return;
        // With "last frames only", first = last + 1 - fps, at least 0; last = 30 at 12 fps gives
        // first = 19, which is 12 frames. When the setting is off, -1 is passed.
        int first = preferences.getBoolean("META_PLAY_LASTFRAMESONLY", false) ? Math.max(0, last + 1 - project.getFps()) : -1;
        // Looping defaults to on when the setting has never been stored.
        playback.looping = preferences.getBoolean("META_PLAY_ASLOOP", true);
        // The timeline is shown before play starts, because playback was set up to drive it.
        showTimeline(true);
        playback.play(first, last);
    }

    /** A frame without a clip gets the chooser; one with a clip, the clip's editor. */
    private void showAudio(final Frame frame) {
        // The chooser adds a clip only when one is picked. Its play callback does nothing here.
        if (frame.getAudio() == null) {
            final CAAudioChooserView chooser = new CAAudioChooserView(this, null, project);
            chooser.setAudioChooserListener(new CAAudioChooserView.CAAudioChooserListener() {
                @Override
                public void onCancelled() {
                    chooser.dismiss();
                }

                @Override
                public void onItemSelected(AudioItem clip) {
                    // The clip is set and audioChanged remixes and saves before the chooser
                    // closes.
                    frame.setAudio(clip);
                    audioChanged();
                    chooser.dismiss();
                }

                @Override
                public void onItemPlay(AudioItem clip) {
                }
            });
            chooser.show();
            return;
        }
        AudioEditorView editor = new AudioEditorView(this, null, frame, project);
        editor.setAudioEditorListener(new AudioEditorView.AudioEditorListener() {
            @Override
            public void onPlaybackStopped() {
            }

            @Override
            public void onPlayheadMoved(int position) {
                // Moving the editor's playhead scrolls the timeline to the same position.
                timelineView.scrollToTime(position, false);
            }

            @Override
            public void onAudioChanged() {
                // Only the mix is marked dirty here. Refreshing the views and saving wait until
                // the panel closes, when showPanel's listener calls audioChanged.
                audioPlayer.markDirty();
            }
        });
        // Shown through showPanel, so closing the editor runs audioChanged.
        showPanel(editor);
    }

    /** Pictures picked from the device's albums become new frames at the playhead. */
    private void importPhotos() {
        final ImagePickerView picker = new ImagePickerView(this, null, true);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            @Override
            public void onImagesPicked(ArrayList<Uri> uris) {
                picker.dismiss();
                // The insertion point is the playhead at the moment the pictures are picked, not
                // when the picker opened.
                int index = project.getFrameList().getPlayheadIndex();
                List<Frame> frames = new ArrayList<>();
                List<Integer> indexes = new ArrayList<>();
                for (Uri uri : uris) {
                    try {
                        // Each picture is loaded against the full HD size and saved in every size
                        // the frame needs before it joins the list.
                        Bitmap image = ImagePickerView.loadPicture(CAFrameEditorActivity.this, uri, Resolutions.fullHdSize());
                        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
                        new FrameImageProducer(project).saveAllSizes(image, 0, frame);
                        // Indexes run on from the playhead: a playhead at 4 with three pictures
                        // gives 4, 5 and 6. A picture that fails is logged and skipped without
                        // leaving a gap, because frames.size() does not grow for it.
                        indexes.add(index + frames.size());
                        frames.add(frame);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                // This runs even when every picture failed. insertFrames then only refreshes and
                // saves.
                insertFrames(frames, indexes);
            }

            @Override
            public void onCancel() {
                picker.dismiss();
            }
        });
        picker.show();
    }

    /** Theme cards: titles, credits and speech bubbles become a painted frame at the playhead; backgrounds and colours a plain one. */
    public void onShowThemes(View sender) {
        // The frame at the playhead is rendered at full HD and passed to the theme view twice.
        Bitmap picture = new FrameImageProducer(project).loadFrameBitmap(project.getFrameList().getPlayhead(),
                FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, Resolutions.fullHdSize());
        final ThemeSelectionView themes = new ThemeSelectionView(this, null, picture, picture);
        themes.setThemeSelectionListener(new ThemeSelectionView.ThemeSelectionListener() {
            @Override
            public void onThemeSelected(Bitmap bitmap, NSDictionary document) {
                themes.dismiss();
                addThemeFrame(bitmap, document);
            }

            @Override
            public void onCancel() {
                themes.dismiss();
            }
        });
        themes.show();
    }

    /**
     * The card's picture becomes a new frame at the playhead. A card with a document gets it as the
     * frame's painter canvas, and the painter opens on it.
     */
    private void addThemeFrame(Bitmap picture, NSDictionary document) {
        Size2D size = Resolutions.fullHdSize();
        // The card is scaled to exactly 1920 by 1080, whatever its own proportions.
        Bitmap image = Bitmap.createScaledBitmap(picture, (int) size.getWidth(), (int) size.getHeight(), true);
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        try {
            // All sizes are written before the frame is inserted, so a failure here returns
            // without touching the frame list.
            new FrameImageProducer(project).saveAllSizes(image, 0, frame);
            if (document != null) {
                // Only cards with a document get the canvas picture and the .cv2 document, both
                // named after the new frame's id.
                project.saveImage(image, size, 0.7, 0, String.format("canvas-%s.jpg", frame.getFrameId()));
                project.writeMetadata(document, String.format("canvas-%s.cv2", frame.getFrameId()));
            }
        } catch (Exception e) {
            Logger.logException(e);
            return;
        }
        List<Frame> frames = Collections.singletonList(frame);
        // The frame goes in at the playhead index, and the same index is sent to the painter as
        // FRAME_INDEX.
        List<Integer> indexes = Collections.singletonList(project.getFrameList().getPlayheadIndex());
        insertFrames(frames, indexes);
        if (document != null) {
            Intent intent = new Intent(this, CAProjectPainterActivity.class);
            intent.putExtra("FRAME_INDEX", indexes.get(0));
            startActivityForResult(intent, REQUEST_PAINT);
        }
    }

    /** The project's settings: speed, fade, mask, foreground, filter, quality and playback. */
    public void onShowProjectSettings(View sender) {
        showPanel(new ProjectConfiguration(this, null, project));
    }

    /** A settings panel over the editor; when it closes the film and soundtrack follow and the project is saved. */
    private void showPanel(ConfigurationContentView content) {
        // The panel is built inside the editor's config container. Its dismissal is what triggers
        // remixing and saving.
        CAConfigurationView panel = new CAConfigurationView(this, null, (ViewGroup) findViewById(R.id.caframeeditor_configcontainer));
        panel.setConfigurationContentView(content);
        panel.setConfigurationViewListener(new CAConfigurationView.ConfigurationDismissListener() {
            @Override
            public void onDismissed() {
                // Every panel goes through here, so settings, hold and audio edits all end in a
                // remix, a refresh and a save.
                audioChanged();
            }
        });
    }

    /** After a clip was added, changed or removed: the soundtrack is mixed again and the film shows it. */
    private void audioChanged() {
        // The order is remix mark, filmstrip, then framesChanged for the timeline, preview and
        // save.
        audioPlayer.markDirty();
        frameByFrameView.refresh();
        framesChanged();
    }

    private void showFrameEditMenu(final Frame frame, Rect rect, final FrameSelection selection) {
        final FrameList frameList = project.getFrameList();
        // The top row holds Copy, Paste, Delete, Audio and Hold; the bottom row holds Reverse,
        // Paint, Magic Eraser, Photos and Select.
        List<CAMenuItem> top = new ArrayList<>();
        List<CAMenuItem> bottom = new ArrayList<>();
        top.add(new CAMenuItem(Localization.translate("Copy"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                // The selection is filtered through removableFrames, so the capture frame is never
                // copied.
                pasteboard.saveToPasteboard(project, removableFrames(frameList.getFramesInRange(selection)));
                frameByFrameView.clearSelection();
            }
        }));
        CAMenuItem paste = new CAMenuItem(Localization.translate("Paste"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                // Pasted frames go in at the start of the selection.
                pasteFrames(selection.getStart());
            }
        });
        // The pasteboard count is checked when the menu opens, not when Paste is tapped.
        paste.setEnabled(pasteboard.getPasteboardFrameCount() > 0);
        top.add(paste);
        CAMenuItem delete = new CAMenuItem(Localization.translate("Delete"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                List<Integer> indexes = new ArrayList<>();
                List<Frame> frames = removableFrames(frameList.getFramesInRange(selection));
                for (Frame removed : frames) {
                    // Indexes are taken before the removal, while the frames are still in the
                    // list, so the filmstrip can be told which positions went away.
                    indexes.add(frameList.indexOfFrame(removed));
                }
                frameList.removeRemovableFrames(frames);
                frameByFrameView.clearSelection();
                frameByFrameView.onFramesChanged(indexes);
                framesChanged();
            }
        });
        // A lone capture frame disables Delete; a selection of more than one frame enables it even
        // when it contains the capture frame, which removableFrames then filters out.
        delete.setEnabled(frame.isRemovable() || selection.getLength() > 1);
        top.add(delete);
        CAMenuItem audio = new CAMenuItem(Localization.translate("Audio"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                showAudio(frame);
            }
        });
        // The capture frame can take no clip, and (below) it cannot be painted either.
        audio.setEnabled(frame.getFrameType() != Frame.FrameType.FrameTypeCapture);
        top.add(audio);
        // The held frames are fixed when the menu opens, so the Hold panel gets the selection as
        // it was then.
        final List<Frame> held = removableFrames(frameList.getFramesInRange(selection));
        CAMenuItem hold = new CAMenuItem(Localization.translate("Hold"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                showPanel(new HoldFramesConfiguration(CAFrameEditorActivity.this, null, held, project));
            }
        });
        hold.setEnabled(!held.isEmpty());
        top.add(hold);
        CAMenuItem reverse = new CAMenuItem(Localization.translate("Reverse"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                frameList.reverseRange(selection);
                frameByFrameView.clearSelection();
                frameByFrameView.refresh();
                framesChanged();
            }
        });
        // Reversing needs at least two frames in the selection.
        reverse.setEnabled(selection.getLength() > 1);
        bottom.add(reverse);
        // One loop builds both Paint and Magic Eraser; the two items differ only in their label
        // and the MAGIC_ERASER extra.
        for (final boolean magicEraser : new boolean[]{false, true}) {
            CAMenuItem paint = new CAMenuItem(Localization.translate(magicEraser ? "Magic Eraser" : "Paint"), 0, new CAMenuItem.MenuItemListener() {
                @Override
                public void onSelected() {
                    Intent intent = new Intent(CAFrameEditorActivity.this, CAProjectPainterActivity.class);
                    // The index is looked up at tap time, so it follows any change to the list
                    // made since the menu opened.
                    intent.putExtra("FRAME_INDEX", frameList.indexOfFrame(frame));
                    intent.putExtra("MAGIC_ERASER", magicEraser);
                    startActivityForResult(intent, REQUEST_PAINT);
                }
            });
            paint.setEnabled(frame.getFrameType() != Frame.FrameType.FrameTypeCapture);
            bottom.add(paint);
        }
        bottom.add(new CAMenuItem(Localization.translate("Photos"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                importPhotos();
            }
        }));
        bottom.add(new CAMenuItem(Localization.translate("Select"), 0, new CAMenuItem.MenuItemListener() {
            @Override
            public void onSelected() {
                frameByFrameView.selectFrame(frame);
            }
        }));

        FrameEditMenuView menu = new FrameEditMenuView(this, R.layout.caframeeditmenu, top, bottom);
        // The popover is 360 by 144 dp, converted to pixels, and its arrow points down at the
        // tapped rectangle.
        menu.setContentSizeForViewInPopover(new Point(DeviceInfo.dpToPx(360), DeviceInfo.dpToPx(144)));
        menu.showPopoverFromRectInViewGroup((ViewGroup) findViewById(R.id.caframeeditor_root), rect, FrameEditMenuView.ARROW_DOWN, true);
    }

    /** The capture frame is never copied or deleted. */
    private static List<Frame> removableFrames(List<Frame> frames) {
        // The result keeps the frames' order, and an empty input gives an empty list.
        List<Frame> removable = new ArrayList<>();
        for (Frame frame : frames) {
            if (frame.isRemovable())
                removable.add(frame);
        }
        return removable;
    }

    /** Copies the pasteboard's frames (and their files) into the project, at the given index. */
    void pasteFrames(final int index) {
        // The start and progress callbacks are ignored; only completion inserts the frames.
        pasteboard.startCopy(project, new FramePasteboard.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onComplete(List<Frame> frames) {
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < frames.size(); i++) {
                    // Indexes run on from the paste point: index 3 with two copied frames gives 3
                    // and 4.
                    indexes.add(index + i);
                }
                insertFrames(frames, indexes);
            }
        });
    }

    /** New frames at the given indexes: the film shows them and the project is saved. */
    private void insertFrames(List<Frame> frames, List<Integer> indexes) {
        // The frame list changes first. The filmstrip is told only when there are frames, but the
        // refresh and save in framesChanged always run.
        project.getFrameList().insertFrames(frames, indexes);
        if (!frames.isEmpty())
            frameByFrameView.onFramesUpdated(frames, indexes);
        framesChanged();
    }

    /** After the film changed: the timeline and preview follow and the project is saved. */
    private void framesChanged() {
        timelineView.refresh();
        // The preview shows whichever frame is at the playhead after the edit.
        previewView.showFrame(project.getFrameList().getPlayhead());
        saveProject();
    }

    private void saveProject() {
        // A failed save is logged and reported, never rethrown, so the edit stays in memory and
        // the next save tries again.
        try {
            project.save();
        } catch (Exception e) {
            Logger.logException(e);
            AnalyticsTracker.getInstance().sendException("CAFrameEditor", e);
        }
    }

    /** The painter rewrote the pictures of the frames it painted. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled painter, or any other request code, leaves the views as they are.
        if (requestCode == REQUEST_PAINT && resultCode == RESULT_OK) {
            picturesChanged();
        }
    }

    /** Frames or their pictures changed on disk: the film, timeline and preview load them again. */
    private void picturesChanged() {
        // Nothing is saved here; the refresh only reloads pictures the painter already wrote.
        frameByFrameView.refresh();
        timelineView.refresh();
        previewView.refreshIfCurrent(project.getFrameList().getPlayhead());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Boolean.TRUE.equals also covers a null captureShown, before the first showCapture or
        // when no project opened. The camera resumes only if it was on screen when the activity
        // paused.
        if (Boolean.TRUE.equals(captureShown))
            captureView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The notification goes out first, then playback stops, the camera is released and the
        // project is saved.
        NotificationCenter.post(this, "NotificationFrameEditorOnPause");
        playback.stop();
        captureView.releaseCaptureSource();
        saveProject();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is rebroadcast with no payload, so each observer checks the permission state
        // for itself.
        NotificationCenter.post(this, "NotificationRequestPermissionsResult");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This drops every receiver registered under this activity in onCreate.
        NotificationCenter.removeObservers(this, this);
        // previewView is null when openProject failed, and then none of the views were set up.
        if (previewView != null) {
            previewView.release();
            captureView.destroy();
            maskView.unregisterObservers();
            fadeView.unregisterObservers();
            foregroundView.unregisterObservers();
        }
    }
}
