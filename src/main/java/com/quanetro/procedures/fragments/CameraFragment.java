package com.quanetro.procedures.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.managers.LocationGeo;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.JobCard;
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
 * Implements RetryListener so the popups from Methods.showPopUp can call onClickRetry, and
 * LocationGeo.Listener to receive the result of geocoding a picked place.
 */
public class CameraFragment extends Fragment implements Methods.RetryListener, LocationGeo.Listener
{

    private final static String TAG = "Camera";
    private final static String LISTENER = "cam_listener";
    private final static String POSITON = "cam_position";
    private final static String SCALE = "cam_scale";
    private final static String JOBCARD = "cam_jobcard";
    /**
     * Identifies the Places autocomplete result in onActivityResult.
     */
    private static final int REQUEST_CODE = 20;
    JobCard myJobCard = null;
    Image myImage = null;
    Spanned result;
    /**
     * Indexed by currentFlashMode, so its length of two makes the flash button cycle 0, 1, 0;
     * setFlash maps index 0 to Flash.OFF and every other index to Flash.TORCH.
     */
    private static final int[] FLASH_ICONS = {
            R.drawable.flash_ic,
            R.drawable.flash_off_ic,
    };
    /**
     * Has a case in onActivityResult that does nothing.
     */
    private static final int REQUEST_CHECK_SETTINGS = 0x1;
    CameraView cameraView;
    ImageView captureButton;
    ImageView flashButton;
    CardView layoutContinue;
    CardView layoutRescan;
    RelativeLayout layoutResult;
    RelativeLayout layoutCapture;
    RelativeLayout layoutRestriction;
    ImageView imageCaptured;
    ImageView turnCameraIv;
    TextViewCustom textAddress;
    TextViewNormal textContinue;
    LinearLayout locationContainer;
    RelativeLayout isViewOnlyLayout;
    TextViewNormal textViewOnlyContinue;
    RelativeLayout root;
    FTPDownloadAsyncFile asyncFile;
    private BeepManager beepManager;
    String mAddressLine1;
    String mAddressLine2;
    private TableLayout tableLayout;
    /**
     * Set to true once an FTP download has been displayed, which stops setUserVisibleHint from
     * starting it again.
     */
    Boolean isExecuted;
    /**
     * True while getLocationFromMobile is polling; callers check it so a second polling chain is
     * not started.
     */
    Boolean isRunning;
    Double mLatitude;
    Double mLongitude;
    String mImageUrl;
    String mImageData;
    /**
     * Becomes true only when a picture is taken in this fragment; setData and reSetData write
     * nothing to the Image while it is false.
     */
    Boolean isUpdated;
    private boolean isVisible;
    private Methods.FragmentActionListener mListener;
    /**
     * Index into FLASH_ICONS, either 0 or 1.
     */
    private int currentFlashMode;
    int position;
    boolean isFrontFacinng;
    /**
     * Ensures doOnVisible runs on the first onResume only.
     */
    private boolean isLoaded;
    /**
     * Copied from the Image; when true, setData refuses to continue until the Image has non-zero
     * coordinates.
     */
    Boolean mNeedLoc;
    /**
     * True while the capture layout is shown; setUserVisibleHint reopens the camera only in that
     * case.
     */
    Boolean isCameraVisible;
    Boolean isCalled;

    /**
     * These fields are boxed Booleans, so without these assignments they would start as null and
     * checks such as !isRunning would throw on unboxing. mLatitude and mLongitude are left null on
     * purpose, because updateUI and setData test them for null.
     */
    public CameraFragment()
    {
        isRunning = false;
        isExecuted = false;
        mNeedLoc = false;
        isUpdated = false;
        isCameraVisible = true;
        isVisible = false;
        currentFlashMode = 0;
        asyncFile = null;
        isFrontFacinng = false;
        isCalled = false;
        isLoaded = false;
    }

