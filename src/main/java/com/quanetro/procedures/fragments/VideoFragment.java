/*
 * Records a procedure step's video in pause-and-resume segments under a countdown limit, then
 * shows the result, ties it to a location and writes it back into the job card. Setup in
 * onActivityCreated wires the buttons and the CameraView listener; each tap of the capture button
 * starts or pauses a segment, and onVideoTaken collects the segment files. When the countdown ends
 * or recording is stopped, one segment is shown directly or several are joined by MergeVideo
 * before showResult. Location comes from the stored procedure, the stored device coordinates or a
 * Places search, all through updateUI. setData or reSetData saves the video, coordinates, user and
 * time into the procedure and hands control back through the listener.
 */
package com.quanetro.procedures.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.activities.VideoPlayerActivity;
import com.quanetro.procedures.managers.LocationGeo;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.RxBus;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.zxing.client.android.BeepManager;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class VideoFragment extends Fragment implements LocationGeo.Listener, Methods.RetryListener {
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateView, which reads
     * them back.
     */
    private static final String POSITON = "cam_position";
    private static final String SCALE = "cam_scale";
    private static final String LISTENER = "cam_listener";
    private static final String JOBCARD = "cam_jobcard";
    private static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * Indexed by currentFlashMode, so index 0 is the icon shown with flash off and index 1 the
     * icon shown with the torch on.
     */
    private static final int[] FLASH_ICONS = {
            R.drawable.flash_ic,
            R.drawable.flash_off_ic
    };
    ImageView captureButton;
    CameraView cameraPreview;
    ImageView imageCaptured;
    ImageView flashButton;
    private RelativeLayout layoutCapture;
    RelativeLayout layoutResult;
    RelativeLayout layoutRestriction;
    RelativeLayout root;
    private RelativeLayout layoutAvi;
    /**
     * Index of this step in the job card's procedure list; setData writes the updated procedure
     * back at this same index.
     */
    int position;
    CardView layoutRescan;
    CardView layoutContinue;
    TextViewNormal textContinue;
    TextViewNormal textViewOnlyContinue;
    Double mLatitude;
    Double mLongitude;
    String mAddressLine1;
    String mAddressLine2;
    TextViewCustom textAddress;
    LinearLayout locationContainer;
    /**
     * The procedure being edited, taken from the job card at position; it stays null when the job
     * card has no procedures, and initialize then does nothing.
     */
    VideoAbility myVideo;
    Spanned result;
    /**
     * True while getLocationFromMobile is polling or resolving, so rescan, retry and initialize do
     * not start a second polling loop.
     */
    Boolean isRunning = false;
    Boolean isExecuted = false;
    /**
     * Set only when a segment finishes recording; setData and reSetData skip all saving and just
     * continue while it is false.
     */
    Boolean isUpdated = false;
    String mVideoUrl;
    private RelativeLayout tableLayout;
    Boolean mNeedLoc = false;
    String mVideoData;
    boolean isFrontFacinng;
    private RelativeLayout isViewOnlyLayout;
    Boolean isCameraVisible = true;
    JobCard myJobCard = null;
    private TextViewCustom timerTv;
    private ImageView playVideoIv;
    private boolean isVisible = false;
    private FTPDownloadAsyncFile asyncFile;
    private ImageView camerChangeIV;
    private TextViewCustom infoTv;
    private RelativeLayout timerRel;
    private RelativeLayout infoRel;
    /**
     * True from the moment a segment starts until it ends, errors or the fragment pauses; while
     * true, a capture tap pauses instead of starting a new segment.
     */
    private boolean isPauseRecord = false;
    /**
     * Null means no countdown is running or it was finished or stopped for good; timerPause
     * cancels without clearing it, and onVideoTaken reads that non-null value as a pause between
     * segments.
     */
    private CountDownTimer countDownTimer;
    private boolean isPressed = false;
    /**
     * Either 0 (flash off) or 1 (torch); it cycles on each tap of the flash button.
     */
    private int currentFlashMode = 0;
    /**
     * True only while a segment is actually being written; onPause and onFinish use it to decide
     * whether stopVideo must be called.
     */
    private boolean isRecording = false;
    private BeepManager beepManager;
    /**
     * Number of countdown ticks seen since the last rescan, about one per recorded second across
     * all segments; the stop button needs at least 3.
     */
    private int minimumLenght = 0;
    /**
     * True after a pause, so the next recording start resumes the countdown from milliLeft instead
     * of the full duration.
     */
    private boolean isPaused = false;
    /**
     * Absolute paths of the recorded segments in recording order; MergeVideo joins them in this
     * same order.
     */
    private List<String> videoFilePaths = new ArrayList<>();
    /**
     * Ensures doOnVisible runs only on the first onResume of this instance.
     */
    private boolean isLoaded = false;
    private Methods.FragmentActionListener mListener;
    private View.OnTouchListener onTouchListener;
    Boolean isCalled = false;
    ImageView stopRecordingIV;
    /**
     * Allowed recording length in milliseconds, the procedure's duration in seconds times 1000,
     * e.g. 30 becomes 30000; it stays 0 when no duration is set.
     */
    private int duration = 0;
    /**
     * Milliseconds still available; updated on every tick and used to resume the countdown after a
     * pause.
     */
    private long milliLeft = 0;
    /**
     * Countdown value at which the current segment started, so a camera error can roll milliLeft
     * back to it.
     */
    private long timeAtStarting = 0;
    ImageView iv_continue;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the listener and job card as Serializable arguments, so both must be Serializable for
     * the bundle to be saved and restored.
     */
    public static VideoFragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float paramFloat) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt(POSITON, position);
        args.putFloat(SCALE, paramFloat);
        args.putSerializable(LISTENER, listener);
        args.putSerializable(JOBCARD, jobCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);


        // Arguments are read here, before onActivityCreated, so myVideo is known when the wiring
        // and the duration setup run.
        position = getArguments().getInt(POSITON);
        getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        if (myJobCard != null) {
            if (myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
                // Assumes the entry at position is a VideoAbility; any other procedure type there
                // fails the cast.
                myVideo = (VideoAbility) myJobCard.getProcedures().get(position);

            }
        }


        root = view.findViewById(R.id.rootContainer);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        beepManager = new BeepManager(getActivity());
        layoutCapture = view.findViewById(R.id.layoutCapture);
        layoutRestriction = (RelativeLayout) view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);
        cameraPreview = view.findViewById(R.id.camera_preview);
        captureButton = (ImageView) view.findViewById(R.id.captureButton);
        flashButton = view.findViewById(R.id.flashButton);
        stopRecordingIV = view.findViewById(R.id.stop_record_iv);


        layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
        imageCaptured = (ImageView) view.findViewById(R.id.imageCaptured);
        layoutRescan = (CardView) view.findViewById(R.id.layoutRescan);
        textAddress = (TextViewCustom) view.findViewById(R.id.txtAddress);
        locationContainer = (LinearLayout) view.findViewById(R.id.locationContainer);
        layoutContinue = (CardView) view.findViewById(R.id.layoutContinue);
        textContinue = view.findViewById(R.id.txtContinue);
        tableLayout = (RelativeLayout) view.findViewById(R.id.tableLayout);
        isViewOnlyLayout = (RelativeLayout) view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = (TextViewNormal) isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);
        timerTv = view.findViewById(R.id.timer_tv);
        playVideoIv = view.findViewById(R.id.play_video_iv);
        camerChangeIV = view.findViewById(R.id.camera_change_iv);
        infoTv = view.findViewById(R.id.info_tv);
        layoutAvi = view.findViewById(R.id.layoutAvi);
        timerRel = view.findViewById(R.id.timer_rel);
        infoRel = view.findViewById(R.id.info_rel);
        iv_continue = view.findViewById(R.id.iv_continue);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception during setup is only printed, and the remaining listeners after the
        // failing step are left unwired.
        try {
            if (myVideo != null && myVideo.getNeedLOC() != null) {
                mNeedLoc = myVideo.getNeedLOC();
            }
            if (myVideo != null && myVideo.getVideoData() != null) {
                mVideoData = myVideo.getVideoData();
            }
            if (myVideo != null && myVideo.getVideoUrl() != null) {
                mVideoUrl = myVideo.getVideoUrl();
            }

            // A zero duration leaves duration and milliLeft at 0, so the first capture tap goes to
            // stopRecording instead of recording.
            if (myVideo != null && myVideo.getDuration() != 0) {
                duration = (myVideo.getDuration() * 1000);
                milliLeft = duration;
                timeAtStarting = duration;
            }


            // Builds the location error text shown by updateUI when coordinates are missing; the
            // second part is wrapped in a font tag for a grey color, and the API-level check picks
            // the non-deprecated Html.fromHtml overload.
            String string1 = getString(R.string.pro_error_loc1);
            String string2 = "<font color='#545454'>" + getString(R.string.pro_error_loc2) + "</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(string1 + " " + string2, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(string1 + " " + string2);
            }

            // A one-shot preference flag is consumed here: it marks the fragment visible and is
            // cleared so the next fragment does not see it.
            if (Preferences.getFromList(getActivity())) {
                isVisible = true;
                Preferences.setFromList(getActivity(), false);
            }


            // Both limits must hold at once, so only recording sizes no wider than 720 and no
            // taller than 480 are chosen.
            SizeSelector sizeSelector = SizeSelectors.and(
                    SizeSelectors.maxWidth(720),
                    SizeSelectors.maxHeight(480)
            );
            // Binding the camera to this fragment's lifecycle lets CameraView follow it, while
            // showCapture, onResume and onPause also open and close it directly.
            cameraPreview.setEngine(Engine.CAMERA2);
            cameraPreview.setMode(Mode.VIDEO);
            cameraPreview.setLifecycleOwner(this);
            cameraPreview.setVideoCodec(VideoCodec.DEVICE_DEFAULT);
            cameraPreview.setAudio(Audio.ON);
            cameraPreview.setVideoSize(sizeSelector);

            infoTv.setText(getString(R.string.press_hold_start_recording));
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding one modulo the icon count alternates 0, 1, 0, so each tap toggles
                    // between off and torch.
                    currentFlashMode = (currentFlashMode + 1) % FLASH_ICONS.length;
                    setFlash(currentFlashMode);
                }
            });

            stopRecordingIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks stopping before three countdown ticks, e.g. a tap after two seconds
                    // only shows the three-second notice.
                    if (minimumLenght < 3) {
                        Toast.makeText(getActivity(), getString(R.string.recording_three_seconds), Toast.LENGTH_SHORT).show();
                    } else {
                        stopRecording();
                    }
                }
            });

            camerChangeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching cameras is allowed only between segments; the flash button is
                    // hidden for the front camera and shown again for the back one.
                    if (!cameraPreview.isTakingVideo()) {
                        if (isFrontFacinng) {
                            isFrontFacinng = false;
                            cameraPreview.setFacing(Facing.BACK);
                            flashButton.setVisibility(View.VISIBLE);
                        } else {
                            isFrontFacinng = true;
                            cameraPreview.setFacing(Facing.FRONT);
                            flashButton.setVisibility(View.GONE);
                        }
                    }
                }
            });

            playVideoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prefers the local recording over the stored URL, so a fresh capture plays
                    // instead of the older uploaded video.
                    String dataUrl = null;
                    if (mVideoData != null) {
                        dataUrl = mVideoData;
                    } else if (mVideoUrl != null) {
                        dataUrl = mVideoUrl;
                    }
                    if (dataUrl != null) {
                        Intent i = VideoPlayerActivity.getStartIntent(getActivity(), dataUrl);
                        startActivity(i);
                    }
                }
            });

            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the button for 500 ms so a quick double tap cannot start and pause
                    // a segment at once.
                    captureButton.setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            captureButton.setEnabled(true);
                        }
                    }, 500);
                    // When no segment is in progress a tap starts one if time remains, and
                    // otherwise finishes the whole recording.
                    if (!isPauseRecord) {
                        if (milliLeft > 0) {
                            // Each segment gets its own new .mp4 file in the job card's video
                            // folder; if no file can be created the tap does nothing.
                            File file = FileHandler.createVideoDirectory(getActivity(), "/MultiTool/" + myJobCard.getId() + "/videos", ".mp4");
                            if (file != null) {
                                infoRel.setVisibility(View.GONE);
                                // Snapshot mode records from the preview stream; the preference is
                                // switched on by onCameraError after a start failure.
                                if (Preferences.getIsVideoSnapShot(getActivity()))
                                    cameraPreview.takeVideoSnapshot(file);
                                else cameraPreview.takeVideo(file);
                            }


                        } else {
                            // With the countdown used up, a tap finalizes whatever segments
                            // already exist instead of recording.
                            stopRecording();
                        }
                    } else {
                        // Pausing stops the current segment; onVideoTaken then stores its file
                        // while the cancelled but non-null timer marks this as a pause.
                        isRecording = false;
                        isPaused = true;
                        if (cameraPreview.isTakingVideo()) {
                            timerPause();
                            cameraPreview.stopVideo();
                        }

                    }

                }
            });
            cameraPreview.addCameraListener(new CameraListener() {
                @Override
                public void onVideoTaken(final VideoResult result) {
                    if (getActivity() != null) {
                        super.onVideoTaken(result);
                        isRecording = false;
                        isUpdated = true;
                        isPauseRecord = false;
                        cameraPreview.stopVideo();
                        // Collects the segment path in order, so later merging plays the segments
                        // in the order they were recorded.
                        videoFilePaths.add(result.getFile().getAbsolutePath());
                        captureButton.setImageResource(R.drawable.video_recording);
                        timerRel.setVisibility(View.VISIBLE);
                        // A non-null timer here means a pause: the countdown keeps its remaining
                        // time and the stop button is offered because at least one segment exists.
                        if (countDownTimer != null) {
                            timerPause();
                            infoRel.setVisibility(View.VISIBLE);
                            timerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            infoTv.setText(getString(R.string.recording_paused));
                            if (videoFilePaths != null && videoFilePaths.size() > 0) {
                                stopRecordingIV.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // A null timer means onFinish or stopRecording ended the recording, so
                            // the camera is closed and the segments become the result.
                            infoRel.setVisibility(View.GONE);
                            if (cameraPreview != null) {
                                cameraPreview.close();
                            }
                            timerRel.setVisibility(View.GONE);
                            // One segment is used as is; two or more are joined in the background
                            // while a progress layout is shown and clicks elsewhere are disabled.
                            if (videoFilePaths.size() == 1) {
                                RxBus.send("enable_clicks");
                                mVideoData = videoFilePaths.get(0);
                                showResult(mVideoData);

                            } else {
                                RxBus.send("disable_clicks");
                                layoutAvi.setVisibility(View.VISIBLE);
                                new MergeVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        }

                    }

                }

                @Override
                public void onCameraOpened(CameraOptions options) {
                    super.onCameraOpened(options);
                }

                @Override
                public void onCameraClosed() {
                    super.onCameraClosed();
                }

                // Runs when a segment actually begins; camera switching and flash are hidden so
                // they cannot change mid-recording.
                @Override
                public void onVideoRecordingStart() {
                    super.onVideoRecordingStart();
                    if (getActivity() != null) {
                        stopRecordingIV.setVisibility(View.VISIBLE);
                        RxBus.send("disable_clicks");
                        isRecording = true;
                        isPauseRecord = true;
                        timerRel.setVisibility(View.VISIBLE);
                        timerTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_recordingtime, 0, 0, 0);
                        camerChangeIV.setVisibility(View.GONE);
                        flashButton.setVisibility(View.GONE);
                        captureButton.setImageResource(R.drawable.video_pause);

                        // A resumed recording continues from the remaining time, while a first
                        // start uses the full duration, e.g. 30000 ms then 18000 ms after a pause
                        // at 12 seconds.
                        if (isPaused) {
                            startTimer(milliLeft);
                        } else {
                            startTimer(duration);
                        }
                    }

                }

                @Override
                public void onVideoRecordingEnd() {
                    super.onVideoRecordingEnd();
                    // Recording end only re-enables clicks and cancels the countdown; the file
                    // handling happens in onVideoTaken.
                    RxBus.send("enable_clicks");
                    timerPause();
                }

                @Override
                public void onCameraError(CameraException exception) {
                    super.onCameraError(exception);
                    RxBus.send("enable_clicks");
                    captureButton.setImageResource(R.drawable.video_recording);
                    // A start failure switches future captures to snapshot mode through the stored
                    // preference.
                    if (exception.getLocalizedMessage() != null && exception.getLocalizedMessage().trim().toLowerCase().contains("start failed")) {
                        Preferences.setIsVideoSnapShot(getActivity(), true);
                    }

                    // The countdown goes back to where this failed segment began, so the lost
                    // attempt does not use up recording time.
                    milliLeft = timeAtStarting;
                    timerPause();
                    isPauseRecord = false;
                    // With earlier segments present the fragment shows the paused state and still
                    // offers the stop button.
                    if (videoFilePaths != null && videoFilePaths.size() > 0) {
                        stopRecordingIV.setVisibility(View.VISIBLE);
                        isRecording = false;
                        timerRel.setVisibility(View.VISIBLE);
                        infoRel.setVisibility(View.VISIBLE);
                        timerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        infoTv.setText(getString(R.string.recording_paused));
                    } else {
                        // Without any segment the full duration is restored and the screen shows
                        // the initial start prompt.
                        milliLeft = duration;
                        timerRel.setVisibility(View.VISIBLE);
                        infoRel.setVisibility(View.VISIBLE);
                        infoTv.setText(getString(R.string.press_hold_start_recording));
                        timerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        timerRel.setVisibility(View.GONE);
                    }

                    exception.printStackTrace();

                }
            });
            textContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onContinueClicked();
                }
            });
            // In view-only mode the rescan card is hidden and has no click handler, so the stored
            // video cannot be replaced.
            if (Preferences.getIsViewOnly(getActivity())) {
                layoutRescan.setVisibility(View.GONE);
            } else {
                layoutRescan.setVisibility(View.VISIBLE);
                layoutRescan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!Preferences.getIsViewOnly(getActivity())) {
                            // Rescan discards the segment list, the local video and the tick count
                            // before reopening the camera, and refreshes the location unless a
                            // lookup is already running.
                            videoFilePaths = new ArrayList<>();
                            mVideoData = null;
                            minimumLenght = 0;
                            showCapture();
                            if (!isRunning) {
                                getLocationFromMobile();
                            }
                        }
                    }
                });
            }

            layoutContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // View-only mode skips saving and moves on; otherwise setData validates and
                    // stores the result first.
                    if (Preferences.getIsViewOnly(getActivity())) {
                        mListener.onContinueClicked();
                        return;
                    }
                    setData();
                }
            });

            locationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual place search opens only while no address is known, one is still
                    // being fetched, or the location error is shown.
                    String address = textAddress.getText().toString();
                    if (address.isEmpty()
                            || (address.contains(getString(R.string.pro_fetching)))
                            || address.contains(getString(R.string.pro_error_loc1))) {
                        // Set the fields to specify which types of place data to
                        // return after the user has made a selection.

                        if (!Places.isInitialized()) {
                            Places.initialize(getActivity(), getString(R.string.google_maps_key));
                        }
                        // Requests only the place id, name and address; onActivityResult falls
                        // back to geocoding when no coordinates come back.
                        List<Place.Field> fields = Arrays.asList(
                                Place.Field.ID,
                                Place.Field.NAME,
                                Place.Field.ADDRESS);
                        // Start the autocomplete intent.
                        Intent intent = new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fields)
                                .build(getActivity());
                        // Request code 20 is matched in onActivityResult to pick up the chosen
                        // place.
                        startActivityForResult(intent, 20);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the recording for good: clearing the countdown makes onVideoTaken treat the stopped
     * segment as final.
     */
    private void stopRecording() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // If a segment is still being recorded, or no pause happened, the camera is stopped and
        // onVideoTaken finishes the work.
        if (!isPaused || cameraPreview.isTakingVideo()) {
            captureButton.setEnabled(false);
            captureButton.setImageResource(R.drawable.video_recording);
            timerRel.setVisibility(View.GONE);
            timerTv.setText("00:00");
            if (cameraPreview.isTakingVideo()) {
                isRecording = false;
                cameraPreview.stopVideo();
            }

        } else {
            // When paused between segments no camera callback will follow, so the stored segments
            // are finalized here directly.
            if (videoFilePaths != null && videoFilePaths.size() > 0) {
                infoRel.setVisibility(View.GONE);
                if (cameraPreview != null) {
                    cameraPreview.close();
                }
                timerRel.setVisibility(View.GONE);
                if (videoFilePaths.size() == 1) {
                    RxBus.send("enable_clicks");
                    mVideoData = videoFilePaths.get(0);
                    showResult(mVideoData);

                } else {
                    RxBus.send("disable_clicks");
                    layoutAvi.setVisibility(View.VISIBLE);
                    new MergeVideo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }



        }

    }

    /**
     * Replaces any running countdown with one that starts at ms and remembers that value for
     * rollback on a camera error.
     */
    private void startTimer(long ms) {
        timeAtStarting = ms;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Ticks once a second; each tick updates milliLeft and the on-screen remaining time.
        countDownTimer = new CountDownTimer(ms, 1000) {
            public void onTick(long millisUntilFinished) {
                milliLeft = millisUntilFinished;
                // Counts ticks, not seconds of the remaining time, so it keeps growing across
                // every segment.
                ++minimumLenght;
                // Formats the remaining time as minutes and seconds within the hour, e.g. 65000 ms
                // gives 1 minute and 65 - 60 = 5 seconds, shown as 01:05.
                String text = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                timerTv.setText(text);

            }

            // When time runs out the timer reference is cleared first, so the onVideoTaken that
            // follows stopVideo treats the recording as final.
            public void onFinish() {
                countDownTimer = null;
                captureButton.setEnabled(false);
                captureButton.setImageResource(R.drawable.video_recording);
                timerRel.setVisibility(View.GONE);
                timerTv.setText("00:00");
                if (isRecording) {
                    isRecording = false;
                    cameraPreview.stopVideo();
                }
                if (cameraPreview != null) {
                    cameraPreview.close();
                }
                isPaused = false;
            }
        }.start();
    }

    /**
     * Only cancels, keeping the reference non-null; callers rely on that to mark a pause.
     */
    public void timerPause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Restarts the countdown from the time left at the last tick.
     */
    private void timerResume() {
        startTimer(milliLeft);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            isVisible = true;
            if (!isLoaded) {
                isLoaded = true;
                doOnVisible();
            }

            if (cameraPreview != null) {
                if (layoutCapture.getVisibility() == View.VISIBLE) {
                    cameraPreview.open();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // Coordinates from the place are used directly with its name and address as the
                // two address lines.
                if (place.getLatLng() != null) {
                    updateUI(place.getLatLng().latitude, place.getLatLng().longitude, place.getName(), place.getAddress());

                } else {
                    // Without coordinates the name and address are geocoded by LocationGeo, with
                    // this fragment as listener for onGeoSuccess or onGeoError.
                    new LocationGeo().getLatLng(getActivity(), this, place.getName() + " " + place.getAddress());
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        if (cameraPreview != null) {
            if (isRecording) {
                isRecording = false;
                isPaused = true;
                isPauseRecord = false;
                timerPause();
                cameraPreview.stopVideo();
            }
            cameraPreview.close();
        }
    }

    /**
     * Waits for stored device coordinates, which are kept as strings where "0.0" means none yet,
     * then shows them and their address.
     */
    public void getLocationFromMobile() {
        isRunning = true;
        if (getActivity() != null) {
            // Both latitude and longitude must be known; if either is still "0.0" the lookup is
            // retried.
            if (!Preferences.getLat(getActivity()).equalsIgnoreCase("0.0") && !Preferences.getLng(getActivity()).equalsIgnoreCase("0.0")) {
                Double lat = Double.parseDouble(Preferences.getLat(getActivity()));
                Double lng = Double.parseDouble(Preferences.getLng(getActivity()));
                // Shows the coordinates first with a placeholder address, then again with the
                // resolved address lines if any were found.
                updateUI(lat, lng, null, null);
                List<String> list = getLocation(new LatLng(lat, lng));
                if (list != null && list.size() > 0) {
                    if (list.size() > 1) {
                        updateUI(lat, lng, list.get(0), list.get(1));
                    } else {
                        updateUI(lat, lng, list.get(0), "");
                    }
                }
                isRunning = false;
            } else {
                // No stored location yet; poll again shortly.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getLocationFromMobile();
                    }
                }, 500L);
            }
        }

    }


    /**
     * Mode 0 turns the flash off and any other mode turns on the torch, since video needs
     * continuous light; the icon is picked by the same index.
     */
    public void setFlash(int flash) {
        if (cameraPreview != null) {
            if (flash == 0) {
                cameraPreview.setFlash(Flash.OFF);
            } else {
                cameraPreview.setFlash(Flash.TORCH);
            }
            flashButton.setImageResource(FLASH_ICONS[flash]);
        }

    }

    /**
     * Resolves coordinates to address lines; callers treat the first entry as line one and an
     * optional second entry as line two.
     */
    public List<String> getLocation(LatLng latLng) {
        return Methods.getAddress(getActivity(), latLng.latitude, latLng.longitude);

    }

    /**
     * Stores the coordinates and address lines used by setData and shows them; missing coordinates
     * show the error text instead.
     */
    public void updateUI(Double dLat, Double dLng, String result1, String result2) {
        mLatitude = dLat;
        mLongitude = dLng;
        mAddressLine1 = result1;
        mAddressLine2 = result2;


        if (dLat != null && dLng != null) {
            String stLat = dLat.toString();
            String stLang = dLng.toString();
            // With known coordinates the container is not clickable, so a manual place search is
            // not offered.
            locationContainer.setClickable(false);
            // Either address line may be null: both null shows the unknown-address text, one null
            // shows the other, and both present are joined with a comma.
            if (result1 == null && result2 == null) {
                textAddress.setText(getString(R.string.pro_unknown_address));
            } else if (result1 == null) {
                textAddress.setText(result2);
            } else if (result2 == null) {
                textAddress.setText(result1);
            } else {
                String text = result1 + ", " + result2;
                textAddress.setText(text);
            }


        } else {
            // Missing coordinates show the location error and make the container clickable to
            // allow a manual place search.
            textAddress.setText(result);
            locationContainer.setClickable(true);
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraPreview.close();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClickRetry() {
        showCapture();

        if (!isRunning) {
            getLocationFromMobile();
        }
    }


    @Override
    public void onGeoSuccess(double lat, double lng, String address) {
        updateUI(lat, lng, address, "");

    }

    @Override
    public void onGeoError(String message) {
        Toast.makeText(getActivity(), getString(R.string.pro_google_places_error), Toast.LENGTH_LONG).show();

    }

    /**
     * Marks that the fragment has become visible and runs initialize once.
     */
    public void doOnVisible() {
        isCalled = true;
        initialize();
    }

    /**
     * Restores the flash state, loads the location and then picks the screen: view-only notice,
     * camera capture, or the existing video.
     */
    public void initialize() {
        if (getActivity() != null) {
            setFlash(currentFlashMode);
            locationContainer.setClickable(false);
            if (myVideo != null) {

                // Coordinates stored on the procedure take priority; only when both are missing is
                // the device location used.
                if (myVideo.getLat() == null && myVideo.getLong() == null) {
                    if (!isRunning) {
                        getLocationFromMobile();
                    }
                } else {
                    updateUI(myVideo.getLat(), myVideo.getLong(), null, null);
                    List<String> list = getLocation(new LatLng(myVideo.getLat(), myVideo.getLong()));
                    if (list != null && list.size() > 0) {
                        if (list.size() > 1) {
                            updateUI(myVideo.getLat(), myVideo.getLong(), list.get(0), list.get(1));
                        } else {
                            updateUI(myVideo.getLat(), myVideo.getLong(), list.get(0), "");
                        }
                    }
                }
                // With no video yet, view-only users only get a continue action, while others go
                // straight to the camera.
                if (mVideoData == null && mVideoUrl == null) {
                    if (Preferences.getIsViewOnly(getActivity())) {
                        isViewOnlyLayout.setVisibility(View.VISIBLE);
                        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mListener.onContinueClicked();
                            }
                        });
                    } else {
                        isViewOnlyLayout.setVisibility(View.GONE);
                        showCapture();
                    }
                } else if (mVideoData != null) {
                    // A local recording is shown in preference to the stored URL.
                    showResult(mVideoData);
                } else {
                    showResult(mVideoUrl);
                }
            }


        }
    }

    /**
     * Resets the countdown and pause state to a fresh recording and opens the camera; it does
     * nothing if the camera view is not set.
     */
    public void showCapture() {
        if (cameraPreview != null) {
            milliLeft = duration;
            isPaused = false;
            isCameraVisible = true;
            isPauseRecord = false;
            stopRecordingIV.setVisibility(View.GONE);
            layoutCapture.setVisibility(View.VISIBLE);
            camerChangeIV.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.VISIBLE);
            layoutResult.setVisibility(View.GONE);
            timerRel.setVisibility(View.VISIBLE);
            // Shows the full allowed time using the same minutes and seconds formatting as the
            // countdown, e.g. 30000 ms shows 00:30.
            timerTv.setText(String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
            timerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            infoTv.setText(getString(R.string.press_hold_start_recording));
            infoRel.setVisibility(View.VISIBLE);
            captureButton.setEnabled(true);
            ShowCaseView.loadShowCase(getActivity(), root, "CameraFragment");
            cameraPreview.open();
        }
    }

    /**
     * Switches to the result screen for a local path or a URL; a null value leaves the screen as
     * it is.
     */
    public void showResult(String data) {
        if (getActivity() != null) {
            ShowCaseView.loadShowCase(getActivity(), root, "CameraResultView");

            if (data != null) {
                if (cameraPreview != null) {
                    // Makes sure no segment keeps recording once the result is displayed.
                    cameraPreview.stopVideo();
                }

                isCameraVisible = false;
                layoutCapture.setVisibility(View.GONE);
                layoutResult.setVisibility(View.VISIBLE);

                // FTP addresses are downloaded to a local file first, because they are not loaded
                // directly; other paths and URLs go straight to Glide.
                if (data.contains("ftp://")) {
                    asyncFile = new FTPDownloadAsyncFile();
                    asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                } else {
                    // Glide shows a still preview of the video, sized to the image view's current
                    // dimensions, with a loading placeholder until it is ready.
                    Glide.with(getActivity())
                            .load(data)
                            .apply(new RequestOptions().placeholder(R.drawable.loading_ic))
                            .apply(new RequestOptions().override(imageCaptured.getWidth(), imageCaptured.getHeight()))
                            .into(imageCaptured);
                }
            }
        }
    }

    /**
     * [1]. Test if data is updated with latitude/longitude if not update with latitude/longitude from the app.
     * [2]. If latitude/longitude is needed in the procedure and not available display a message and don't proceed.
     * [3]. Update the video data to the procedure data.
     * [4]. Update the date/time of the last update to the procedure data.
     * [5]. Update the procedure's position with the updated data in the collection.
     * [6]. Finally proceed with the next procedure.
     **/
    public void setData() {
        if (isUpdated) {
            // A null or zero coordinate counts as unknown and is replaced by the stored device
            // coordinates, whose strings must parse as numbers.
            if (mLatitude == null || mLongitude == null || mLatitude == 0.0 || mLongitude == 0.0) {
                // Collect location from the app if user did not change the location.
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }
            // The procedure only gets coordinates when both values are non-zero, so a stored "0.0"
            // leaves its old coordinates unchanged.
            if (mLatitude != 0.0 && mLongitude != 0.0) {
                // Update location data to the procedure update submission data.
                if (myVideo != null) {
                    myVideo.setLat(mLatitude);
                    myVideo.setLong(mLongitude);
                }
            }

            // When the procedure requires a location and still has none, saving stops here with a
            // waiting notice, and the user stays on this step.
            if (mNeedLoc) {
                if (myVideo != null) {
                    if (myVideo.getLat() == null || myVideo.getLat() == 0.0 || myVideo.getLong() == null || myVideo.getLong() == 0.0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            boolean markAsComplete = false;

            // The step counts as complete when either a local recording or a stored URL exists.
            if (mVideoUrl != null || mVideoData != null) {
                markAsComplete = true;
            } else {
                markAsComplete = false;
            }
            if (mVideoUrl == null && mVideoData == null) {
                Toast.makeText(getActivity(), R.string.proc_no_video, Toast.LENGTH_SHORT).show();
            } else {
                if (mVideoUrl != null) {
                    if (myVideo != null) {
                        myVideo.setVideoUrl(mVideoUrl);
                    }
                }
                if (mVideoData != null) {
                    if (myVideo != null) {
                        myVideo.setVideoData(mVideoData);
                    }
                }
            }


            // Completion stamps the current user, when one is stored, and the current time, then
            // continues to the next step.
            if (markAsComplete) {
                if (Preferences.getUserId(getActivity()) != null) {
                    myVideo.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                }

                myVideo.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                // Replaces the entry at this step's index in the shared job card list, so the
                // caller sees the update.
                myJobCard.getProcedures().set(position, myVideo);

                mListener.onContinueClicked();
            } else {
                // Without a video a popup is shown with this fragment as retry listener, which
                // leads to onClickRetry.
                Methods.showPopUp(getActivity(), this, getString(R.string.pro_image_not), false, root);
            }
        } else {
            mListener.onContinueClicked();
        }

    }

    /**
     * Same checks and steps as setData, except that an existing video URL is cleared so only the
     * local recording stays attached.
     */
    public void reSetData() {
        if (isUpdated) {
            if (mLatitude == null || mLongitude == null || mLatitude == 0.0 || mLongitude == 0.0) {
                // Collect location from the app if user did not change the location.
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }
            if (mLatitude != 0.0 && mLongitude != 0.0) {
                // Update location data to the procedure update submission data.
                if (myVideo != null) {
                    myVideo.setLat(mLatitude);
                    myVideo.setLong(mLongitude);
                }
            }

            if (mNeedLoc) {
                if (myVideo != null) {
                    if (myVideo.getLat() == null || myVideo.getLat() == 0.0 || myVideo.getLong() == null || myVideo.getLong() == 0.0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            boolean markAsComplete = false;

            if (mVideoUrl != null || mVideoData != null) {
                markAsComplete = true;
            } else {
                markAsComplete = false;
            }
            if (mVideoUrl == null && mVideoData == null) {
                Toast.makeText(getActivity(), R.string.proc_no_video, Toast.LENGTH_SHORT).show();
            } else {
                // The URL is set to null rather than kept, unlike setData, while a local recording
                // is still stored.
                if (mVideoUrl != null) {
                    if (myVideo != null) {
                        myVideo.setVideoUrl(null);
                    }
                }
                if (mVideoData != null) {
                    if (myVideo != null) {
                        myVideo.setVideoData(mVideoData);
                    }
                }
            }


            if (markAsComplete) {
                if (Preferences.getUserId(getActivity()) != null) {
                    myVideo.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                }

                myVideo.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                myJobCard.getProcedures().set(position, myVideo);

                mListener.onContinueClicked();
            } else {
                Methods.showPopUp(getActivity(), this, getString(R.string.pro_image_not), false, root);
            }
        } else {
            mListener.onContinueClicked();
        }


    }


    /**
     * Joins the recorded segments into one .mp4 on a background thread and shows it once done; a
     * null result only hides the progress layout.
     */
    private class MergeVideo extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String filePath = null;
            try {
                // Parses every segment file in list order; any unreadable file makes the whole
                // merge return null.
                Movie[] inMovies = new Movie[videoFilePaths.size()];
                for (int i = 0; i < videoFilePaths.size(); i++) {
                    Movie movie = MovieCreator.build(videoFilePaths.get(i));
                    inMovies[i] = movie;
                }

                // Tracks are sorted by their MP4 handler type, audio or video, so each kind can be
                // joined separately.
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();
                for (Movie m : inMovies) {
                    for (Track t : m.getTracks()) {
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }

                Movie result = new Movie();
                // Each AppendTrack plays its tracks back to back in segment order, giving one
                // continuous audio track and one video track.
                if (audioTracks.size() > 0) {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }


                // The merged file goes to a new file in the same video folder as the segments,
                // which remain on disk.
                File newvideo = FileHandler.createVideoDirectory(getActivity(), "/MultiTool/" + myJobCard.getId() + "/videos", ".mp4");
                FileChannel fc = new RandomAccessFile(newvideo, "rw").getChannel();
                // Builds the MP4 container in memory and writes it through a read-write channel to
                // the new file.
                BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(result);
                out.writeContainer(fc);
                fc.close();
                String path = newvideo != null ? newvideo.getAbsolutePath() : null;
                // Logs the file size in whole megabytes, e.g. 5242880 bytes gives 5120 KB and then
                // 5 MB.
                int result1 = Integer.parseInt(String.valueOf(newvideo.length() / 1024)) / 1024;
                Log.e("initial size", "" + result1);
                filePath = path;
            } catch (Exception e) {
                // Any failure is printed and leaves filePath null, so onPostExecute keeps the
                // capture screen.
                e.printStackTrace();
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (getActivity() != null && !getActivity().isFinishing()) {
                layoutAvi.setVisibility(View.GONE);
                if (s != null) {
                    mVideoData = s;
                    showResult(mVideoData);
                    RxBus.send("enable_clicks");
                } else {
                    RxBus.send("enable_clicks");
                }
            }
        }
    }

    /**
     * Downloads a video stored on the configured FTP server to a local file, then shows it as a
     * preview in the result image.
     */
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, File> {

        UploadOption mUploadOption = null;

        @Override
        protected File doInBackground(String... strings) {
            try {
                // FTP settings are only looked up when uploads are enabled; without them no
                // download is attempted and null is returned.
                if (Preferences.getHasUpload(getActivity())) {
                    mUploadOption = Methods.getUploadOption("FTP");
                }
                if (mUploadOption != null) {
                    String server = mUploadOption.server;
                    String username = mUploadOption.username;
                    String password = mUploadOption.password;

                    URL url = new URL(strings[0]);
                    // The server comes from the upload settings and only the URL path is used,
                    // without its leading slash, e.g. "/dir/a.mp4" becomes "dir/a.mp4".
                    String relativepath = url.getPath().substring(1, url.getPath().length());

                    FTPClient client = new FTPClient();
                    client.connect(server);
                    client.login(username, password);
                    // Login success is judged from the last reply code; a failure returns null.
                    if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                        return null;
                    }
                    // Binary mode keeps the video bytes unchanged in transfer, and passive mode
                    // lets the client open the data connection.
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.enterLocalPassiveMode();

                    File sdDirectory = Environment.getExternalStorageDirectory();
                    String sdPath = sdDirectory.getAbsolutePath();
                    // The download goes to a new .mp4 file in the Misc folder and is only returned
                    // when the transfer reports success.
                    File file1 = FileHandler.createNewFile(getActivity(), "/Misc", ".mp4");
                    OutputStream out = new FileOutputStream(file1);
                    boolean result = client.retrieveFile(relativepath, out);
                    out.close();
                    if (result) {
                        client.logout();
                        client.disconnect();
                        return file1;
                    } else {
                        return null;
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(File file) {
            // The preview is only shown if the file arrived and the fragment is still attached and
            // visible; isExecuted then records that it was loaded.
            if (file != null && getActivity() != null && isVisible) {
                Glide.with(getActivity())
                        .load(file)
                        .apply(new RequestOptions().placeholder(R.drawable.loading_ic))
                        .into(imageCaptured);
                isExecuted = true;
            }
        }
    }


}
