/*
 * Shows an array of subcategory names as rows, each with the same icon, looked up as a drawable by
 * name, and with the delete icon hidden. getView inflates a new row on every call and casts the
 * context to Activity, so the context passed in must be one.
 */
package com.meldatix.tabfragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatix.R;

public class DialogCustomAdapter extends ArrayAdapter<String>{
		Context ctx;
		String[] subcategories;
		String iconId;
		
		public DialogCustomAdapter(Context context, int textViewResourceId,
				String[] subcategories, String iconId) {
			super(context, textViewResourceId, subcategories);
			this.ctx = context;
			this.subcategories=subcategories;
			this.iconId=iconId;
		}
		
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			View row = ((Activity) ctx).getLayoutInflater().inflate(R.layout.category_list_item, parent, false);
			TextView label = (TextView) row.findViewById(R.id.tvCategoryName);
			label.setText(subcategories[position]);

			ImageView logo = (ImageView) row.findViewById(R.id.ivCategoryIconInList);
			// Every row shares the single icon name given to the constructor; getIdentifier
			// returns 0 when no drawable matches.
			int resID = ctx.getResources().getIdentifier(iconId, "drawable", ctx.getPackageName());
			logo.setImageResource(resID);
			row.findViewById(R.id.ivCategoryDelete).setVisibility(View.INVISIBLE);
		    return row;
		}
	}
