/*
 * Runs one multiple-image step of a job card: it takes photos with a camera preview, shows stored
 * or freshly captured images, and records location and user data onto that step. The procedure at
 * the given position supplies a list of image slots. currentPosition picks the slot that the
 * camera, the thumbnail strip and the save logic all act on. A capture goes from the
 * CameraListener to showResult, then to ShowAsync (decode and save) and then to reSetData, which
 * writes the procedure back into the job card and moves to the next empty slot. Location comes
 * from a stored device fix, reverse geocoding, or a Places autocomplete pick, and all three flow
 * into updateUI.
 */
package com.quanetro.procedures.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.quanetro.apputils.CustomItemDecoration;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.adapters.MultipleImagesAdapter;
import com.quanetro.procedures.managers.LocationGeo;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.zxing.client.android.BeepManager;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Acts as the host callback target for the retry popup, for LocationGeo geocoding results and for
 * thumbnail taps from MultipleImagesAdapter.
 */
public class MultipleImageFragment extends Fragment implements Methods.RetryListener, LocationGeo.Listener, MultipleImagesAdapter.MultipleImageAdapterListener {
    /**
     * Bundle keys that newInstance writes and onCreateView reads back; both sides must use the
     * same constants.
     */
    private static final String POSITON = "cam_position";
    private static final String SCALE = "cam_scale";
    private static final String LISTENER = "cam_listener";
    private static final String JOBCARD = "cam_jobcard";
    /**
     * Request code that tags the Places autocomplete activity, so onActivityResult only handles
     * results it started.
     */
    private static final int REQUEST_CODE = 20;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    RelativeLayout root;
    private ImageView captureButton;
    private ImageView flashButton;
    private RelativeLayout layoutCapture;
    private RelativeLayout layoutResult;
    private RelativeLayout retakeNContinueRel;
    private ImageView imageCaptured;
    private TextViewNormal textContinue;
    private CardView layoutRescan, layoutContinue;
    private TextViewCustom textAddress;
    private LinearLayout locationContainer;
    private Methods.FragmentActionListener mListener;

    /**
     * Guards against starting a second getLocationFromMobile polling chain; it is set when polling
     * starts and cleared only once a stored location is found.
     */
    private Boolean isRunning;

    JobCard myJobCard = null;
    MultipleImages multipleImages = null;
    int position;

    Boolean isExecuted;

    CameraView cameraView;
    private TableLayout tableLayout;
    private TextViewNormal textViewOnlyContinue;
    private RelativeLayout isViewOnlyLayout;

    private BeepManager beepManager;

    private RelativeLayout layoutRestriction;
    private RelativeLayout captureLayoutRel;
    private RecyclerView imagesRecyclerView;

    /**
     * Image slots of this procedure, taken from MultipleImages; an entry counts as filled when it
     * has either image data or an image URL.
     */
    List<ImageItems> imageItemsList;
    private ViewGroup transitionContainer;
    private ImageView turnCameraIv;
    boolean isFrontFacinng;

    /**
     * Indexed by currentFlashMode, so the array length sets how many flash states the button
     * cycles through.
     */
    private static final int[] FLASH_ICONS = {
            R.drawable.flash_ic,
            R.drawable.flash_off_ic,
    };
    private RelativeLayout recyclerRel;
    private MultipleImagesAdapter multipleImagesAdapter;
    /**
     * Index of the slot being captured or shown; showCapture, ShowAsync and reSetData all read it,
     * so it must stay within imageItemsList.
     */
    private int currentPosition = 0;
    /**
     * Makes onResume run doOnVisible only once per fragment instance.
     */
    private boolean isLoaded=false;

    /**
     * Holds the most recent FTP download task started by showResult(String).
     */
    FTPDownloadAsyncFile asyncFile = null;

    public MultipleImageFragment() {
        isRunning = false;
        isExecuted = false;
    }

