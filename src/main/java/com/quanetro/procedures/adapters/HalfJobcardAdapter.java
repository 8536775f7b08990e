/*
 * Fills a list with partly done job cards, one row per HalfJcModel, showing title, description,
 * thumbnail, date and a completed-over-total step count. The adapter keeps its own list reference
 * in mObjects, and getCount, getItem and updateList all read or replace that reference, so the
 * rows follow whichever list was last passed in. getView reuses rows through a ViewHolder stored
 * as the row view's tag and then fills the views from the model. The step count comes from
 * getStatus, which walks the job card's procedures and counts those that hold an answer.
 */
package com.quanetro.procedures.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.HalfJcModel;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Custom classs  to show half done jobcards.
 */
public class HalfJobcardAdapter extends ArrayAdapter<HalfJcModel> {

    /**
     * Holder for the row being bound; getView reassigns it on every call, so it only refers to the
     * current row during that call.
     */
    private ViewHolder holder;
    private Context mContext;
    private String image;
    private LayoutInflater mInflater;
    /**
     * Backing list that getCount and getItem read; updateList replaces only this reference, which
     * is why both methods are overridden to read it instead of the superclass's list.
     */
    private List<HalfJcModel> mObjects;

    /**
     * textViewResourceId only goes to the superclass; rows are inflated from the adapter's own
     * layout in getView.
     */
    public HalfJobcardAdapter(Context context, int textViewResourceId,
                              List<HalfJcModel> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mObjects = objects;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated and its child views are looked up once, then kept in the tag; a
        // recycled row gets them back from the tag without calling findViewById again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.half_done_jc_adapter, null);
            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.txtTitle);
            holder.textDescription = convertView.findViewById(R.id.txtDescriptiom);
            holder.imageRole = convertView.findViewById(R.id.imageRole2);
            holder.textDate = convertView.findViewById(R.id.dateText);
            holder.textStepsCompleted = convertView.findViewById(R.id.stepsText);
            holder.imageRight = convertView.findViewById(R.id.imageRight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HalfJcModel model = getItem(position);
        // The cast requires the adapter's context to be an Activity. The arrow drawable follows
        // layout direction: prev_ic for right-to-left, skip_inactive_ic otherwise.
        if (Methods.isRTL((Activity) mContext)) {
            holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.prev_ic));
        } else
            holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.skip_inactive_ic));


        if (model != null) {
            if (model.getDescription() != null) {
                holder.textDescription.setText((com.quanetro.procedures.utilities.Methods.getStringFormatA
                        (model.getDescription().trim())));
            }
            // When the URL prefix equals this fixed host string, the job card id is appended after
            // two spaces, so a title "Pump check" with id 42 shows as "Pump check  42".
            if (Methods.getPrefixUrl().equalsIgnoreCase("https://backup-host.example/")) {
                holder.textTitle.setText(model.getTitle() + "  " + model.getJobCard().getId());
            } else {
                holder.textTitle.setText(model.getTitle());
            }


            // A non-empty image URL is loaded with Glide. The MediaStoreSignature built from the
            // stored signature time becomes part of Glide's cache key, so changing that stored
            // time makes Glide fetch the image again instead of serving the cached copy. A null or
            // empty URL shows the bundled default image.
            if (model.getImageUrl() != null && !model.getImageUrl().isEmpty()) {
                Glide.with(mContext).load(model.getImageUrl())
                        .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                        .apply(RequestOptions.signatureOf(new MediaStoreSignature("png",
                                Preferences.getGlideSignatureTime(mContext), 1))).into(holder.imageRole);
            } else {
                holder.imageRole.setImageResource(R.drawable.default_image_ic);
            }

            // The stored date-time is converted by fromDotNetTicks and shown as day-month-year
            // joined by hyphens; Locale.US keeps the digits Western whatever the device language.
            if (model.getJobCard().getDateTime() != null) {
                Date date = com.quanetro.procedures.utilities.Methods.fromDotNetTicks(model.getJobCard().getDateTime());
                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                String dateString = formatter.format(date);
                holder.textDate.setText(dateString);
            }

            // Shown as completed over total: 5 procedures of which getStatus finds 3 answered
            // gives "3/5". The total counts every procedure, including those whose type getStatus
            // does not recognise.
            if (model.getJobCard().getProcedures() != null && model.getJobCard().getProcedures().size() > 0) {
                int totalSteps = model.getJobCard().getProcedures().size();
                int completedSteps = getStatus(model.getJobCard().getProcedures());
                holder.textStepsCompleted.setText(String.valueOf(completedSteps) + "/" + String.valueOf(totalSteps));
            }

        }
        return convertView;

    }

    /**
     * A null list is ignored and the current rows stay as they are; otherwise the reference is
     * replaced and the list redrawn.
     */
    public void updateList(List<HalfJcModel> listHalfJc) {
        if (listHalfJc != null) {
            this.mObjects = listHalfJc;
            this.notifyDataSetChanged();
        }

    }

    /**
     * Counts answered steps. Each procedure's type code selects the cast and the field that must
     * be set for the step to count, and procedures with a null or unlisted type count as not done.
     * Each cast assumes the type code matches the object's class. Example: a TXT with text, an IMG
     * with neither data nor URL, and an RGX with an empty value give 1.
     */
    private int getStatus(List<BaseClass> baseClassList) {
        int completedSteps = 0;
        for (int i = 0; i < baseClassList.size(); i++) {
            BaseClass baseClass = baseClassList.get(i);
            if (baseClass.getType() != null) {
                switch (baseClass.getType()) {
                    case "DATE":
                        com.quanetro.procedures.models.Date date = (com.quanetro.procedures.models.Date) baseClass;
                        if (date.getSelectedDate() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "TXT":
                        Text text = (Text) baseClass;
                        // Any non-null text counts, even an empty string, whereas RGX below also
                        // needs the value to be non-empty.
                        if (text.getText() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "NUM":
                        com.quanetro.procedures.models.Number number = (com.quanetro.procedures.models.Number) baseClass;
                        if (number != null && number.getNumber() != null) {
                            completedSteps = completedSteps + 1;
                        }

                        break;
                    case "MSG":
                        Message message = (Message) baseClass;
                        if (message.getUserId() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "MSC":
                        MultiSelect multiSelect = (MultiSelect) baseClass;
                        // Needs at least one selected index; an empty selection list counts as not
                        // done.
                        if (multiSelect.getSelectedIndices() != null && multiSelect.getSelectedIndices().size() > 0) {
                            completedSteps = completedSteps + 1;
                        }

                        break;
                    case "SSR":
                        SingleSelect singleSelect = (SingleSelect) baseClass;
                        if (singleSelect.getSelectedId() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "IMGS":
                        MultipleImages multipleImages = (MultipleImages) baseClass;
                        // The step counts only when the list is non-empty and every slot has image
                        // data or a URL. One empty slot out of three leaves it not done, and an
                        // empty list is not done either.
                        boolean hasImage = true;
                        if (multipleImages.getImageItemsList() != null && multipleImages.getImageItemsList().size() > 0) {
                            for (ImageItems imageItems : multipleImages.getImageItemsList()) {
                                if (imageItems.getImageData() == null && imageItems.getImageUrl() == null) {
                                    hasImage = false;
                                }
                            }
                            if (hasImage) {
                                completedSteps = completedSteps + 1;
                            }
                        }
                        break;
                    case "LOC":
                        Location location = (Location) baseClass;
                        // Both latitude and longitude must be set.
                        if (location.getLat() != null && location.getLong() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "VDO":
                        VideoAbility video = (VideoAbility) baseClass;
                        // Either video data or a video URL is enough.
                        if (video.getVideoData() != null || video.getVideoUrl() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "IMG":
                        Image image = (Image) baseClass;
                        // Either image data or an image URL is enough, the same rule as for video.
                        if (image.getImageData() != null || image.getImageUrl() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                    case "BC":
                        // Barcode object
                        BarCode barCode = (BarCode) baseClass;
                        if (barCode.getBarcode() != null) {
                            completedSteps = completedSteps + 1;
                        }
                        break;

                    case "RGX":
                        Regex regex = (Regex) baseClass;
                        if (regex.getValue() != null && !regex.getValue().isEmpty()) {
                            completedSteps = completedSteps + 1;
                        }
                        break;
                }
            }
        }

        return completedSteps;

    }

    @Override
    public HalfJcModel getItem(int position) {
        return mObjects.get(position);
    }


    /**
     * Caches one row's child views; it is stored as that row view's tag.
     */
    private class ViewHolder {
        TextViewNormal textTitle;
        TextViewNormal textDescription;
        TextViewNormal textDate;
        TextViewNormal textStepsCompleted;
        ImageView imageRole;
        ImageView imageRight;

    }
}
