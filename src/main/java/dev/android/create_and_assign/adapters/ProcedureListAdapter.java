/*
 * Shows an ordered, drag-reorderable list of procedure items, each with a title, an icon for its
 * type, a delete button and a drag handle. The adapter keeps one list of BaseClass items and gives
 * that same reference to the drag library through setItemList, so edits made here are made on the
 * list the library holds. Every item's id is its 1-based position, and id_2 holds the next id to
 * assign; adding, removing and replacing the list keep id_2 at size plus one. Row taps and
 * removals are reported to the Listener.
 */
package dev.android.create_and_assign.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.woxthebox.draglistview.DragItemAdapter;

import dev.android.create_and_assign.R;

import java.util.ArrayList;
import java.util.List;

public class ProcedureListAdapter extends DragItemAdapter<BaseClass, ProcedureListAdapter.ViewHolder> {


    private Context context;
    private List<BaseClass> baseClassList;
    private Listener mListener;
    /**
     * Next id to assign, kept at the list size plus one so that new items get ids in order after
     * the existing ones.
     */
    private int id_2;
    private LayoutInflater mInflater;
    /**
     * Holds the holder from the most recent bind and is replaced on every onBindViewHolder call.
     */
    private ViewHolder viewHolder;
    private boolean mDragOnLongPress;


    public ProcedureListAdapter(Context context, Listener listener) {

        this.context = context;
        this.mListener = listener;
        this.baseClassList = new ArrayList<>();
        // With an empty list the first item added gets id 1.
        this.id_2 = 1;

        mInflater = LayoutInflater.from(context);
        mDragOnLongPress = true;
        // Stable ids come from getUniqueItemId, which returns each item's own id.
        setHasStableIds(true);
        this.setItemList(this.baseClassList);
    }

    public ProcedureListAdapter(Context context, Listener listener, List<BaseClass> list) {

        this.context = context;
        this.mListener = listener;
        this.baseClassList = list;

        // Items in the given list keep the ids they already have; only the counter is set, so 4
        // items make the next id 5.
        this.id_2 = list.size()+1;

        mInflater = LayoutInflater.from(context);
        mDragOnLongPress = true;
        setHasStableIds(true);
        // The adapter and the drag library are given the same list reference.
        this.setItemList(this.baseClassList);
    }


    public class ViewHolder extends DragItemAdapter.ViewHolder {

        TextViewNormal textName;
        ImageView imageType;
        ImageView imageRight;
        RelativeLayout layouBase;
        ImageView imageDrag;

        /**
         * The drag handle id and the long-press flag go to the drag library's holder, and the
         * child views are looked up once here.
         */
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView, handleResId, dragOnLongPress);

