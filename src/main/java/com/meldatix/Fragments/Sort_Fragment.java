/*
 * Shows four checkboxes that act as one single-choice sort picker backed by the DataManager
 * singleton. Each click stores a code from 1 to 4 as both the sort item and the selected item. It
 * then paints the chosen box with check_circle and the other three with circle. On every resume
 * the host BaseActivity gets a title and nav icon, and reinit repaints the boxes from the stored
 * selection. This keeps the choice visible after leaving and returning.
 */
package com.meldatix.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.R;
import com.meldatix.Utils.DataManager;

public class Sort_Fragment extends Fragment
{
    /**
     * Selection is shown only through background images: the listeners never read or set the
     * checked state of these CheckBoxes.
     */
    CheckBox cbAZ, cbZA, cbNPF, cbNPL;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without attaching it to the container, which the fragment manager
        // does with the returned view.
        View v = inflater.inflate(R.layout.activity_sort, container, false);
        // init must run before the listeners below are attached, because they reference the fields
        // it fills.
        init(v);

        cbAZ.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both DataManager values receive the same code; reinit reads back only
                // getSortItemSelected.
                DataManager.getInstance().setSortItem(1);
                DataManager.getInstance().setSortItemSelected(1);
                cbAZ.setBackgroundResource(R.mipmap.check_circle);
                cbZA.setBackgroundResource(R.mipmap.circle);
                cbNPF.setBackgroundResource(R.mipmap.circle);
                cbNPL.setBackgroundResource(R.mipmap.circle);
            }
        });

        cbZA.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same pattern as the cbAZ handler, with code 2 and cbZA painted as chosen.
                DataManager.getInstance().setSortItem(2);
                DataManager.getInstance().setSortItemSelected(2);
                cbAZ.setBackgroundResource(R.mipmap.circle);
                cbZA.setBackgroundResource(R.mipmap.check_circle);
                cbNPF.setBackgroundResource(R.mipmap.circle);
                cbNPL.setBackgroundResource(R.mipmap.circle);
            }
        });

        cbNPF.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Code 3, with cbNPF painted as chosen and the other three cleared.
                DataManager.getInstance().setSortItem(3);
                DataManager.getInstance().setSortItemSelected(3);
                cbAZ.setBackgroundResource(R.mipmap.circle);
                cbZA.setBackgroundResource(R.mipmap.circle);
                cbNPF.setBackgroundResource(R.mipmap.check_circle);
                cbNPL.setBackgroundResource(R.mipmap.circle);
            }
        });

        cbNPL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Code 4, with cbNPL painted as chosen and the other three cleared.
                DataManager.getInstance().setSortItem(4);
                DataManager.getInstance().setSortItemSelected(4);
                cbAZ.setBackgroundResource(R.mipmap.circle);
                cbZA.setBackgroundResource(R.mipmap.circle);
                cbNPF.setBackgroundResource(R.mipmap.circle);
                cbNPL.setBackgroundResource(R.mipmap.check_circle);
            }
        });
        return v;
    }

    public void init(View v)
    {
        cbAZ = (CheckBox) v.findViewById(R.id.cbAZ);
        cbZA = (CheckBox) v.findViewById(R.id.cbZA);
        cbNPF = (CheckBox) v.findViewById(R.id.cbNPF);
        cbNPL = (CheckBox) v.findViewById(R.id.cbNPL);
    }

    /**
     * Both calls in this method cast getActivity() to BaseActivity, so the fragment must be hosted
     * by one.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle("Sort");
        ((BaseActivity) getActivity()).changeNavIcon();
        // reinit runs on every resume, after onCreateView has looked up the views, so the boxes
        // always match the stored selection when shown.
        reinit();
    }

    /**
     * Maps the stored codes 1 to 4 onto the four boxes. Any other value, such as 0 before any
     * choice, matches no branch and leaves the backgrounds as the layout defines them.
     */
    public void reinit()
    {
        if (DataManager.getInstance().getSortItemSelected() == 1)
        {
            cbAZ.setBackgroundResource(R.mipmap.check_circle);
            cbZA.setBackgroundResource(R.mipmap.circle);
            cbNPF.setBackgroundResource(R.mipmap.circle);
            cbNPL.setBackgroundResource(R.mipmap.circle);
        } else if (DataManager.getInstance().getSortItemSelected() == 2)
        {
            cbAZ.setBackgroundResource(R.mipmap.circle);
            cbZA.setBackgroundResource(R.mipmap.check_circle);
            cbNPF.setBackgroundResource(R.mipmap.circle);
            cbNPL.setBackgroundResource(R.mipmap.circle);
        } else if (DataManager.getInstance().getSortItemSelected() == 3)
        {
            cbAZ.setBackgroundResource(R.mipmap.circle);
            cbZA.setBackgroundResource(R.mipmap.circle);
            cbNPF.setBackgroundResource(R.mipmap.check_circle);
            cbNPL.setBackgroundResource(R.mipmap.circle);
        } else if (DataManager.getInstance().getSortItemSelected() == 4)
        {
            cbAZ.setBackgroundResource(R.mipmap.circle);
            cbZA.setBackgroundResource(R.mipmap.circle);
            cbNPF.setBackgroundResource(R.mipmap.circle);
            cbNPL.setBackgroundResource(R.mipmap.check_circle);
        }
    }
}
