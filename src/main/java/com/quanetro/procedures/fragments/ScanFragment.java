/*
 * Shows a camera barcode scanner for one barcode step of a job card, or the saved result of that
 * step, and writes a new scan back into the job card. The first onResume builds the scanner view.
 * initialize then either starts a single decode or, when the step already holds a barcode, shows
 * it and loads its image from stored data, an FTP path or a plain URL on background tasks. A
 * successful decode pauses the camera, shows the text and frame, and saves the frame in the
 * background into mImageData. setData copies the barcode, image, user id, location and time into
 * the step and tells the listener to move on, while visibility changes pause or resume the camera
 * and any FTP download.
 */
package com.quanetro.procedures.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.FileHandler;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.RotateTransformation;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * This fragment is responsible of scanning a barcode and saving it, with its image, in the procedure of the job card
 * <p>
 * in onCreateView
 * Retrieve data passed in the fragment arguments and assign its values for some variables in this class
 * <p>
 * in initialize
 * we initialize the barcode view, and set a callback to get the scan result
 */
public class ScanFragment extends Fragment implements Methods.RetryListener {
    /**
     * keys of the fragment arguments
     */
    private static final String JOBCARD = "scan_jobcard";
    /**
     * Argument keys used by newInstance when writing and by onCreateView when reading, so both
     * sides must use the same constants.
     */
    private static final String POSITON = "scan_position";
    private static final String SCALE = "scan_scale";
    private static final String LISTENER = "scan_listener";

    /**
     * An array of flash (on/off) icons corresponding to the flash modes(on/off)
     */
    private static final int[] FLASH_ICONS = {
            R.drawable.flash_ic,
            R.drawable.flash_off_ic
    };
    /**
     * The job card passed in the arguments and its procedure at position; setData writes myBarCode
     * back into the same slot of the procedure list.
     */
    JobCard myJobCard = null;
    BarCode myBarCode = null;
    RelativeLayout root;
    CardView layoutRescan, layoutContinue;
    RelativeLayout layoutResult, layoutRestriction;
    RelativeLayout layoutCapture;
    LinearLayout layoutStatus;
    /**
     * Tracks whether the fragment is shown, and is updated by onResume, onPause and
     * setUserVisibleHint.
     */
    boolean isVisible = false;
    Methods.FragmentActionListener mListener;
    int position;
    Boolean isCalled = false;
    /**
     * Guards doOnVisible so the scanner view is built once, on the first onResume only; later
     * resumes only restart the camera.
     */
    private boolean isLoaded = false;
    ImageView flashButton;
    /**
     * Set once an FTP download has produced a file, so setUserVisibleHint does not start another
     * download after a cancel.
     */
    Boolean isExecuted = false;
    /**
     * The current FTP download, kept so setUserVisibleHint can cancel it when the page is hidden
     * and replace it when the page is shown again.
     */
    FTPDownloadAsyncFile asyncFile;
    /**
     * value of flash condition
     */
    private int currentFlashMode = 0;
    /**
     * values used for detecting barcode
     */
    private BarcodeCallback callback;

    DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * True while the capture layout is meant to be live; setUserVisibleHint resumes the camera
     * only when this is true, so a page showing a result keeps the camera paused.
     */
    Boolean isBarcodeVisible = true;

    /**
     * variables to store data of scanned barcode and progress of getting its image from server
     */
    FrameLayout cameraPreview;
    TextViewNormal barcodeText;
    TextViewNormal textProgressOne, textProgressTwo;
    ImageView barcodeImage, iv_continue;
    /**
     * Working copies of the step's barcode text, image URL and image data; they are filled from
     * myBarCode in onActivityCreated, replaced by a new scan, and copied back into myBarCode by
     * setData.
     */
    String mBarcode, mImageUrl, mImageData;
    TextViewNormal textContinue, textViewOnlyContinue;

    private RelativeLayout tableLayout;
    /**
     * When true, setData refuses to save until a non-zero latitude and longitude are stored in
     * Preferences.
     */
    Boolean mNeedLoc = false;
    /**
     * Set only by a successful decode in this fragment; while it is false, setData and reSetData
     * skip saving and just continue.
     */
    Boolean isUpdated = false;
    private RelativeLayout isViewOnlyLayout;

