/*
 * Renders a checklist of form items and tracks which ones already hold an answer. Each item is a
 * BaseClass subtype chosen by its type code. The constructor copies the incoming list, stamps
 * items with a status number (3 when filled, 2 when not) and sorts the copy, which then backs the
 * row count, getView and every lookup. Each row shows the item's title and an icon chosen by
 * addSummary: a done mark for filled items, otherwise an arrow whose colour depends on the
 * view-only preference and on isDisableOthers. getView recomputes isDisableOthers from the whole
 * list before styling a row, and isFirstnClick reads that flag, so it reflects the state as of the
 * last row drawn. The same per-type "has data" rules recur in setStatus, setStatusNumber,
 * typeHasData and hasDoneOnetask, and in a related form in isCickable.
 */
package com.quanetro.procedures.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Number;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ArrayAdapter but keeps its own sorted copy in mBaseClassList; getCount and getView read
 * that copy, not the list handed to super.
 */
public class FeatureAdapter extends ArrayAdapter<BaseClass> {


    private Context mContext;
    /**
     * Sorted copy built in the constructor. Its elements are the same objects as in the caller's
     * list, so status numbers written here show up there too.
     */
    private List<BaseClass> mBaseClassList;
    private Integer lineCount=3;
    /**
     * True when no item in the list holds data. It is refreshed by checkForCompleted on every
     * getView call and stays false until the first row is drawn.
     */
    private boolean isDisableOthers;


    /**
     * The context must be an Activity, because addSummary casts it for the right-to-left check on
     * unfilled rows. That cast throws ClassCastException otherwise, which getView catches, leaving
     * the row partly styled.
     */
    public FeatureAdapter(Context context, int textViewResourceId, List<BaseClass> list) {
        super(context, textViewResourceId, list);
        mContext = context;
        sortedList(list);
    }

    // Status numbers are assigned first so the sort can order items by completion.
    private void sortedList(List<BaseClass> list){
        // Copying first means the sort reorders only the adapter's copy, and the caller's list
        // keeps its order. The order itself comes from BaseClass's compareTo.
        mBaseClassList = getInOrder(new ArrayList<>(list));
        Collections.sort(mBaseClassList);

    }

    /**
     * Sets the status number of each element in place and returns the same list instance, so
     * sortedList can sort it directly.
     */
    private List<BaseClass> getInOrder(List<BaseClass> list){

        for (int i = 0; i < list.size(); i++) {
            setStatusNumber(list.get(i));
        }
        return list;
    }

