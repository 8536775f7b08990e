/*
 * Shows numbered image slots in a RecyclerView, each slot either a thumbnail or an empty
 * placeholder, and tracks one selected slot. updateImageList sets the list, which may be null, in
 * which case no items are shown. checkedPosition holds the selected slot; resetCurrentPOstion or a
 * tap changes it, and each change redraws all items so the old highlight clears. Taps are reported
 * to the MultipleImageAdapterListener with the slot index and whether that slot holds an image.
 */
package com.quanetro.procedures.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.ArrayList;
import java.util.List;

public class MultipleImagesAdapter extends RecyclerView.Adapter<MultipleImagesAdapter.MyViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used by bind for Glide, so it is set before
     * any item is bound.
     */
    private Context mContext;

    private List<ImageItems> imageItemsList;

    private MultipleImageAdapterListener mListener;

    /**
     * Index of the highlighted slot; it starts at the first slot.
     */
    private int checkedPosition = 0; // default position

    public MultipleImagesAdapter(MultipleImageAdapterListener mListener) {
        this.mListener = mListener;
        this.imageItemsList = new ArrayList<>();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.multiple_image_list_item, parent, false);
        mContext = parent.getContext();

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(imageItemsList.get(position), position);
    }

    @Override
    public int getItemCount() {
        if (imageItemsList == null) {
            return 0;
        } else
            return imageItemsList.size();
    }

    public void updateImageList(List<ImageItems> imageItemsList) {
        this.imageItemsList = imageItemsList;
        notifyDataSetChanged();
    }

    /**
     * Positions at or beyond the item count are ignored. A negative position passes the check and
     * then matches no bound slot.
     */
    public void resetCurrentPOstion(int position) {
        if (position < getItemCount()) {
            this.checkedPosition = position;
            notifyDataSetChanged();
        }

    }

    public int getCurrentSelectedPosition() {
        return this.checkedPosition;
    }

    /**
     * Returning the position gives every slot its own view type, so RecyclerView never reuses a
     * holder made for one position at a different position.
     */
    @Override
    public int getItemViewType(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    public interface MultipleImageAdapterListener {
        void onitemClick(int position, boolean hasData);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView mainIv;
        private ImageView emptyFotoIv;
        private RelativeLayout mainImageRel;
        private RelativeLayout selectedRel;
        private TextViewNormal positionTv;

        public MyViewHolder(View view) {
            super(view);
            mainIv = view.findViewById(R.id.main_iv);
            mainImageRel = view.findViewById(R.id.main_image_rel);
            emptyFotoIv = view.findViewById(R.id.empty_iv);
            selectedRel = view.findViewById(R.id.selected_rel);
            positionTv = view.findViewById(R.id.position_tv);
        }

        void bind(ImageItems imageItems, int position) {
            // Labels start at 1, so slot 0 shows "1".
            positionTv.setText("" + (position + 1));
            Log.e("adapter", "" + position);

            // The highlight shows only on the slot whose adapter position equals checkedPosition.
            if (checkedPosition == getAdapterPosition()) {
                selectedRel.setVisibility(View.VISIBLE);
            } else {
                selectedRel.setVisibility(View.GONE);
            }
            boolean hasData = false;
            if (imageItems.getImageData() == null && imageItems.getImageUrl() == null) {
                mainImageRel.setVisibility(View.GONE);
                emptyFotoIv.setVisibility(View.VISIBLE);
            } else {
                mainImageRel.setVisibility(View.VISIBLE);
                emptyFotoIv.setVisibility(View.GONE);
                String sourceUrl;
                // Image data wins over the URL when both are set.
                if (imageItems.getImageData() != null) {
                    sourceUrl = imageItems.getImageData();
                } else {
                    sourceUrl = imageItems.getImageUrl();
                }
                Glide.with(mContext).load(sourceUrl)
                        .apply(new RequestOptions().placeholder(R.drawable.loading_ic)).into(mainIv);
                hasData = true;
            }
            // Copied into an effectively final local so the anonymous click listener can capture
            // it.
            boolean finalHasData = hasData;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // report the clicked position and whether it holds an image
                    if (finalHasData) {
                        // The listener is called before checkedPosition changes, so
                        // getCurrentSelectedPosition still returns the previous slot inside the
                        // callback.
                        mListener.onitemClick(getAdapterPosition(), true);
                    } else {
                        mListener.onitemClick(getAdapterPosition(), false);
                    }
                    // Only a tap on a different slot moves the selection. notifyDataSetChanged
                    // rebinds every slot, so the old highlight disappears and the new one appears.
                    if (checkedPosition != getAdapterPosition()) {
                        checkedPosition = getAdapterPosition();
                        notifyDataSetChanged();
                        Log.e("adapter on click", "" + getAdapterPosition());
                    }
                }
            });

        }
    }
}