            textName = itemView.findViewById(R.id.txtName1);
            imageType = itemView.findViewById(R.id.imageType);
            imageRight = itemView.findViewById(R.id.imageRight);
            layouBase = itemView.findViewById(R.id.layoutBase);
            imageDrag = itemView.findViewById(R.id.imageDrag);

        }

        @Override
        public void onItemClicked(View view) {
        }

        /**
         * Returns true so the long click counts as handled, and does nothing else.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }


    @Override
    public ProcedureListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.job_card_type_list_item, null);
        // imageDrag is passed as the drag handle, and dragging is set to start on a long press.
        return new ProcedureListAdapter.ViewHolder(view, R.id.imageDrag, true);
    }

    @Override
    public void onBindViewHolder(final ProcedureListAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        viewHolder = holder;

        // When Preferences.getBuilder returns false, the delete and drag icons are hidden for this
        // row.
        if(!Preferences.getBuilder(context)){

            holder.imageRight.setVisibility(View.GONE);
            holder.imageDrag.setVisibility(View.GONE);
        }

        // The item is captured by reference, so the delete dialog removes this object even if rows
        // have shifted before the button is tapped.
        final BaseClass baseClass = baseClassList.get(position);

        if (baseClass != null) {

            holder.imageRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.caa_confirm_submission))
                            .setMessage(context.getString(R.string.caa_delete_procedure))


                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(context.getString(R.string.caa_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // After the removal, ids are renumbered 1..n and the counter
                                    // is lowered by one. For example, removing the second of 3
                                    // rows leaves ids 1 and 2 and makes the next id 3, and the
                                    // listener hears of it before the views refresh.
                                    baseClassList.remove(baseClass);

                                    resetId(baseClassList);

                                    mListener.onUpdated();
                                    id_2--;

                                    notifyDataSetChanged();
                                }
                            })

                            .setNegativeButton(context.getString(R.string.caa_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            });

            holder.layouBase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read from the holder at click time, so it follows rows
                    // that were moved by dragging.
                    mListener.onItemClick(holder.getAdapterPosition());

                }
            });

            // A null title leaves whatever text the view already shows.
            if (baseClass.getTitle() != null) {

                holder.textName.setText(baseClass.getTitle());
            }

            setImageType(baseClass.getType(), holder.imageType);
        }
    }

    /**
     * Maps the item's type code to an icon, with IMG and IMGS sharing the camera icon. A code that
     * isn't listed leaves the image as it was.
     */
    private void setImageType(String type, ImageView imageType){

        switch (type){

            case "TXT":

                imageType.setImageResource(R.drawable.text);
                break;

            case "NUM":

                imageType.setImageResource(R.drawable.number);
                break;

            case "MSC":

                imageType.setImageResource(R.drawable.check);
                break;

            case "BC":

                imageType.setImageResource(R.drawable.barcode);
                break;

            case "LOC":

                imageType.setImageResource(R.drawable.location);
                break;

            case "RGX":

                imageType.setImageResource(R.drawable.regex);
                break;

            case "IMG":

                imageType.setImageResource(R.drawable.camera);
                break;

            case "VDO":

                imageType.setImageResource(R.drawable.video);
                break;

            case "SSR":

                imageType.setImageResource(R.drawable.radio);
                break;

            case "MSG":

                imageType.setImageResource(R.drawable.msg);
                break;

            case "IMGS":

                imageType.setImageResource(R.drawable.camera);
                break;

            case "DATE":

                imageType.setImageResource(R.drawable.date);
                break;
        }
    }

    public BaseClass getItem(int position){
        return baseClassList.get(position);
    }

    /**
     * The item's id is also the RecyclerView stable id, so ids must stay unique. Renumbering after
     * each removal keeps them at 1..n.
     */
    @Override
    public long getUniqueItemId(int position) {
        return baseClassList.get(position).getId();
    }

    /**
     * The next id is assigned before the item is added, so with ids 1..3 in the list the new item
     * gets id 4 and the counter moves to 5.
     */
    public void addBaseClass(BaseClass baseClass){

        baseClass.setId(id_2);

        baseClassList.add(baseClass);

        id_2++;
        notifyDataSetChanged();

    }

    public void removeBaseClass(BaseClass baseClass){

        // Items are matched by id. The loop stops right after the change because the list it walks
        // has just been altered.
        for (BaseClass cls: baseClassList) {
            if (cls.getId().equals(baseClass.getId())) {
                baseClassList.remove(baseClass);
                resetId(baseClassList);
                mListener.onUpdated();
                id_2--;
                notifyDataSetChanged();
                break;
            }
        }

    }

    public void addBaseClassList(List<BaseClass> baseClassList){

        // This replaces the list reference, hands it to the drag library and moves id_2 past the
        // last id.
        this.baseClassList = baseClassList;
        // Renumbering before the counter is set makes the last id equal the size, so 5 items get
        // ids 1..5 and the next id becomes 6.
        resetId(baseClassList);
        this.id_2 = baseClassList.size() + 1;
        setItemList(baseClassList);

    }

    // Ids are 1-based positions in the list
    private void resetId(List<BaseClass> baseClassList){

        if(baseClassList != null && baseClassList.size() > 0) {
            for (int k = 0; k < baseClassList.size(); k++){

                baseClassList.get(k).setId(k + 1);
            }
        }

    }

    public void setBaseClass(int pos, BaseClass baseClass){

        // Positions at or past the end are ignored, and the new object keeps whatever id it
        // already has.
        if (pos < baseClassList.size()){

            baseClassList.set(pos, baseClass);
            notifyDataSetChanged();
        }
    }

    /**
     * Renumbers every item to its 1-based position and returns a new list of the same objects.
     * Changing the returned list leaves the adapter's list alone, but changing an item changes the
     * adapter's item too.
     */
    public List<BaseClass> getBaseClassList(){

        List<BaseClass> list = new ArrayList<>();

        for (int i = 0; i<baseClassList.size(); i++) {

            BaseClass baseClass = baseClassList.get(i);

            baseClass.setId(i+1);
            list.add(baseClassList.get(i));
        }

        return list;
    }

    public int getBaseClassListSize(){

        return baseClassList.size();
    }

    /**
     * onItemClick receives the row's current adapter position; onUpdated is called after each
     * removal, once ids have been renumbered.
     */
    public interface Listener{

        public void onItemClick(int pos);
        public void onUpdated();

    }
}
