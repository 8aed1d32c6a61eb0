/*
 * Shows one text cell per entry in listCountry, with a check mark driven by the parallel select
 * list. getView reuses rows through a ViewHolder stored in the view tag and sets the mark from the
 * model. It also attaches a click handler that flips both the mark and the model flag for that
 * position. select must be at least as long as listCountry, since both are indexed by the same
 * position.
 */
package com.meldatix.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldatix.Interfaces.SelectListener;
import com.meldatix.Pojo.Select;
import com.meldatix.R;

import java.util.ArrayList;

public class GridviewAdapter extends BaseAdapter {
  SelectListener selectListener;
  GridviewAdapter adapter = this;

  /**
   * Caches the row's child views so that recycled rows skip findViewById.
   */
  public static class ViewHolder {
    public TextView tvText;
    public ImageView ivImage,ivSelect;
    public LinearLayout linearLayout;
  }

  private Activity activity;
  private ArrayList<String> listCountry;
  private ArrayList<Integer> listFlag;
  private ArrayList<Select> select;


  public GridviewAdapter(Activity activity, ArrayList<String> listCountry, ArrayList<Integer> listFlag, ArrayList<Select> select) {

    this.listCountry = listCountry;
    this.listFlag = listFlag;
    this.activity = activity;
    this.select = select;
  }

  @Override
  public int getCount() {
    return listCountry.size();
  }

  @Override
  public String getItem(int position) {
    return listCountry.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so item ids cannot tell rows apart.
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    final ViewHolder holder;

    LayoutInflater inflater = activity.getLayoutInflater();

    if (convertView == null) {
      holder = new ViewHolder();
      rowView = inflater.inflate(R.layout.row_item, null);

      holder.tvText = (TextView) rowView.findViewById(R.id.tvText);
      holder.ivSelect = (ImageView) rowView.findViewById(R.id.ivSelect);
      holder.linearLayout = (LinearLayout)rowView.findViewById(R.id.llItem);
      rowView.setTag(holder);

    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.tvText.setText(listCountry.get(position));
    // A recycled row shows the mark of the position it now holds
    holder.ivSelect.setVisibility(select.get(position).getSelect() ? View.VISIBLE : View.INVISIBLE);
    // the row layout binds no image view, so ivImage stays unset
    if (holder.ivImage != null) {
      holder.ivImage.setImageResource(listFlag.get(position));
    }
    // A new listener is set on each bind and captures the current position, so a recycled row
    // toggles the entry it now shows rather than the one it was built for.
    holder.linearLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The model and the mark change together, so a later rebind from select shows the same
        // state the tap produced.
        if (!select.get(position).getSelect()) {
          holder.ivSelect.setVisibility(View.VISIBLE);
          select.get(position).setSelect(true);
        } else {
          holder.ivSelect.setVisibility(View.INVISIBLE);
          select.get(position).setSelect(false);
        }
      }
    });
    return rowView;

  }
  public void onselectListener(SelectListener selectListener)
  {
    this.selectListener = selectListener;
  }
}
