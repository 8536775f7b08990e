/*
 * Backs a ListView of BLE devices, showing each device's name and address with a direction arrow
 * chosen by layout direction. setData swaps in the caller's list and triggers a redraw. getView
 * reuses rows through a ViewHolder stored in each row's tag. A name containing "_" is split so
 * that the text before the first underscore appears in a separate header view.
 */
package com.quanetro.serialtool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetro.procedures.utilities.Methods;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
  /**
   * Cast to Activity in getView for the RTL check, so the adapter must be built with an Activity
   * context.
   */
  private Context context;
  private List<BleDevice> deviceList;
  private LayoutInflater mInflater;
  /**
   * Reassigned on every getView call; it always refers to the row being bound, never to a fixed
   * one.
   */
  private ViewHolder holder;


  public DeviceListAdapter(Context context) {
    this.context = context;
    mInflater = LayoutInflater.from(context);
    deviceList = new ArrayList<>();
  }

  @Override
  public int getCount() {
    return deviceList.size();
  }

  @Override
  public BleDevice getItem(int position) {
    return deviceList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the position as the id, so ids are not stable across setData calls.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // Inflated with no parent, so the row's root layout params from the XML are not applied
      // against the list.
      convertView = mInflater.inflate(R.layout.device_list_item, null);

      holder = new ViewHolder();
      holder.name = (TextView) convertView.findViewById(R.id.deviceName);
      holder.deviceNameHead = (TextView) convertView.findViewById(R.id.deviceNameHead);
      holder.address = (TextView) convertView.findViewById(R.id.device_address);
      holder.imageRight = (ImageView) convertView.findViewById(R.id.imageRight);
      // The arrow is set only when a row is first inflated; reused rows keep it, which holds as
      // long as layout direction does not change while the list is shown.
      if (Methods.isRTL((Activity) context))
        holder.imageRight.setImageDrawable(context.getDrawable(R.drawable.prev_ic));
      else
        holder.imageRight.setImageDrawable(context.getDrawable(R.drawable.skip_inactive_ic));

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    BleDevice device = getItem(position);
    if (device != null) {
      final String deviceName = device.getName();
      if (deviceName != null) {
        if (deviceName.contains("_")) {
          // The limit of -1 keeps trailing empty strings, so a name ending with "_" still yields a
          // second element.
          String[] splitValues = deviceName.trim().split("_", -1);
          holder.deviceNameHead.setVisibility(View.VISIBLE);
          holder.deviceNameHead.setText(splitValues[0]);
          // A name like "AB_" splits to "AB" and an empty second element.
          if (splitValues.length < 3) {
            holder.name.setText(splitValues[1]);
          } else {
            // For "AB_CD_EF" the loop builds "CD_EF_" and the substring drops the final "_", so
            // the name reads "CD_EF" and the head reads "AB".
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < splitValues.length; i++) {
              builder.append(splitValues[i]).append("_");
            }
            holder.name.setText(builder.substring(0, builder.length() - 1));
          }
        } else {
          holder.deviceNameHead.setVisibility(View.GONE);
          // Names without an underscore are shown untrimmed, unlike the split branch.
          holder.name.setText(device.getName());
        }
      } else {
        holder.deviceNameHead.setVisibility(View.GONE);
        holder.name.setText("");
      }

      final String deviceAddress = device.getAddress();
      if (deviceAddress != null)
        holder.address.setText(device.getAddress());
      else
        holder.address.setText("");
    }
    return convertView;
  }

  public void setData(List<BleDevice> list) {
    // Keeps the caller's list by reference instead of copying it, so later changes to that list
    // show up on the next redraw.
    this.deviceList = list;
    notifyDataSetChanged();
  }

  private class ViewHolder {
    TextView name;
    TextView address;
    TextView deviceNameHead;
    ImageView imageRight;
  }
}