    /**
     * Everything is passed through the arguments bundle and read back in onCreateView; the
     * listener and job card are stored with putSerializable, so both must be Serializable.
     */
    public static CameraFragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard,
                                             int position, float scale)
    {
        CameraFragment fragment = new CameraFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(POSITON, position);
        bundle.putFloat(SCALE, scale);
        bundle.putSerializable(LISTENER, listener);
        bundle.putSerializable(JOBCARD, jobCard);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        // Index of this step in the job card's procedure list.
        position = getArguments().getInt(POSITON);
        getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        JobCard jobCard = (JobCard) getArguments().getSerializable(JOBCARD);

        myJobCard = jobCard;
        // myImage is set only when the job card has at least one procedure. position must then be
        // inside the list, and the element there must be an Image, or the cast fails.
        if (myJobCard != null)
            if (myJobCard.getProcedures() != null)
                if (myJobCard.getProcedures().size() > 0)
                    myImage = (Image) myJobCard.getProcedures().get(position);


        root = (RelativeLayout) view.findViewById(R.id.rootContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        beepManager = new BeepManager(getActivity());
        layoutCapture = (RelativeLayout) view.findViewById(R.id.layoutCapture);
        layoutRestriction = (RelativeLayout) view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);

        cameraView = (CameraView) view.findViewById(R.id.camera_preview);
        captureButton = (ImageView) view.findViewById(R.id.captureButton);
        flashButton = (ImageView) view.findViewById(R.id.flashButton);
        layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
        imageCaptured = (ImageView) view.findViewById(R.id.imageCaptured);
        layoutRescan = (CardView) view.findViewById(R.id.layoutRescan);
        textAddress = (TextViewCustom) view.findViewById(R.id.txtAddress);
        locationContainer = (LinearLayout) view.findViewById(R.id.locationContainer);
        layoutContinue = (CardView) view.findViewById(R.id.layoutContinue);
        textContinue = (TextViewNormal) view.findViewById(R.id.txtContinue);
        turnCameraIv = (ImageView) view.findViewById(R.id.change_camera_iv);
        tableLayout = (TableLayout) view.findViewById(R.id.tableLayout);
        isViewOnlyLayout = (RelativeLayout) view.findViewById(R.id.view_only_msg);
        // The continue button for view-only mode is looked up inside the view-only message layout.
        textViewOnlyContinue = (TextViewNormal) isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);

    }

    /**
     * Reads the step's settings from the Image and wires every control. All of it runs inside one
     * try, so an exception partway through skips every later step and is only printed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Each value is copied only when present, so the defaults (mNeedLoc false, the image
            // fields null) stay in place otherwise.
            if (myImage != null)
                if (myImage.getNeedLOC() != null)
                    mNeedLoc = myImage.getNeedLOC();

            if (myImage != null)
                if (myImage.getImageData() != null)
                    mImageData = myImage.getImageData();

            if (myImage != null)
                if (myImage.getImageUrl() != null)
                    mImageUrl = myImage.getImageUrl();


            // Builds the text that updateUI shows when coordinates are missing: the first message
            // in the default colour, the second in grey. FROM_HTML_MODE_LEGACY is used from API
            // 24, and the one-argument form before that.
            String message = getString(R.string.pro_error_loc1);
            String message2 = "<font color='#545454'>" + getString(R.string.pro_error_loc2) + "</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                result = Html.fromHtml(message + " " + message2, Html.FROM_HTML_MODE_LEGACY);
            } else
            {
                result = Html.fromHtml(message + " " + message2);
            }


            // The flag is consumed once: it is read and then reset to false, so only the first
            // fragment that sees it sets isVisible here.
            if (Preferences.getFromList(getActivity()))
            {
                isVisible = true;
                Preferences.setFromList(getActivity(), false);
            }


            // Binding the lifecycle owner lets the camera view follow the fragment's lifecycle,
            // alongside the explicit open and close calls in onResume, onPause and onDestroy.
            cameraView.setLifecycleOwner(this);
            cameraView.setGrid(Grid.OFF);

            cameraView.addCameraListener(new CameraListener()
            {
                @Override
                public void onPictureTaken(PictureResult result)
                {
                    if (result != null)
                    {
                        isUpdated = true;
                        // Marks the step as changed, then hands the JPEG bytes to showResult,
                        // which decodes them off the main thread.
                        showResult(result.getData(), result.getRotation(), true);
                    } else
                        Methods.showPopUp(getActivity(), CameraFragment.this, getString(R.string.pro_image_not), false, root);
                }
            });



            /*
             * Camera Flash and Capture Button Action
             * */

            flashButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // With two icons the mode goes 0 to 1 and then wraps back to 0.
                    currentFlashMode = (currentFlashMode + 1) % FLASH_ICONS.length;
                    setFlash(currentFlashMode);
                }
            });

            turnCameraIv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Switching is ignored while a picture is being taken; isFrontFacinng tracks
                    // which side is currently set.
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

            captureButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // In view-only mode the capture button does nothing.
                    if (cameraView != null && !Preferences.getIsViewOnly(getActivity()))
                        cameraView.takePicture();
                }
            });

            textContinue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mListener.onContinueClicked();
                }
            });

            // In view-only mode the rescan card is hidden and column 1 of the table is made
            // stretchable.
            if (Preferences.getIsViewOnly(getActivity()))
            {
                layoutRescan.setVisibility(View.GONE);
                tableLayout.setColumnStretchable(1, true);
            } else
            {
                layoutRescan.setVisibility(View.VISIBLE);
                layoutRescan.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Rescan returns to the live preview and restarts location polling unless
                        // a poll is already running.
                        if (!Preferences.getIsViewOnly(getActivity()))
                        {
                            showCapture();
                            if (!isRunning)
                                getLocationFromMobile();
                        }
                    }
                });
            }

            layoutContinue.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In view-only mode Continue skips saving; otherwise setData validates and
                    // stores the step before continuing.
                    if (Preferences.getIsViewOnly(getActivity()))
                        mListener.onContinueClicked();
                    else
                        setData();
                }
            });

            locationContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The place picker opens only while the address label is empty, still shows
                    // the fetching text, or shows the location error from updateUI, which is also
                    // the only case where updateUI makes this container clickable.
                    String label = textAddress.getText().toString();
                    if (label.isEmpty() || label.contains(getString(R.string.pro_fetching)) || label.contains(getString(R.string.pro_error_loc1)))
                    {
                        // Initialize the SDK
                        if (!Places.isInitialized())
                            Places.initialize(getActivity(), getString(R.string.google_maps_key));

                        // Set the fields to specify which types of place data to return.
                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS);

                        // Start the autocomplete intent.
                        Intent intent = new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fields)
                                .build(getActivity());
                        // The chosen place comes back in onActivityResult under REQUEST_CODE.
                        startActivityForResult(intent, REQUEST_CODE);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            });

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Polls for device coordinates saved in Preferences. When both stored strings differ from
     * "0.0", it shows the coordinates at once and then replaces the text with the looked-up
     * address lines. Otherwise it posts itself again after 500 ms and leaves isRunning true, so it
     * keeps polling until coordinates appear or the fragment is detached.
     */
    public void getLocationFromMobile()
    {
        isRunning = true;

        if (getActivity() != null)
            if (!Preferences.getLat(getActivity()).equalsIgnoreCase("0.0") && !Preferences.getLng(getActivity()).equalsIgnoreCase("0.0"))
            {
                Double mLat = Double.parseDouble(Preferences.getLat(getActivity()));
                Double mLng = Double.parseDouble(Preferences.getLng(getActivity()));
                // Passing null address lines makes updateUI show the unknown-address text until
                // the lookup below returns.
                updateUI(mLat, mLng, null, null);

                // Only the first two entries of the returned list are used.
                List<String> address = getLocation(new LatLng(mLat, mLng));
                if (address != null)
                {
                    if (address.size() > 0)
                    {
                        // With two or more lines the first two are shown; with exactly one, the
                        // second line is passed as an empty string.
                        if (address.size() > 1)
                            updateUI(mLat, mLng, address.get(0), address.get(1));
                        else
                            updateUI(mLat, mLng, address.get(0), "");
                    }
                }
                isRunning = false;
            } else
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getLocationFromMobile();
                    }
                }, 500);
    }

    /**
     * The first resume runs doOnVisible once. The camera is reopened only while the capture layout
     * is visible, so a displayed result does not restart the preview.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
        if (!isLoaded)
        {
            isLoaded = true;
            doOnVisible();
        }
        if (layoutCapture.getVisibility() == View.VISIBLE)
            if (cameraView != null)
                cameraView.open();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;
        if (cameraView != null)
            cameraView.close();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (cameraView != null)
            cameraView.close();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (getActivity() != null)
        {
            isVisible = isVisibleToUser;
            if (cameraView != null)
            {
                if (isVisibleToUser)
                {
                    if (isCameraVisible)
                        cameraView.open();
                } else
                {
                    cameraView.close();
                }
            }

            if (mImageUrl != null)
            {
                if (mImageUrl.contains("ftp://"))
                {
                    if (asyncFile != null)
                    {
                        if (isVisible)
                        {
                            if (asyncFile.isCancelled() && !isExecuted)
                            {
                                asyncFile = new FTPDownloadAsyncFile();
                                asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageUrl);
                            }
                        } else
                        {
                            asyncFile.cancel(true);
                        }
                    }
                } else if (isVisible && !isUpdated)
                {
                    Glide.with(getActivity()).load(mImageUrl).apply(new RequestOptions().placeholder(R.drawable.loading_ic)).into(imageCaptured);
                }
            }
        }
    }


    /**
     * Only NAME, ADDRESS and ID are requested from the picker, so the place's LatLng can be null.
     * In that case the name and address are geocoded by LocationGeo, whose answer arrives in
     * onGeoSuccess or onGeoError.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CHECK_SETTINGS:
                break;
            case REQUEST_CODE:
                if (resultCode == AutocompleteActivity.RESULT_OK)
                {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    if (place.getLatLng() != null)
                        updateUI(place.getLatLng().latitude, place.getLatLng().longitude, place.getName(), place.getAddress());
                    else
                    {
                        LocationGeo geo = new LocationGeo();
                        geo.getLatLng(getActivity(), this, place.getName() + " " + place.getAddress());
                    }
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR)
                {
                    Autocomplete.getStatusFromIntent(data);
                }
                break;
        }
    }

    /**
     * Called from the popups shown with this fragment as listener; it behaves like the rescan
     * button.
     */
    @Override
    public void onClickRetry()
    {
        showCapture();
        if (!isRunning)
            getLocationFromMobile();
    }

    @Override
    public void onGeoSuccess(double latitude, double longitude, String address)
    {
        // The geocoded address becomes the first line, with an empty second line.
        updateUI(latitude, longitude, address, "");
    }

    @Override
    public void onGeoError(String error)
    {
        Toast.makeText(getActivity(), getString(R.string.pro_google_places_error), Toast.LENGTH_LONG).show();
    }


    public void doOnVisible()
    {
        // isCalled records that initialization has happened.
        isCalled = true;
        initialize();
    }

    /**
     * Applies the flash mode and takes location from the Image when both of its coordinates are
     * stored, otherwise from device polling. It then picks the layout: with no image at all, it
     * shows either the view-only message or the capture preview. Local image data is preferred
     * over the URL, and both are passed to the String overload of showResult.
     */
    public void initialize()
    {
        if (getActivity() != null)
        {
            setFlash(currentFlashMode);
            // The place picker stays disabled until updateUI finds the coordinates missing.
            locationContainer.setClickable(false);
            if (myImage != null)
            {
                // The lookup goes ahead only when both coordinates are stored, because building a
                // LatLng from a null Double fails on unboxing.
                if (myImage.getLat() != null && myImage.getLong() != null)
                {
                    updateUI(myImage.getLat(), myImage.getLong(), null, null);

                    List<String> address = getLocation(new LatLng(myImage.getLat(), myImage.getLong()));
                    if (address != null)
                    {
                        if (address.size() > 0)
                        {
                            if (address.size() > 1)
                                updateUI(myImage.getLat(), myImage.getLong(), address.get(0), address.get(1));
                            else
                                updateUI(myImage.getLat(), myImage.getLong(), address.get(0), "");
                        }
                    }
                } else if (!isRunning)
                    getLocationFromMobile();

                // With no image, view-only users only get a continue button, while others go
                // straight to capture. For example, data "x" with any URL shows "x".
                if (mImageData == null && mImageUrl == null)
                    if (Preferences.getIsViewOnly(getActivity()))
                    {
                        isViewOnlyLayout.setVisibility(View.VISIBLE);
                        textViewOnlyContinue.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                mListener.onContinueClicked();
                            }
                        });
                    } else
                    {
                        isViewOnlyLayout.setVisibility(View.GONE);
                        showCapture();
                    }
                else if (mImageData != null)
                    showResult(mImageData);
                else
                    showResult(mImageUrl);
            }
        }
    }

    /*
     * Camera Flash Mode
     * */
    public void setFlash(int flashMode)
    {
        // Mode 0 turns the light off and any other mode selects TORCH, a continuous light. The
        // icon is taken from the same index, so flashMode must be 0 or 1.
        if (cameraView != null)
        {
            if (flashMode == 0)
                cameraView.setFlash(Flash.OFF);
            else
                cameraView.setFlash(Flash.TORCH);

            flashButton.setImageResource(FLASH_ICONS[flashMode]);
        }
    }

    /*
     * Show Camera Capture Layout
     * */
    public void showCapture()
    {
        // Does nothing before the fragment is attached or when there is no camera view. Otherwise
        // it swaps the result layout for the capture layout and sets isCameraVisible, so later
        // visibility changes reopen the preview.
        if (getActivity() != null)
        {
            if (cameraView != null)
            {
                isCameraVisible = true;
                layoutCapture.setVisibility(View.VISIBLE);
                layoutResult.setVisibility(View.GONE);

                ShowCaseView.loadShowCase(getActivity(), root, "CameraFragment");
                cameraView.open();
            }
        }
    }

    /*
     * Show Camera Result Layout
     * */
    private byte[] showData = null;
    private float showDegree = 0;
    private boolean isCameraCallBack = false;

    public void showResult(byte[] data, float angle, boolean isCallBack)
    {
        showData = data;
        showDegree = angle;
        isCameraCallBack = isCallBack;
        new ShowAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showResult(String imageUrl)
    {
        if (getActivity() != null)
        {
            ShowCaseView.loadShowCase(getActivity(), root, "CameraResultView");
            if (imageUrl != null)
            {
                if (cameraView != null)
                    cameraView.close();

                isCameraVisible = false;
                layoutCapture.setVisibility(View.GONE);
                layoutResult.setVisibility(View.VISIBLE);
                //Ftp url
                if (imageUrl.contains("ftp://"))
                {
                    asyncFile = new FTPDownloadAsyncFile();
                    asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                } else
                {
                    Glide.with(getActivity())
                            .load(imageUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.loading_ic))
                            .into(imageCaptured);
                }

            }
        }
    }

    /**
     * Delegates to Methods.getAddress with the activity as context.
     */
    public List<String> getLocation(LatLng latLng)
    {
        return Methods.getAddress(getActivity(), latLng.latitude, latLng.longitude);
    }

    /**
     * Returns true when fine location permission is not granted, which is the reverse of what the
     * name might suggest.
     */
    public boolean checkPermission(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return true;
        return false;
    }

    /**
     * Stores the coordinates and address lines in the fields that setData reads. With both
     * coordinates present, the label shows the lines joined by a comma; for example, ("Main St",
     * "Springfield") gives "Main St, Springfield", and a single null line leaves the other one
     * alone. If either coordinate is null, the label shows the error text and the container
     * becomes clickable to open the place picker.
     */
    public void updateUI(Double latitude, Double longitude, String addressLine1, String addressLine2)
    {
        mLatitude = latitude;
        mLongitude = longitude;
        mAddressLine1 = addressLine1;
        mAddressLine2 = addressLine2;
        if (mLatitude != null && mLongitude != null)
        {
            mLatitude.toString();
            mLongitude.toString();
            locationContainer.setClickable(false);
            if (mAddressLine1 == null && mAddressLine2 == null)
                textAddress.setText(getString(R.string.pro_unknown_address));
            else
            {
                if (mAddressLine1 == null)
                    textAddress.setText(mAddressLine2);
                else if (mAddressLine2 == null)
                    textAddress.setText(mAddressLine1);
                else
                    textAddress.setText(mAddressLine1 + ", " + mAddressLine2);
            }
        } else
        {
            textAddress.setText(result);
            locationContainer.setClickable(true);
        }
    }

    /**
     * Acts only after a new capture; otherwise it just continues. It fills missing or zero
     * coordinates from Preferences and copies them into the Image only when both are non-zero. If
     * location is required and the Image still lacks it, a toast is shown and nothing proceeds.
     * With image data or a URL, it stamps the user id and time, puts the Image back at its
     * position in the job card and continues; without either, it shows the no-image toast and the
     * retry popup.
     */
    public void setData()
    {
        if (isUpdated)
        {
            if (mLatitude == null || mLongitude == null || mLatitude == 0 || mLongitude == 0)
            {
                // Double.parseDouble throws on stored text that is not a number; a stored "0.0"
                // keeps the coordinates at zero, so the Image is not updated below.
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }

            if (mLatitude != 0 && mLongitude != 0)
            {
                if (myImage != null)
                {
                    myImage.setLat(mLatitude);
                    myImage.setLong(mLongitude);
                }
            }

            // Unboxes mNeedLoc, which the constructor set to false unless the Image supplied a
            // value.
            if (mNeedLoc)
            {
                if (myImage != null)
                    if (myImage.getLat() == null || myImage.getLat() == 0 || myImage.getLong() == null || myImage.getLong() == 0)
                    {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
            }

            boolean isImageFound = false;
            if (mImageUrl != null || mImageData != null)
            {
                if (mImageUrl != null)
                    if (myImage != null)
                        myImage.setImageUrl(mImageUrl);

                if (mImageData != null)
                    if (myImage != null)
                        myImage.setImageData(mImageData);

                isImageFound = true;
            } else
            {
                Toast.makeText(getActivity(), getString(R.string.pro_no_image), Toast.LENGTH_LONG).show();
                isImageFound = false;
            }

            if (isImageFound)
            {
                // The stored user id must parse as an int.
                if (Preferences.getUserId(getActivity()) != null)
                    myImage.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));

                myImage.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                // The edited Image replaces the element at this step's position in the job card's
                // procedure list.
                myJobCard.getProcedures().set(position, myImage);

                mListener.onContinueClicked();
            } else
                Methods.showPopUp(getActivity(), this, getString(R.string.pro_image_not), false, root);
        } else
            mListener.onContinueClicked();
    }


    /**
     * Follows the same validation as setData but clears the Image's URL, keeping only local data.
     * It does not stamp the user or time, does not write back into the job card, and continues
     * only when no new picture was taken.
     */
    public void reSetData()
    {
        if (isUpdated)
        {
            if (mLatitude == null || mLongitude == null || mLatitude == 0 || mLongitude == 0)
            {
                mLatitude = Double.parseDouble(Preferences.getLat(getActivity()));
                mLongitude = Double.parseDouble(Preferences.getLng(getActivity()));
            }

            if (mLatitude != 0 && mLongitude != 0)
            {
                if (myImage != null)
                {
                    myImage.setLat(mLatitude);
                    myImage.setLong(mLongitude);
                }
            }

            if (mNeedLoc)
            {
                if (myImage != null)
                    if (myImage.getLat() == null || myImage.getLat() == 0 || myImage.getLong() == null || myImage.getLong() == 0)
                    {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
            }

            boolean isImageFound = false;
            if (mImageUrl != null || mImageData != null)
            {
                if (mImageUrl != null)
                    if (myImage != null)
                        myImage.setImageUrl(null);

                if (mImageData != null)
                    if (myImage != null)
                        myImage.setImageData(mImageData);

                isImageFound = true;
            } else
            {
                Toast.makeText(getActivity(), getString(R.string.pro_no_image), Toast.LENGTH_LONG).show();
                isImageFound = false;
            }

            if (!isImageFound)
                Methods.showPopUp(getActivity(), this, getString(R.string.pro_image_not), false, root);

        } else
            mListener.onContinueClicked();
    }

    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, File>
    {
        UploadOption mUploadOption = null;

        @Override
        protected File doInBackground(String... urls)
        {
            try
            {
                if (Preferences.getHasUpload(getActivity()))
                    mUploadOption = Methods.getUploadOption("FTP");

                if (mUploadOption != null)
                {
                    String server = mUploadOption.server;
                    String username = mUploadOption.username;
                    String password = mUploadOption.password;

                    URL url = new URL(urls[0]);
                    String fileName = url.getPath().substring(1, url.getPath().length());

                    FTPClient ftpClient = new FTPClient();

                    ftpClient.connect(server);
                    ftpClient.login(username, password);

                    // Only the reply code after login is checked; a 2xx code lets the transfer
                    // proceed.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
                    {
                        // Binary mode keeps the image bytes unchanged, and passive mode makes the
                        // client open the data connection.
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();

                        Environment.getExternalStorageDirectory().getAbsolutePath();

                        // The download goes into a new .jpg file that FileHandler creates under
                        // "/Misc".
                        File file = FileHandler.createNewFile(getActivity(), "/Misc", ".jpg");
                        OutputStream outputStream = new FileOutputStream(file);

                        boolean downloaded = ftpClient.retrieveFile(fileName, outputStream);
                        outputStream.close();

                        if (downloaded)
                        {
                            ftpClient.logout();
                            ftpClient.disconnect();
                            return file;
                        }
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread and shows the file only while the fragment is still attached,
         * then sets isExecuted so setUserVisibleHint does not download it again.
         */
        @Override
        protected void onPostExecute(File imageFile)
        {
            if (imageFile != null)
            {
                if (getActivity() != null)
                {
                    Glide.with(getActivity())
                            .load(imageFile)
                            .apply(new RequestOptions().placeholder(R.drawable.loading_ic))
                            .into(imageCaptured);
                    isExecuted = true;
                }
            }
        }
    }

    /**
     * Decodes the captured bytes with Glide on a background thread, then on the main thread closes
     * the camera, swaps to the result layout, shows the bitmap and saves it through FileHandler.
     * The returned value becomes mImageData, which setData later writes into the Image.
     */
    private class ShowAsync extends AsyncTask<Void, Void, Bitmap>
    {
        Bitmap mBitmap = null;

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (showData != null)
            {
                try
                {
                    // submit(760, 1080) requests a bitmap sized to those bounds, and get() blocks
                    // this background thread until decoding ends; a failure is printed and leaves
                    // mBitmap null.
                    mBitmap = Glide.with(getActivity())
                            .asBitmap()
                            .load(showData)
                            .submit(760, 1080)
                            .get();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                if (mBitmap != null)
                    return mBitmap;
                else
                    return null;
            } else
                return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            if (cameraView != null)
            {
                // The camera is closed whether or not decoding succeeded.
                cameraView.close();

                if (bitmap != null)
                {
                    isCameraVisible = false;
                    layoutCapture.setVisibility(View.GONE);
                    layoutResult.setVisibility(View.VISIBLE);

                    imageCaptured.setImageBitmap(bitmap);
                    // A null or empty return from saving means the picture was not stored, and the
                    // user is told with a toast.
                    mImageData = FileHandler.saveBitmapImage(getActivity(), bitmap);
                    if (mImageData == null || mImageData.isEmpty())
                    {
                        Toast.makeText(getActivity(), R.string.proc_image_not_saved, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    // When decoding fails, the placeholder image is shown and the layouts are left
                    // as they were.
                    Toast.makeText(getActivity(), R.string.proc_image_not_saved, Toast.LENGTH_LONG).show();
                    imageCaptured.setImageResource(R.drawable.loading_ic);
                }
            }
        }
    }

}