    /**
     * Packs the arguments into a Bundle. The listener and job card go in through putSerializable,
     * so both must be Serializable. position must be a valid index into the job card's procedures,
     * and the item there must be a BarCode, since onCreateView casts it.
     */
    public static Fragment newInstance(Context context,
                                       Methods.FragmentActionListener listener,
                                       JobCard jobCard,
                                       int position,
                                       float mScale) {
        Bundle bundle = new Bundle();
        bundle.putInt(POSITON, position);
        bundle.putFloat(SCALE, mScale);
        bundle.putSerializable(LISTENER, listener);
        bundle.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, ScanFragment.class.getName(), bundle);
    }

    public ScanFragment() {
        // The callback is built here so it exists before any decode; decodeSingle delivers one
        // result per call, so each new scan needs scanBarcode to register it again.
        callback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (result != null && result.getText() != null) {
                    // Pauses the camera at once so the preview stops, then marks the data as
                    // changed so setData will save it.
                    if (barcodeView != null) {
                        barcodeView.pause();
                    }
                    isUpdated = true;
                    beepManager.playBeepSoundAndVibrate();
                    showResult(result.getText(), result.getBitmap());
                    // The frame is shown directly, while the string saved through FileHandler
                    // arrives later in mImageData from MyBitmapTask's onPostExecute.
                    new MyBitmapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getBitmap());
                } else {
                    // A result without text shows the scanning error popup; this fragment is the
                    // RetryListener, so a retry calls onClickRetry and scans again.
                    Methods.showPopUp(getActivity(), ScanFragment.this, getString(R.string.pro_scanning_error), false, root);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scan, container, false);
        // Arguments are read here, before onActivityCreated copies the step's values. An empty or
        // missing procedure list leaves myBarCode null.
        this.position = getArguments().getInt(POSITON);
        getArguments().getFloat(SCALE);
        this.mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        this.myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
            myBarCode = (BarCode) myJobCard.getProcedures().get(position);
        }

        // The field root is the rootContainer inside the inflated view and is the anchor passed to
        // popups and showcase views, while the whole inflated view is returned.
        this.root = root.findViewById(R.id.rootContainer);

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // BeepManager is created here so the decode callback can play its beep; the views looked
        // up below are used by initialize, which runs later from onResume.
        beepManager = new BeepManager(getActivity());

        cameraPreview = (FrameLayout) view.findViewById(R.id.barcode_view);
        layoutResult = (RelativeLayout) view.findViewById(R.id.layoutResult);
        layoutCapture = (RelativeLayout) view.findViewById(R.id.layoutCapture);
        barcodeImage = (ImageView) view.findViewById(R.id.barcodeImage);
        barcodeText = (TextViewNormal) view.findViewById(R.id.barcodeText);
        textProgressOne = (TextViewNormal) view.findViewById(R.id.txtProgressOne);
        textProgressTwo = (TextViewNormal) view.findViewById(R.id.txtProgressTwo);

        flashButton = (ImageView) view.findViewById(R.id.flashButton);

        layoutRescan = view.findViewById(R.id.layoutRescan);
        layoutStatus = view.findViewById(R.id.layoutStatus);
        layoutContinue = view.findViewById(R.id.layoutContinue);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        // Hidden at start; only HasAccessTask changes it.
        layoutRestriction.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);

        tableLayout = (RelativeLayout) view.findViewById(R.id.tableLayout);


        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = (TextViewNormal) isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Copies the step's stored values into the working fields only when they are non-null, so
        // null values keep the defaults: mNeedLoc stays false and the strings stay null. This must
        // happen before onResume, because initialize decides between scanning and showing a result
        // by checking mBarcode.
        if (myBarCode != null) {

            if (myBarCode.getNeedLOC() != null) {
                mNeedLoc = myBarCode.getNeedLOC();

            }
            if (myBarCode.getBarcode() != null) {
                mBarcode = myBarCode.getBarcode();
            }

            if (myBarCode.getImageUrl() != null) {
                mImageUrl = myBarCode.getImageUrl();
            }

            if (myBarCode.getImageData() != null) {
                mImageData = myBarCode.getImageData();
            }
        }

        // Resets the from-list flag in Preferences whenever it was set.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);

        }


        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (barcodeView != null) {
                    // Cycles the mode through the icon array. With two icons, 0 becomes (0 + 1) %
                    // 2 = 1 and the torch turns on, then (1 + 1) % 2 = 0 and it turns off. The
                    // check on barcodeView keeps a tap before initialize from reaching setFlash.
                    currentFlashMode = (currentFlashMode + 1) % FLASH_ICONS.length;
                    setFlash(currentFlashMode);

                }
            }
        });

        // In view-only mode the rescan button is hidden and gets no listener, so the stored result
        // cannot be replaced.
        if (Preferences.getIsViewOnly(getActivity())) {

            layoutRescan.setVisibility(View.GONE);

        } else {
            layoutRescan.setOnClickListener(v -> scanBarcode());

        }


        // View-only users just move on; others go through setData, which saves only after a new
        // scan.
        layoutContinue.setOnClickListener(v -> {

            if (Preferences.getIsViewOnly(getActivity())) {
                mListener.onContinueClicked();
            } else {
                setData();
            }


        });


    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        // The first resume builds the scanner. It runs here rather than in onViewCreated so that
        // the activity and the fields filled in onActivityCreated are ready.
        if (!isLoaded) {
            isLoaded = true;
            doOnVisible();
        }
        // The camera restarts only when the capture layout is showing, so returning to a page that
        // shows a result leaves it paused.
        if (layoutCapture.getVisibility() == View.VISIBLE) {
            if (barcodeView != null) {
                barcodeView.resume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        this.isVisible = isFragmentVisible_;

        // barcodeView is null until initialize runs, so early visibility calls skip camera
        // control.
        if (barcodeView != null) {
            if (isFragmentVisible_) {
                if (isBarcodeVisible) {
                    barcodeView.resume();
                }
            } else {
                barcodeView.pause();
            }
        }


        // Hiding the page cancels the FTP task. Showing it again starts a fresh task only when the
        // earlier one was cancelled and no file was ever loaded. A new instance is created because
        // an AsyncTask can be executed only once.
        if (asyncFile != null) {
            if (isFragmentVisible_) {
                if (asyncFile.isCancelled() && !isExecuted) {
                    asyncFile = new FTPDownloadAsyncFile();
                    asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageUrl);
                }
            } else {
                asyncFile.cancel(true);
            }
        }

    }

    /**
     * Called from the error popup's retry to restart scanning.
     */
    @Override
    public void onClickRetry() {
        scanBarcode();
    }

    public void doOnVisible() {
        isCalled = true;
        initialize();
    }


    public void initialize() {

        // The scanner view is created in code and added to the camera preview frame. setFlash then
        // applies the current mode and icon, which needs barcodeView already set.
        barcodeView = new DecoratedBarcodeView(getActivity(), null);
        cameraPreview.addView(barcodeView);
        setFlash(currentFlashMode);

        // With no stored barcode the step still needs a scan, except in view-only mode, where a
        // message with its own continue button is shown instead.
        if (mBarcode == null) {

            if (Preferences.getIsViewOnly(getActivity())) {

                isViewOnlyLayout.setVisibility(View.VISIBLE);

                textViewOnlyContinue.setOnClickListener(view -> {
                    mListener.onContinueClicked();
                });


            } else {
                isViewOnlyLayout.setVisibility(View.GONE);
                scanBarcode();

            }

        } else {
            showResult(mBarcode, null);
            if (mImageData != null) {
                new ShowAsyncUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageData);
            } else if (mImageUrl != null && mImageUrl.contains("ftp://")) {
                asyncFile = new FTPDownloadAsyncFile();
                asyncFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageUrl);
            } else if (mImageUrl != null) {
                new ShowAsyncUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImageUrl);
            }
        }

    }

    /**
     * Switches the screen to capture mode and asks for one decode. The view is created again if
     * needed, but only initialize adds it to the camera preview.
     */
    private void scanBarcode() {
        if (getActivity() != null) {
            if (barcodeView == null) {
                barcodeView = new DecoratedBarcodeView(getActivity(), null);
            }

            layoutStatus.setVisibility(View.VISIBLE);
            isBarcodeVisible = true;
            barcodeView.resume();
            layoutResult.setVisibility(View.GONE);
            layoutCapture.setVisibility(View.VISIBLE);
            barcodeView.decodeSingle(callback);
            ShowCaseView.loadShowCase(getActivity(), root, "ScanFragment");
        }
    }

    /**
     * set Flash on/off
     *
     * @param value value of condition
     */
    public void setFlash(int value) {
        // Any non-zero value turns the torch on, but value also indexes FLASH_ICONS, so it must be
        // 0 or 1 with the current array.
        if (value == 0) {
            barcodeView.setTorchOff();
        } else {
            barcodeView.setTorchOn();
        }
        flashButton.setImageResource(FLASH_ICONS[value]);


    }

    /**
     * handle the result of decoding
     *
     * @param barcode the decoded result of the barcode in string for final updating
     */
    private void showResult(String barcode, Bitmap bitmap) {
        // Does nothing once the fragment is detached, which can happen when a background task
        // finishes late.
        if (getActivity() != null) {

            ShowCaseView.loadShowCase(getActivity(), root, "ScanResultView");
            // mBarcode is updated even when barcode is null, so a failed result clears the working
            // barcode.
            mBarcode = barcode;
            layoutStatus.setVisibility(View.GONE);

            // A null barcode leaves the capture layout in place and shows the error popup with
            // retry.
            if (barcode == null) {
                if (getActivity() != null) {
                    Methods.showPopUp(getActivity(), ScanFragment.this, getString(R.string.pro_scanning_error), false, root);
                }
            } else {
                isBarcodeVisible = false;
                if (barcodeView != null) {
                    barcodeView.pause();
                }
                layoutResult.setVisibility(View.VISIBLE);
                layoutCapture.setVisibility(View.GONE);

                barcodeText.setText(barcode);
                // A null bitmap keeps whatever the image view already shows, which is how a failed
                // ShowAsyncUrl load leaves the image unchanged.
                if (bitmap != null) {
                    barcodeImage.setImageBitmap(bitmap);
                }


            }
        }
    }


    /**
     * Saves a new scan into the step and continues. It copies the image fields, then the barcode,
     * then the user id, location and time, and finally writes the step back into the procedure
     * list at position and tells the listener to continue. With no new scan it only continues.
     */
    public void setData() {

        if (isUpdated) {

            // A scan with no image yet, for example before MyBitmapTask has returned, shows a
            // toast and saves nothing.
            if (mImageUrl == null && mImageData == null) {
                Toast.makeText(getActivity(), getString(R.string.pro_no_image), Toast.LENGTH_SHORT).show();
            } else {

                if (mImageUrl != null) {
                    if (myBarCode != null)
                        myBarCode.setImageUrl(mImageUrl);
                }

                if (mImageData != null) {

                    if (myBarCode != null)
                        myBarCode.setImageData(mImageData);
                }


                // isSaved only reflects whether mBarcode is non-null.
                boolean isSaved = true;
                if (mBarcode == null) {
                    isSaved = false;
                } else {
                    isSaved = true;
                    if (myBarCode != null)
                        myBarCode.setBarcode(mBarcode);
                }

                if (isSaved) {

                    if (Preferences.getUserId(getActivity()) != null) {
                        myBarCode.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                    }
                    // The stored latitude and longitude strings must parse as doubles, or
                    // parseDouble throws.
                    myBarCode.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                    myBarCode.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                    // A location of exactly 0 in either coordinate counts as missing. For example,
                    // lat 24.7 with lng 0 shows the waiting toast. The method returns before
                    // stamping the time, so the user can press continue again once a fix is
                    // stored.
                    if (mNeedLoc) {
                        if (myBarCode.getLat() == null || myBarCode.getLat() == 0 || myBarCode.getLong() == null || myBarCode.getLong() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The time is stamped only after all checks pass, just before the step
                    // replaces the old one at position.
                    myBarCode.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                    myJobCard.getProcedures().set(position, myBarCode);
                    mListener.onContinueClicked();
                } else {
                    Methods.showPopUp(getActivity(), ScanFragment.this, getString(R.string.pro_scanning_error), false, root);
                }

            }
        } else {
            mListener.onContinueClicked();
        }

    }


    /**
     * Follows the same steps as setData, except that when an image URL exists it is set to null on
     * the step rather than copied, leaving only the image data.
     */
    public void reSetData() {


        if (isUpdated) {

            if (mImageUrl == null && mImageData == null) {
                Toast.makeText(getActivity(), getString(R.string.pro_no_image), Toast.LENGTH_SHORT).show();
            } else {

                if (mImageUrl != null) {
                    if (myBarCode != null)
                        myBarCode.setImageUrl(null);
                }

                if (mImageData != null) {

                    if (myBarCode != null)
                        myBarCode.setImageData(mImageData);
                }


                boolean isSaved = true;
                if (mBarcode == null) {
                    isSaved = false;
                } else {
                    isSaved = true;
                    if (myBarCode != null)
                        myBarCode.setBarcode(mBarcode);
                }

                if (isSaved) {

                    if (Preferences.getUserId(getActivity()) != null) {
                        myBarCode.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                    }
                    myBarCode.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                    myBarCode.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                    if (mNeedLoc) {
                        if (myBarCode.getLat() == null || myBarCode.getLat() == 0 || myBarCode.getLong() == null || myBarCode.getLong() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }


                    myBarCode.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                    myJobCard.getProcedures().set(position, myBarCode);
                    mListener.onContinueClicked();
                } else {
                    Methods.showPopUp(getActivity(), ScanFragment.this, getString(R.string.pro_scanning_error), false, root);
                }

            }
        } else {
            mListener.onContinueClicked();
        }

    }

    /**
     * Loads an image URL or data string through Glide on a pool thread and shows it with the
     * current barcode.
     */
    private class ShowAsyncUrl extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress texts are hidden while loading and shown again in onPostExecute,
            // whatever the outcome.
            textProgressOne.setVisibility(View.GONE);
            textProgressTwo.setVisibility(View.GONE);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                String url = strings[0];


                // submit(300, 200).get() blocks this background thread until Glide finishes, so it
                // must not run on the main thread; Glide loads the image at 300 by 200 and passes
                // it through RotateTransformation with 0.
                Bitmap theBitmap = Glide
                        .with(getActivity())
                        .asBitmap()
                        .load(url)
                        .apply(new RequestOptions()
                                .transforms(new RotateTransformation(getActivity(), 0)))
                        .submit(300, 200)
                        .get();
                return theBitmap;
            } catch (Exception e) {
                //on error occured!
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showResult(mBarcode, bitmap);
            textProgressOne.setVisibility(View.VISIBLE);
            textProgressTwo.setVisibility(View.VISIBLE);


        }
    }


    /**
     * Saves the scanned frame through FileHandler off the main thread and stores the returned
     * string in mImageData, which setData later copies into the step.
     */
    private class MyBitmapTask extends AsyncTask<Bitmap, Void, String> {


        @Override
        protected String doInBackground(Bitmap... bitmaps) {

            Bitmap theBitmap = bitmaps[0];

            String imageString = FileHandler.saveBitmapImage(getActivity(), theBitmap);

            return imageString;
        }

        @Override
        protected void onPostExecute(String encodeString) {
            super.onPostExecute(encodeString);

            // Until this runs, mImageData holds its earlier value, so the image check in setData
            // depends on this task having finished.
            mImageData = encodeString;

        }
    }


    /**
     * Downloads the step's image from the FTP server named in the stored upload option and shows
     * it.
     */
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, File> {
        UploadOption mUploadOption = null;

        @Override
        protected File doInBackground(String... strings) {

            try {

                String url;
                String username;
                String password;
                File newFile = null;
                boolean success = false;

                // Without the has-upload preference no upload option is fetched, so the task
                // returns null and the image stays as it was.
                if (Preferences.getHasUpload(getActivity())) {
                    mUploadOption = Methods.getUploadOption("FTP");
                }


                if (mUploadOption != null) {
                    url = mUploadOption.server;
                    username = mUploadOption.username;
                    password = mUploadOption.password;

                    URL newUrl = new URL(strings[0]);
                    newUrl.getFile();
                    // Only the path of the image URL is used, minus its leading slash, as a path
                    // relative to the login directory, while the host comes from the upload
                    // option. For example, a path of /dir/img.jpg becomes dir/img.jpg.
                    String replyString = newUrl.getPath();
                    replyString = replyString.substring(1, replyString.length());

                    FTPClient ftpClient = new FTPClient();
                    ftpClient.connect(url);
                    ftpClient.login(username, password);

                    // The reply code checked is that of the login. Binary mode keeps the JPEG
                    // bytes intact, and passive mode makes the client open the data connection.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();
                        Environment.getExternalStorageDirectory().getAbsolutePath();

                        // The download goes to a new .jpg file from FileHandler under /Misc, and
                        // the stream is closed before the result is checked.
                        newFile = FileHandler.createNewFile(getActivity(), "/Misc", ".jpg");

                        OutputStream outputStream1 = new FileOutputStream(newFile);

                        success = ftpClient.retrieveFile(replyString, outputStream1);

                        outputStream1.close();

                        // Only a successful retrieve logs out, disconnects and returns the file;
                        // every other path falls through to return null.
                        if (success) {
                            ftpClient.logout();
                            ftpClient.disconnect();
                            return newFile;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(File file) {
            // A null file or a detached fragment leaves the image unchanged. Otherwise isExecuted
            // is set and Glide shows the file, with the default barcode icon as placeholder.
            if (file != null && getActivity() != null) {
                isExecuted = true;

                Glide
                        .with(getActivity())
                        .load(file)
                        .apply(new RequestOptions().placeholder(R.drawable.barcode_default_ic))
                        .into(barcodeImage);

            }
        }
    }

    /**
     * Shows the restriction layout when the result is false and hides it otherwise; doInBackground
     * always returns true, so running the task hides the layout.
     */
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }
    }


}