    /**
     * The listener and job card must be Serializable because they travel in the arguments Bundle;
     * context and scale are not used to build the instance, and scale is read back but not applied
     * in onCreateView.
     */
    public static MultipleImageFragment newInstance(Context context, Methods.FragmentActionListener mListener, JobCard myJobCard, int position, float scale) {
        MultipleImageFragment fragment = new MultipleImageFragment();
        Bundle args = new Bundle();
        args.putInt(POSITON, position);
        args.putFloat(SCALE, scale);
        args.putSerializable(LISTENER, mListener);
        args.putSerializable(JOBCARD, myJobCard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Whether this step demands coordinates before saving; it is copied from the procedure's
     * NeedLOC flag and checked in setData and reSetData.
     */
    Boolean mNeedLoc = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_image, container, false);
        position = getArguments().getInt(POSITON);
        float scale = getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        // The procedure stays null if the job card or its procedure list is missing or empty, and
        // later code checks for that null.
        if (myJobCard != null) {
            if (myJobCard.getProcedures() != null) {
                if (myJobCard.getProcedures().size() > 0) {
                    // Precondition: position must index a procedure that is a MultipleImages, or
                    // this cast or get throws.
                    multipleImages = (MultipleImages) myJobCard.getProcedures().get(position);
                }
            }
        }
        root = (RelativeLayout) view.findViewById(R.id.rootContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        beepManager = new BeepManager(getActivity());
        layoutCapture = (RelativeLayout) view.findViewById(R.id.layoutCapture);
        layoutRestriction = (RelativeLayout) view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);
        captureButton = (ImageView) view.findViewById(R.id.captureButton);
        flashButton = (ImageView) view.findViewById(R.id.flashButton);
        layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
        imageCaptured = (ImageView) view.findViewById(R.id.imageCaptured);
        layoutRescan = (CardView) view.findViewById(R.id.layoutRescan);
        textAddress = (TextViewCustom) view.findViewById(R.id.txtAddress);
        locationContainer = (LinearLayout) view.findViewById(R.id.locationContainer);
        layoutContinue = (CardView) view.findViewById(R.id.layoutContinue);
        textContinue = (TextViewNormal) view.findViewById(R.id.txtContinue);
        cameraView = (CameraView) view.findViewById(R.id.camera_preview);
        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
        isViewOnlyLayout = (RelativeLayout) view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = (TextViewNormal) isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);
        captureLayoutRel = (RelativeLayout) view.findViewById(R.id.capture_layout_rel);
        imagesRecyclerView = (RecyclerView) view.findViewById(R.id.images_recycler);
        retakeNContinueRel = (RelativeLayout) view.findViewById(R.id.re_scan_n_contniue_rel);
        transitionContainer = (ViewGroup) view.findViewById(R.id.rootContainer);
        turnCameraIv = (ImageView) view.findViewById(R.id.change_camera_iv);
        recyclerRel = (RelativeLayout) view.findViewById(R.id.recycler_rel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception during this setup is printed and swallowed, so listeners later in the
        // block would stay unattached.
        try {
            if (multipleImages != null) {
                if (multipleImages.getNeedLOC() != null) {
                    mNeedLoc = multipleImages.getNeedLOC();
                }
            }
            if (multipleImages != null) {
                if (multipleImages.getImageItemsList() != null) {
                    imageItemsList = multipleImages.getImageItemsList();
                }
            }
            // Thumbnails scroll horizontally; the adapter reports taps back through onitemClick.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            imagesRecyclerView.setLayoutManager(mLayoutManager);
            CustomItemDecoration customItemDecoration = new CustomItemDecoration(5,true);
            imagesRecyclerView.addItemDecoration(customItemDecoration);
            multipleImagesAdapter = new MultipleImagesAdapter(MultipleImageFragment.this);
            multipleImagesAdapter.updateImageList(imageItemsList);
            imagesRecyclerView.setAdapter(multipleImagesAdapter);
            // Builds the "no location" message with its second half in grey; updateUI shows it
            // whenever coordinates are missing, and the location click handler matches on the
            // first half.
            String message = getString(R.string.pro_error_loc1);
            String message2 = "<font color='#545454'>" + getString(R.string.pro_error_loc2) + "</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(message + " " + message2, Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml(message + " " + message2);
            }
            // Clears a one-shot flag in Preferences if it is set.
            if (Preferences.getFromList(getActivity())) {
                Preferences.setFromList(getActivity(), false);
            }
            // Lets CameraView follow this fragment's lifecycle; showCapture, onResume and onPause
            // also open and close it explicitly.
            cameraView.setLifecycleOwner(this);
            cameraView.setGrid(Grid.OFF);
            // Each successful shot marks the step as changed, which lets setData and reSetData
            // save, and passes the JPEG bytes with isCallBack true so the slot is then advanced.
            cameraView.addCameraListener(new CameraListener() {
                @Override
                public void onPictureTaken(PictureResult result) {
                    if (result != null) {
                        isUpdated = true;
                        showResult(result.getData(),result.getRotation(),true);
                    } else {
                        Methods.showPopUp(getActivity(), MultipleImageFragment.this, getString(R.string.pro_image_not), false, root);
                    }
                }
            });
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles 0, 1, 0 with two icons; 0 turns the flash off and 1 sets torch mode
                    // in setFlash.
                    currentFlashMode = (currentFlashMode + 1) % FLASH_ICONS.length;
                    setFlash(currentFlashMode);
                }

            });

            turnCameraIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Facing is not switched while a picture is in progress; isFrontFacinng
                    // mirrors the current facing.
                    if (!cameraView.isTakingPicture()) {
                        if (isFrontFacinng) {
                            isFrontFacinng = false;
                            cameraView.setFacing(Facing.BACK);
                        } else {
                            isFrontFacinng = true;
                            cameraView.setFacing(Facing.FRONT);
                        }
                    }
                }
            });

            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cameraView != null) {
                        // View-only mode blocks taking pictures even though the button is still
                        // shown.
                        if (!Preferences.getIsViewOnly(getActivity())) {
                            cameraView.takePicture();
                        }
                    }
                }
            });

            textContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onContinueClicked();
                }
            });

            // In view-only mode the retake card is hidden and column 1 of the table is stretched
            // to take its space.
            if (Preferences.getIsViewOnly(getActivity())) {
                layoutRescan.setVisibility(View.GONE);
                tableLayout.setColumnStretchable(1, true);
            } else {
                layoutRescan.setVisibility(View.VISIBLE);
                // Retake reopens the camera for the thumbnail the adapter has selected, and
                // re-reads the stored location unless a polling chain is already running.
                layoutRescan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Preferences.getIsViewOnly(getActivity())) {
                            if(multipleImagesAdapter != null){
                                currentPosition = multipleImagesAdapter.getCurrentSelectedPosition();
                            }
                            showCapture();
                            if (!isRunning) {
                                getLocationFromMobile();
                            }
                        }
                    }
                });
            }

            // View-only users just move on; otherwise setData saves the step first when something
            // changed.
            layoutContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Preferences.getIsViewOnly(getActivity())) {
                        mListener.onContinueClicked();
                    } else {
                        setData();
                    }
                }
            });

            locationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = textAddress.getText().toString();
                    // Opens place search only while no address has been resolved: empty text, the
                    // fetching message or the location error text.
                    if (text.isEmpty() || text.contains(getString(R.string.pro_fetching)) || text.contains(getString(R.string.pro_error_loc1))) {
                        if (!Places.isInitialized()) {
                            // Places must be initialized once per process before an autocomplete
                            // intent can be built.
                            Places.initialize(getActivity(), getString(R.string.google_maps_key));
                        }
                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS);
                        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(getActivity());
                        startActivityForResult(intent, REQUEST_CODE);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Places request is handled; other request codes fall through to the superclass
        // call above.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The autocomplete intent asks only for ID, NAME and ADDRESS. When the place
                // carries no coordinates, its name and address are geocoded through LocationGeo,
                // which reports back via onGeoSuccess or onGeoError.
                if (place.getLatLng() != null) {
                    updateUI(place.getLatLng().latitude, place.getLatLng().longitude, place.getName(), place.getAddress());
                } else {
                    LocationGeo geo = new LocationGeo();
                    geo.getLatLng(getActivity(), this, place.getName() + " " + place.getAddress());
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }
        }
    }



    private int getCounter() {
        if (imageItemsList != null) {
            if (imageItemsList.size() > 0) {
                for (int i = 0; i < imageItemsList.size(); i++) {
                    if (imageItemsList.get(i).getImageData() != null || imageItemsList.get(i).getImageUrl() != null) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    Spanned result;

    /**
     * Public entry point that sets isCalled and runs initialize; onResume calls it the first time
     * the fragment resumes.
     */
    public void doOnVisible() {
        isCalled = true;
        initialize();
    }

    /**
     * Does nothing if the fragment is detached, because the layout and Preferences calls below
     * need an activity.
     */
    public void initialize() {
        if (getActivity() != null) {
            if (cameraView == null) {
                setFlash(currentFlashMode);
            }
            // Place search stays disabled until updateUI finds that coordinates are missing.
            locationContainer.setClickable(false);
            if(multipleImages != null){
                // When neither coordinate is stored on the procedure, the device's stored location
                // is used instead.
                if ((multipleImages.getLat() == null && multipleImages.getLong() == null)) {
                    if (!isRunning) {
                        getLocationFromMobile();
                    }
                } else {
                    // The first call records the coordinates and shows the unknown-address text.
                    // The reverse-geocode lookup then overwrites it with one or two address lines
                    // when it finds any.
                    updateUI(multipleImages.getLat(), multipleImages.getLong(), null, null);
                    List<String> list = getLocation(new LatLng(multipleImages.getLat(), multipleImages.getLong()));
                    if (list != null) {
                        if (list.size() > 0) {
                            if (list.size() > 1) {
                                updateUI(multipleImages.getLat(), multipleImages.getLong(), list.get(0), list.get(1));
                            } else {
                                updateUI(multipleImages.getLat(), multipleImages.getLong(), list.get(0), "");
                            }
                        }
                    }
                }
                // Always starts from the first slot, showing the camera if it is empty or its
                // image if it is filled.
                checkAndUpdateCaptureLayout(0);
            }
        }
    }

    /**
     * Expects imageItemsList to be non-null and to contain index i.
     */
    private void checkAndUpdateCaptureLayout(int i) {
        if (imagesRecyclerView != null) {
            imagesRecyclerView.scrollToPosition(0);
        }
        // An empty slot in view-only mode shows a message whose continue button just advances; in
        // edit mode it opens the camera.
        if (imageItemsList.get(i).getImageData() == null && imageItemsList.get(i).getImageUrl() == null) {
            if (Preferences.getIsViewOnly(getActivity())) {
                isViewOnlyLayout.setVisibility(View.VISIBLE);
                textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onContinueClicked();
                    }
                });
            } else {
                isViewOnlyLayout.setVisibility(View.GONE);
                showCapture();
            }
        } else {
            // Local image data is preferred over the URL when both are set.
            if (imageItemsList.get(i).getImageData() != null) {
                showResult(imageItemsList.get(i).getImageData());
            } else {
                showResult(imageItemsList.get(i).getImageUrl());
            }
        }
    }

    /**
     * Sends the current slot's description to the host before showing the preview; the rest runs
     * only if the camera view exists.
     */
    public void showCapture() {
        mListener.onDescriptionChange(imageItemsList.get(currentPosition).getDescription());
        if (cameraView != null) {
            isCameraVisible = true;
            layoutCapture.setVisibility(View.VISIBLE);
            layoutResult.setVisibility(View.GONE);
            ShowCaseView.loadShowCase(getActivity(), root, "CameraFragment");
            cameraView.open();
            captureLayoutRel.setVisibility(View.VISIBLE);
            retakeNContinueRel.setVisibility(View.GONE);
            // A semi-transparent strip background over the live preview; showResult(String)
            // switches it to solid black.
            recyclerRel.setBackgroundColor(getResources().getColor(R.color.black_50));
        }
    }

    private byte[] showData=null;
    private float showDegree=0L;
    private boolean isCameraCallBack=false;
    /**
     * Stores its inputs in fields that ShowAsync reads later, so a second call before the task
     * runs replaces them. isCallBack is true only for live captures and makes ShowAsync advance
     * through reSetData.
     */
    public void showResult(byte[] data,float dergee,boolean isCallBack){
        showData=data;
        showDegree=dergee;
        isCameraCallBack=isCallBack;
        // Runs on the shared thread pool so decoding does not wait behind other AsyncTasks.
        new ShowAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onitemClick(int clickedPosition, boolean isContent) {
        currentPosition = clickedPosition;
        if(isContent){
                if(imageItemsList != null && clickedPosition < imageItemsList.size()){
                    if(imageItemsList.get(clickedPosition).getImageData() != null){
                        showResult(imageItemsList.get(clickedPosition).getImageData());
                    }else{
                        showResult(imageItemsList.get(clickedPosition).getImageUrl());
                    }
                }
        }else{
            showCapture();
            captureLayoutRel.setVisibility(View.VISIBLE);
        }
    }

    public void showResult(String fileName) {
        imageCaptured.setVisibility(View.VISIBLE);
        recyclerRel.setBackgroundColor(getResources().getColor(R.color.black));
        ShowCaseView.loadShowCase(getActivity(), root, "CameraResultView");
        mListener.onDescriptionChange(imageItemsList.get(currentPosition).getDescription());
        // For a null name only the background, showcase and description updates above take effect.
        if(fileName != null){
            if(cameraView != null){
                cameraView.close();
            }
            isCameraVisible = false;
            layoutCapture.setVisibility(View.GONE);
            layoutResult.setVisibility(View.VISIBLE);
            // Continue is offered once at least one slot holds an image.
            if(isShowContniue()){
                layoutContinue.setVisibility(View.VISIBLE);
            }else{
                layoutContinue.setVisibility(View.GONE);
            }
            retakeNContinueRel.setVisibility(View.VISIBLE);
            layoutRescan.setVisibility(View.VISIBLE);
            if(fileName.contains("ftp://")){
                asyncFile = new FTPDownloadAsyncFile();
                asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fileName);
            }else{
                Glide.with(getActivity()).load(fileName).apply(new RequestOptions().placeholder(R.drawable.loading_ic)).into(imageCaptured);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, File> {
        UploadOption mUploadOption = null;

        @Override
        protected File doInBackground(String... strings) {
            try {
                // FTP credentials are read only when Preferences reports an upload option; without
                // one nothing is downloaded.
                if (Preferences.getHasUpload(getActivity())) {
                    mUploadOption = Methods.getUploadOption("FTP");
                }
                if(mUploadOption != null){
                    String username = mUploadOption.username;
                    String password = mUploadOption.password;
                    String server = mUploadOption.server;
                    URL _url = new URL(strings[0]);
                    String pathToDownloadFrom = _url.getPath().substring(1,_url.getPath().length());
                    FTPClient ftp = new FTPClient();
                    // Connects to the server named in the upload option, not to the host in the
                    // URL.
                    ftp.connect(server);
                    ftp.login(username, password);
                    int reply = ftp.getReplyCode();
                    // Continues only when the login reply code is a positive completion (2xx).
                    // Binary mode keeps JPEG bytes intact, and passive mode has the client open
                    // the data connection.
                    if (FTPReply.isPositiveCompletion(reply)) {
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);
                        ftp.enterLocalPassiveMode();
                        String destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // FileHandler creates a fresh file with a .jpg suffix under "/Misc" for
                        // each download.
                        File localFile = FileHandler.createNewFile(getActivity(),"/Misc",".jpg");
                        OutputStream outputStream = new FileOutputStream(localFile);
                        boolean success = ftp.retrieveFile(pathToDownloadFrom, outputStream);
                        outputStream.close();
                        // The file is returned only when retrieval succeeded; otherwise the method
                        // falls through to null.
                        if (success) {
                            ftp.logout();
                            ftp.disconnect();
                            return localFile;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File uri) {
            if (uri != null) {
                if (getActivity() != null) {
                    Glide.with(getActivity()).load(uri).apply(new RequestOptions()
                            .placeholder(R.drawable.loading_ic)).into(imageCaptured);
                    isExecuted = true;
                }
            }
        }
    }

    /**
     * Returns on the first filled slot; for example, slots [empty, filled] give true, while an
     * empty or null list gives false.
     */
    private boolean isShowContniue() {
        boolean isShow=false;
        if(imageItemsList != null){
            if(imageItemsList.size() > 0){
                for(ImageItems i:imageItemsList){
                    if(i.getImageUrl() != null || i.getImageData() != null){
                        isShow = true;
                        return isShow;
                    }
                }
            }
        }
        return isShow;
    }

    @SuppressLint("StaticFieldLeak")
    private class ShowAsync extends AsyncTask<Void, Void, Bitmap> {
        Bitmap b = null;
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (showData != null) {
                try {
                    // Blocking get() is allowed here because doInBackground runs on a worker
                    // thread; Glide scales the image to fit 760 by 1080.
                    b = Glide.with(getActivity()).asBitmap().load(showData).submit(760,1080).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (b != null) {
                    return b;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Nothing is updated if the camera view is gone.
            if (cameraView != null) {
                cameraView.close();
                if (bitmap != null) {
                    imageCaptured.setImageBitmap(bitmap);
                    // The bitmap is saved to a file and that result becomes the slot's image data,
                    // so the slot counts as filled.
                    imageItemsList.get(currentPosition).setImageData(FileHandler.saveBitmapImage(getActivity(), bitmap));
                    // Clearing the URL makes the new local capture win over any remote image in
                    // the thumbnail strip and in onitemClick.
                    imageItemsList.get(currentPosition).setImageUrl(null);
                    // Only live captures advance to the next slot; re-displays through
                    // showResult(byte[], float, boolean) with isCallBack false stop here.
                    if(isCameraCallBack){
                        reSetData();
                    }
                } else {
                    imageCaptured.setImageResource(R.drawable.loading_ic);
                }
            }
        }
    }

    Double mLatitude;
    Double mLongitude;

    /**
     * Saves only when a photo was taken (isUpdated). Otherwise it just asks the host to continue.
     * A missing required location shows a toast and returns, so the user must press continue
     * again.
     */
    public void setData() {
        if (isUpdated) {
            // Null or zero coordinates fall back to the location stored in Preferences.
            if (mLatitude == null || mLongitude == null || mLatitude == 0 || mLongitude == 0) {
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }
            // Coordinates are written to the procedure only when both are non-zero, so an earlier
            // stored value is never overwritten with 0.
            if (mLatitude != 0 && mLongitude != 0) {
                if (multipleImages != null) {
                    multipleImages.setLat(mLatitude);
                    multipleImages.setLong(mLongitude);
                }
            }
            // When this step requires location, saving and continuing wait until the procedure
            // holds non-zero coordinates.
            if (mNeedLoc) {
                if (multipleImages != null) {
                    if (multipleImages.getLat() == null || multipleImages.getLat() == 0 || multipleImages.getLong() == null || multipleImages.getLong() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // The stored user id string is parsed to an int and recorded as the author of this
            // step.
            if (Preferences.getUserId(getActivity()) != null) {
                multipleImages.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
            }
            multipleImages.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
            multipleImages.setImageItemsList(imageItemsList);
            // Writes the updated procedure back into the job card at the same index it was read
            // from.
            myJobCard.getProcedures().set(position, multipleImages);
            mListener.onContinueClicked();
        } else {
            mListener.onContinueClicked();
        }
    }

    /**
     * Runs after each live capture with the same save rules as setData, but it stays on this step
     * and moves to the next slot instead of continuing.
     */
    public void reSetData() {
        if (isUpdated) {
            if (mLatitude == null || mLongitude == null || mLatitude == 0 || mLongitude == 0) {
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }
            if (mLatitude != 0 && mLongitude != 0) {
                if (multipleImages != null) {
                    multipleImages.setLat(mLatitude);
                    multipleImages.setLong(mLongitude);
                }
            }
            if (mNeedLoc) {
                if (multipleImages != null) {
                    if (multipleImages.getLat() == null || multipleImages.getLat() == 0 || multipleImages.getLong() == null || multipleImages.getLong() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            if (Preferences.getUserId(getActivity()) != null) {
                multipleImages.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
            }

            multipleImages.setImageItemsList(imageItemsList);
            multipleImages.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
            // Saves after every shot, so a partly filled step is already stored in the job card.
            myJobCard.getProcedures().set(position, multipleImages);

            // Once all slots are filled, the result view shows with Continue; the same happens
            // when the current slot is the last one even if earlier slots are empty.
            if (checkIfCompleted()) {
                isCameraVisible = false;

                layoutCapture.setVisibility(View.GONE);
                layoutResult.setVisibility(View.VISIBLE);
                imagesRecyclerView.setVisibility(View.VISIBLE);
                retakeNContinueRel.setVisibility(View.VISIBLE);
                layoutContinue.setVisibility(View.VISIBLE);
            } else {
                // For example, with 3 slots and currentPosition 2, the last slot, no advance
                // happens.
                if(currentPosition == imageItemsList.size()-1){
                    isCameraVisible = false;

                    layoutCapture.setVisibility(View.GONE);
                    layoutResult.setVisibility(View.VISIBLE);
                    imagesRecyclerView.setVisibility(View.VISIBLE);
                    retakeNContinueRel.setVisibility(View.VISIBLE);
                    layoutContinue.setVisibility(View.VISIBLE);
                } else {
                    // With 3 slots and currentPosition 0 it moves to 1, then opens the camera if
                    // slot 1 is empty or shows its image if filled.
                    currentPosition = currentPosition + 1;
                    if(currentPosition < imageItemsList.size()){
                        if(imageItemsList.get(currentPosition).getImageData() == null && imageItemsList.get(currentPosition).getImageUrl() == null){
                            showCapture();
                        }else{
                            if(imageItemsList.get(currentPosition).getImageData() != null){
                                showResult(imageItemsList.get(currentPosition).getImageData());
                            }else{
                                showResult(imageItemsList.get(currentPosition).getImageUrl());
                            }
                        }
                    }
                }
            }
            // Refreshes the thumbnails and moves the adapter's selection and the scroll position
            // to match the slot now shown.
            if(currentPosition < imageItemsList.size()){
                if(multipleImagesAdapter != null){
                    multipleImagesAdapter.updateImageList(imageItemsList);
                    multipleImagesAdapter.resetCurrentPOstion(currentPosition);
                }
                if(imagesRecyclerView != null){
                    imagesRecyclerView.scrollToPosition(currentPosition);
                }
            }
        } else {
            mListener.onContinueClicked();
        }
    }

    /**
     * Returns true only when every slot has an image URL or image data; a null list also counts as
     * completed. For example, [filled, empty] gives false.
     */
    private boolean checkIfCompleted() {
        boolean isConmpleted=true;
        if(imageItemsList != null){
            for(ImageItems i:imageItemsList){
                if(i.getImageUrl() != null || i.getImageData() != null){

                }else{
                    isConmpleted = false;
                    return isConmpleted;
                }
            }
        }
        return isConmpleted;
    }

    @Override
    public void onClickRetry() {

    }

    /**
     * Tracks whether the capture view is showing; showCapture, showResult(String) and reSetData
     * update it.
     */
    Boolean isCameraVisible = true;
    private int currentFlashMode = 0;
    private boolean isVisible=false;
    Boolean isCalled=false;

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Runs the first-time setup once, the first time the fragment resumes.
        if(!isLoaded){
            isLoaded =true;
            doOnVisible();
        }
        // onPause closes the camera, so it is reopened here only if the capture view was left
        // showing.
        if (layoutCapture.getVisibility() == View.VISIBLE) {
            if (cameraView != null) {
                cameraView.open();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onGeoSuccess(double latitude, double longitude, String country) {
        updateUI(latitude, longitude, country, "");
    }

    @Override
    public void onGeoError(String message) {
        Toast.makeText(getActivity(), getString(R.string.pro_google_places_error), Toast.LENGTH_LONG).show();
    }

    public List<String> getLocation(LatLng latLng) {
        List<String> list = Methods.getAddress(getActivity(), latLng.latitude, latLng.longitude);
        return list;
    }

    /**
     * Reads the last location saved in Preferences. If none is stored yet (both strings "0.0"), it
     * calls itself again every 500 ms until one appears. The chain stops only when a location is
     * found or the fragment is detached.
     */
    public void getLocationFromMobile() {
        isRunning = true;
        if (getActivity() != null) {
            // A location counts as present only when neither stored string equals "0.0"
            // (case-insensitive).
            if (!Preferences.getLat(getActivity()).equalsIgnoreCase("0.0") && !Preferences.getLng(getActivity()).equalsIgnoreCase("0.0")) {
                Double lat = Double.parseDouble(Preferences.getLat(getActivity()));
                Double lng = Double.parseDouble(Preferences.getLng(getActivity()));
                updateUI(lat, lng, null, null);
                List<String> list = getLocation(new LatLng(lat, lng));
                if (list != null) {
                    if (list.size() > 0) {
                        if (list.size() > 1) {
                            updateUI(lat, lng, list.get(0), list.get(1));
                        } else {
                            updateUI(lat, lng, list.get(0), "");
                        }
                    }
                }
                // Ends the polling chain so retake or initialize may start a new one.
                isRunning = false;
            } else {
                // No stored location yet; poll again shortly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLocationFromMobile();
                    }
                }, 500);
            }
        }
    }

    String mAddressLine1;
    String mAddressLine2;

    /**
     * Stores the coordinates and address lines for setData and reSetData to read. If either
     * coordinate is null it shows the grey-styled error text and makes the location row clickable,
     * so the user can search for a place.
     */
    public void updateUI(Double lat, Double lng, String addressLine1, String addressLine2) {
        mLatitude = lat;
        mLongitude = lng;
        mAddressLine1 = addressLine1;
        mAddressLine2 = addressLine2;
        if (lat != null && lng != null) {
            String latString = lat.toString();
            String lngString = lng.toString();
            locationContainer.setClickable(false);
            // Text choice: both lines null shows the unknown-address text, one null shows the
            // other line, and both present are joined with ", ".
            if (addressLine1 == null && addressLine2 == null) {
                textAddress.setText(getString(R.string.pro_unknown_address));
            } else if (addressLine1 == null) {
                textAddress.setText(addressLine2);
            } else if (addressLine2 == null) {
                textAddress.setText(addressLine1);
            } else {
                String address = addressLine1 + ", " + addressLine2;
                textAddress.setText(address);
            }
        } else {
            textAddress.setText(result);
            locationContainer.setClickable(true);
        }
    }

    /**
     * 0 turns the flash off and any other index turns the torch on. The value also indexes
     * FLASH_ICONS, so it must be 0 or 1.
     */
    public void setFlash(int isFlash) {
        if (cameraView != null) {
            if (isFlash == 0) {
                cameraView.setFlash(Flash.OFF);
            } else {
                cameraView.setFlash(Flash.TORCH);
            }
            flashButton.setImageResource(FLASH_ICONS[isFlash]);
        }
    }

    /**
     * Set by the camera callback; until a photo is taken, setData and reSetData skip saving and
     * just continue.
     */
    Boolean isUpdated = false;
}