    /**
     * Stores the value and calls notifyDataSetChanged, so the list view redraws its rows through
     * getView.
     */
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        this.notifyDataSetChanged();
    }


    /**
     * Counts the sorted copy; a null or empty list yields 0 rows.
     */
    @Override
    public int getCount() {
        if (mBaseClassList != null && mBaseClassList.size() > 0)
            return mBaseClassList.size();
        else return 0;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A view is inflated only when there is none to recycle, and with no parent, so the
        // parent's layout params are not applied. The child views are looked up again on every
        // call.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.feature_list_item, null);
        }
        try {

            TextViewNormal txtDesc = convertView.findViewById(R.id.txtDesc);
            ImageView imgStatus = convertView.findViewById(R.id.imageStatus);
            View bottomView = convertView.findViewById(R.id.bottomView);
            BaseClass baseClass = mBaseClassList.get(position);
            // Hides the divider under the last row only. The else branch restores it because a
            // recycled view may come from the last position.
            if(position==mBaseClassList.size()-1){
                bottomView.setVisibility(View.INVISIBLE);
            }else bottomView.setVisibility(View.VISIBLE);

            // An empty title leaves txtDesc's current text as it is.
            if (baseClass != null && !baseClass.getTitle().isEmpty()) {
                String title = baseClass.getTitle();
                // Line breaks are removed, not replaced by spaces, so "Check\nvalve" becomes
                // "Checkvalve" before formatting.
                if (title.contains("\n")) {
                    title = title.replace("\n", "");
                }
                txtDesc.setText(Methods.getStringFormatA(title));
            }
            // Rescans the whole list for every row, so isDisableOthers is current before
            // addSummary reads it. With n rows, a full redraw makes n times n checks.
            checkForCompleted();
            setStatus(baseClass, imgStatus, txtDesc, position);



        }catch (Exception e){
            // Any failure, such as a type code that does not match the object's class, leaves the
            // row as styled so far instead of stopping the list.
            e.printStackTrace();
        }


        return convertView;
    }
    /**
     * Counts items whose typeHasData check passes, skipping null types because typeHasData
     * switches on the type string and would throw on null. Example: three items with none filled
     * give done 0 and isDisableOthers true; filling any one of them sets it false.
     */
    private void checkForCompleted(){
        int done = 0;
        for (int i = 0; i < mBaseClassList.size(); i++) {
            BaseClass baseClass = mBaseClassList.get(i);
            if (baseClass.getType() != null) {
               if( typeHasData(baseClass))done++;
            }
        }
        if(done==0)
            isDisableOthers =true;
        else isDisableOthers =false;

    }

    /**
     * Decides filled or not per type code and passes the result to addSummary. Unlisted types, a
     * null type, and IMGS with a null or empty image list make no call at all, so the icon and
     * text colour keep whatever a recycled view last showed.
     */
    private void setStatus(BaseClass baseClass, ImageView imgStatus, TextViewNormal txtDesc, int position) {
        if (baseClass.getType() != null) {
            switch (baseClass.getType()) {
                case "LOC": {
                    // Each cast assumes the type code matches the object's class. A mismatch
                    // throws ClassCastException, which getView catches.
                    Location locationObj = (Location) baseClass;
                    if (locationObj != null) {
                        if (locationObj.getLat() != null && locationObj.getLong() != null)
                            addSummary(true, imgStatus, txtDesc, position);
                        else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;
                case "VDO": {
                    VideoAbility videoObj = (VideoAbility) baseClass;
                    if (videoObj != null) {
                        // Video and image items count as filled when either the raw data or the
                        // URL is set, whereas location needs both latitude and longitude.
                        if (videoObj.getVideoData() != null || videoObj.getVideoUrl() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;
                case "IMG": {
                    Image imageObj = (Image) baseClass;
                    if (imageObj != null) {
                        if (imageObj.getImageData() != null || imageObj.getImageUrl() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "MSG": {
                    Message messageObj = (Message) baseClass;
                    if (messageObj != null) {
                        if (messageObj.getUserId() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "TXT": {
                    Text textObj = (Text) baseClass;
                    if (textObj != null) {
                        if (textObj.getText() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "NUM": {
                    Number numberObj = (Number) baseClass;
                    if (numberObj != null) {
                        if (numberObj.getNumber() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "BC": {
                    BarCode barCodeObj = (BarCode) baseClass;
                    if (barCodeObj != null) {
                        if (barCodeObj.getBarcode() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;
                case "RGX": {
                    Regex regexObj = (Regex) baseClass;
                    if (regexObj != null) {
                        // Regex counts as filled only with a non-empty value, unlike TXT, where
                        // any non-null text, even an empty string, counts.
                        if (regexObj.getValue() != null && !regexObj.getValue().isEmpty()) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "MSC": {
                    MultiSelect msc = (MultiSelect) baseClass;
                    if (msc != null) {
                        // A multi-select counts as filled once at least one index is selected.
                        if (msc.getSelectedIndices() != null && msc.getSelectedIndices().size() > 0) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;
                case "SSR": {
                    SingleSelect serSingleObj = (SingleSelect) baseClass;
                    if (serSingleObj != null) {
                        if (serSingleObj.getSelectedId() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "DATE": {
                    Date dateObj = (Date) baseClass;
                    if (dateObj != null) {
                        if (dateObj.getSelectedDate() != null) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

                case "IMGS": {
                    MultipleImages multipleImages = (MultipleImages) baseClass;
                    // isEmpty becomes true as soon as any one image item has data or a URL, so one
                    // filled slot out of several marks the whole item done.
                    if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                        boolean isEmpty = false;
                        for (ImageItems item : multipleImages.getImageItemsList()) {
                            if (item.getImageData() != null || item.getImageUrl() != null)
                                isEmpty = true;
                        }
                        if (isEmpty) {
                            addSummary(true, imgStatus, txtDesc, position);
                        } else addSummary(false, imgStatus, txtDesc, position);
                    }
                }
                break;

            }
        }

    }

    /**
     * Writes 3 for filled and 2 for unfilled, using the same per-type rules as setStatus. Unknown
     * types, a null type and IMGS with a null or empty list keep their existing status number, so
     * their sort position depends on what was set before.
     */
    private void setStatusNumber(BaseClass baseClass) {
        if (baseClass.getType() != null) {
            switch (baseClass.getType()) {
                case "LOC": {
                    Location locationObj = (Location) baseClass;
                    if (locationObj != null) {
                        if (locationObj.getLat() != null && locationObj.getLong() != null)
                            baseClass.setStatusNumber(3);
                        else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "VDO": {
                    VideoAbility videoObj = (VideoAbility) baseClass;
                    if (videoObj != null) {
                        if (videoObj.getVideoData() != null || videoObj.getVideoUrl() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "IMG": {
                    Image imageObj = (Image) baseClass;
                    if (imageObj != null) {
                        if (imageObj.getImageData() != null || imageObj.getImageUrl() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "MSG": {
                    Message messageObj = (Message) baseClass;
                    if (messageObj != null) {
                        if (messageObj.getUserId() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "TXT": {
                    Text textObj = (Text) baseClass;
                    if (textObj != null) {
                        if (textObj.getText() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "NUM": {
                    Number numberObj = (Number) baseClass;
                    if (numberObj != null) {
                        if (numberObj.getNumber() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "BC": {
                    BarCode barCodeObj = (BarCode) baseClass;
                    if (barCodeObj != null) {
                        if (barCodeObj.getBarcode() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "RGX": {
                    Regex regexObj = (Regex) baseClass;
                    if (regexObj != null) {
                        if (regexObj.getValue() != null && !regexObj.getValue().isEmpty()) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "MSC": {
                    MultiSelect msc = (MultiSelect) baseClass;
                    if (msc != null) {
                        if (msc.getSelectedIndices() != null && msc.getSelectedIndices().size() > 0) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "SSR": {
                    SingleSelect serSingleObj = (SingleSelect) baseClass;
                    if (serSingleObj != null) {
                        if (serSingleObj.getSelectedId() != null) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                case "DATE": {
                    Date dateObj = (Date) baseClass;
                    if (dateObj != null) {
                        if (dateObj.getSelectedDate() != null) {
                            baseClass.setStatusNumber(3);

                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;
                // Same one-filled-slot-is-enough rule as setStatus: slots [empty, filled] give
                // status 3.
                case "IMGS": {
                    MultipleImages multipleImages = (MultipleImages) baseClass;
                    if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                        boolean isEmpty = false;
                        for (ImageItems item : multipleImages.getImageItemsList()) {
                            if (item.getImageData() != null || item.getImageUrl() != null)
                                isEmpty = true;
                        }
                        if (isEmpty) {
                            baseClass.setStatusNumber(3);
                        } else baseClass.setStatusNumber(2);
                    }
                }
                break;

            }
        }

    }

    /**
     * Returns the internal sorted list itself, not a copy, so positions match the rows drawn and
     * changes to it affect the adapter.
     */
    public List<BaseClass> getList() {
        return mBaseClassList;
    }

    /**
     * True only for an item with a known type whose data is still missing. Filled items,
     * unrecognised types and a null type all return false. Unlike addSummary, it does not consult
     * isDisableOthers.
     */
    public Boolean isCickable(int position) {
        boolean isClickable = true;

        BaseClass baseClass = mBaseClassList.get(position);
        if (baseClass.getType() != null) {
            switch (baseClass.getType()) {
                case "LOC": {
                    Location locationObj = (Location) baseClass;
                    if (locationObj.getLat() != null && locationObj.getLong() != null)
                        isClickable = false;
                }
                break;
                case "VDO": {
                    VideoAbility videoObj = (VideoAbility) baseClass;
                    if (videoObj.getVideoData() != null || videoObj.getVideoUrl() != null)
                        isClickable = false;
                }
                break;
                case "IMG": {
                    Image imageObj = (Image) baseClass;
                    if (imageObj.getImageData() != null || imageObj.getImageUrl() != null)
                        isClickable = false;
                }
                break;
                case "MSG": {
                    Message messageObj = (Message) baseClass;
                    if (messageObj.getUserId() != null)
                        isClickable = false;
                }
                break;
                case "TXT": {
                    Text textObj = (Text) baseClass;
                    if (textObj.getText() != null)
                        isClickable = false;
                }
                break;
                case "NUM": {
                    Number numberObj = (Number) baseClass;
                    if (numberObj.getNumber() != null)
                        isClickable = false;
                }
                break;

                case "BC": {
                    BarCode barCodeObj = (BarCode) baseClass;
                    if (barCodeObj.getBarcode() != null) isClickable = false;
                }
                break;
                case "RGX": {
                    Regex regexObj = (Regex) baseClass;
                    if (regexObj.getValue() != null && !regexObj.getValue().isEmpty())
                        isClickable = false;
                }
                break;

                case "MSC": {
                    MultiSelect serObj = (MultiSelect) baseClass;
                    if (serObj.getSelectedIndices() != null && serObj.getSelectedIndices().size() > 0)
                        isClickable = false;
                }
                break;

                case "SSR": {
                    SingleSelect serSingleObj = (SingleSelect) baseClass;
                    if (serSingleObj.getSelectedId() != null) isClickable = false;
                }
                break;

                case "DATE": {
                    Date dateObj = (Date) baseClass;
                    if (dateObj.getSelectedDate() != null) isClickable = false;
                }
                break;
                case "IMGS": {
                    MultipleImages multipleImages = (MultipleImages) baseClass;
                    // Example: three slots with two filled give isFilled false and so clickable
                    // true, even though typeHasData already counts this item as done. A null or
                    // empty list makes the item not clickable.
                    if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                        // Stays clickable while any image slot is still empty.
                        boolean isFilled = true;
                        for (ImageItems item : multipleImages.getImageItemsList()) {
                            if (item.getImageData() == null && item.getImageUrl() == null)
                                isFilled = false;
                        }
                        isClickable = !isFilled;
                    } else isClickable = false;
                }
                break;
                default:
                    isClickable = false;
                    break;
            }
        } else isClickable = false;

        return isClickable;
    }

    /**
     * Position 0 is always allowed; other positions are allowed only once some item holds data.
     * The flag is refreshed only inside getView, so before any row is drawn it is false and every
     * position passes.
     */
    public boolean isFirstnClick(int position) {
        return !isDisableOthers || position == 0;
    }

    /**
     * Sets the row's icon and text colour from isDone. The position matters only for the arrow
     * colour while isDisableOthers is set.
     */
    private void addSummary(Boolean isDone, ImageView imageView, TextViewNormal txtDesc, int position) {

        if (isDone) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.jobdone);
            // Resets rotation because a recycled view may still carry the 180 degree turn applied
            // to arrows in right-to-left layouts.
            imageView.setRotation(0);
            txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        } else {
            txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.textBody4));
            imageView.setVisibility(View.VISIBLE);
            // The view-only preference greys every unfilled arrow and takes priority over
            // isDisableOthers.
            if (Preferences.getIsViewOnly(mContext)) {
                // In right-to-left layouts the arrow image is turned 180 degrees so it points the
                // other way. The cast requires the adapter's context to be an Activity.
                if (co.quanetro.apputils.Methods.isRTL((Activity) mContext)) {
                    imageView.setImageResource(R.drawable.entertojob_grey);
                    imageView.setRotation(180);
                } else
                    imageView.setImageResource(R.drawable.entertojob_grey);

            } else if (isDisableOthers) {
                if (position == 0) {
                    if (co.quanetro.apputils.Methods.isRTL((Activity) mContext)) {
                        imageView.setImageResource(R.drawable.entertojob);
                        imageView.setRotation(180);
                    } else
                        imageView.setImageResource(R.drawable.entertojob);
                } else {
                    if (co.quanetro.apputils.Methods.isRTL((Activity) mContext)) {
                        imageView.setImageResource(R.drawable.entertojob_grey);
                        imageView.setRotation(180);
                    } else
                        imageView.setImageResource(R.drawable.entertojob_grey);

                }

            } else {
                // Once at least one item is filled, every unfilled row gets the active arrow.
                if (co.quanetro.apputils.Methods.isRTL((Activity) mContext)) {
                    imageView.setImageResource(R.drawable.entertojob);
                    imageView.setRotation(180);
                } else
                    imageView.setImageResource(R.drawable.entertojob);
            }
        }
    }

    private class HasAccessTask extends AsyncTask<BaseClass, Void, Boolean> {
        @Override
        protected Boolean doInBackground(BaseClass... baseClasses) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Returns whether one item holds data under the same rules as setStatus; unlisted types give
     * false. The caller must make sure getType is not null, since a switch on a null String throws
     * NullPointerException.
     */
    private boolean typeHasData(BaseClass baseClass){
        boolean isDone = false;
        switch (baseClass.getType()) {
            case "LOC": {
                Location locationObj = (Location) baseClass;
                if (locationObj.getLat() != null && locationObj.getLong() != null)
                    isDone = true;
            }
            break;
           case "VDO": {
                VideoAbility videoObj = (VideoAbility) baseClass;
                if (videoObj.getVideoData() != null || videoObj.getVideoUrl() != null)
                    isDone = true;
            }
            break;
            case "IMG": {
                Image imageObj = (Image) baseClass;
                if (imageObj.getImageData() != null || imageObj.getImageUrl() != null)
                    isDone = true;
            }
            break;
            case "MSG": {
                Message messageObj = (Message) baseClass;
                if (messageObj.getUserId() != null)
                    isDone = true;
            }
            break;
            case "TXT": {
                Text textObj = (Text) baseClass;
                if (textObj.getText() != null)
                    isDone = true;
            }
            break;
            case "NUM": {
                Number numberObj = (Number) baseClass;
                if (numberObj.getNumber() != null)
                    isDone = true;
            }
            break;
            case "BC": {
                BarCode barCodeObj = (BarCode) baseClass;
                if (barCodeObj.getBarcode() != null) isDone = true;
            }
            break;
            case "RGX": {
                Regex regexObj = (Regex) baseClass;
                if (regexObj.getValue() != null && !regexObj.getValue().isEmpty())
                    isDone = true;
            }
            break;
            case "MSC": {
                MultiSelect msc = (MultiSelect) baseClass;
                if (msc.getSelectedIndices() != null && msc.getSelectedIndices().size() > 0)
                    isDone = true;
            }
            break;
            case "SSR": {
                SingleSelect serObj = (SingleSelect) baseClass;
                if (serObj.getSelectedId() != null) isDone = true;
            }
            break;

            case "DATE": {
                Date dateObj = (Date) baseClass;
                if (dateObj.getSelectedDate() != null) isDone = true;
            }
            break;

            case "IMGS": {
                MultipleImages multipleImages = (MultipleImages) baseClass;
                if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                    boolean isEmpty = false;
                    for (ImageItems item : multipleImages.getImageItemsList()) {
                        if (item.getImageData() != null || item.getImageUrl() != null)
                            isEmpty = true;
                    }
                    // An IMGS item with a null or empty list stays false.
                    isDone = isEmpty;
                }
            }
            break;
        }
        return isDone;
    }
    /**
     * Counts filled items across the whole list without depending on getView, so, unlike
     * isDisableOthers, it is current even before any row is drawn. Null types are skipped, and the
     * result is true when the count is at least 1.
     */
    public boolean hasDoneOnetask(){
        boolean isDone = false;
        int done = 0;
        for (int i = 0; i < mBaseClassList.size(); i++) {
            BaseClass baseClass = mBaseClassList.get(i);
            if (baseClass.getType() != null) {
                switch (baseClass.getType()) {
                    case "LOC": {
                        Location locationObj = (Location) baseClass;
                        if (locationObj.getLat() != null && locationObj.getLong() != null)
                            done++;

                    }
                    break;
                    case "VDO": {
                        VideoAbility videoObj = (VideoAbility) baseClass;
                        if (videoObj.getVideoData() != null || videoObj.getVideoUrl() != null)
                            done++;

                    }
                    break;
                    case "IMG": {
                        Image imageObj = (Image) baseClass;
                        if (imageObj.getImageData() != null || imageObj.getImageUrl() != null)
                            done++;

                    }
                    break;


                    case "MSG": {
                        Message messageObj = (Message) baseClass;
                        if (messageObj.getUserId() != null)
                            done++;

                    }
                    break;
                    case "TXT": {
                        Text textObj = (Text) baseClass;
                        if (textObj.getText() != null)
                            done++;

                    }
                    break;
                    case "NUM": {
                        Number numberObj = (Number) baseClass;
                        if (numberObj.getNumber() != null)
                            done++;

                    }
                    break;
                    case "BC": {
                        BarCode barCodeObj = (BarCode) baseClass;
                        if (barCodeObj.getBarcode() != null) done++;

                    }
                    break;
                    case "RGX": {
                        Regex regexObj = (Regex) baseClass;
                        if (regexObj.getValue() != null && !regexObj.getValue().isEmpty())
                            done++;

                    }
                    break;
                    case "MSC": {
                        MultiSelect msc = (MultiSelect) baseClass;
                        if (msc.getSelectedIndices() != null && msc.getSelectedIndices().size() > 0)
                            done++;

                    }
                    break;
                    case "SSR": {
                        SingleSelect serObj = (SingleSelect) baseClass;
                        if (serObj.getSelectedId() != null) done++;

                    }
                    break;

                    case "DATE": {
                        Date dateObj = (Date) baseClass;
                        if (dateObj.getSelectedDate() != null) done++;

                    }
                    break;

                    case "IMGS": {
                        MultipleImages multipleImages = (MultipleImages) baseClass;
                        if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                            boolean isEmpty = false;
                            for (ImageItems item : multipleImages.getImageItemsList()) {
                                if (item.getImageData() != null || item.getImageUrl() != null)
                                    isEmpty = true;
                            }
                            if (isEmpty)
                                done++;
                        }

                    }
                    break;
                }
            }
        }
        // Example: items [TXT with text, LOC missing longitude] give done 1, so true; two empty
        // items give done 0, so false.
        isDone=done!=0;

        return isDone;
    }


}
