/*
 * Stand-in for the augmented-reality library's Demo activity (a camera view with the places drawn
 * over it by the device's sensors), which is not served from a Maven repository: it lists the names
 * of the places it receives in the extra "places".
 */
package jwetherell.augmented_reality.augmented_reality.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldatix.Pojo.BeanPlace;

import java.util.ArrayList;
import java.util.List;

public class Demo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<String>();
        List<?> places = (List<?>) getIntent().getSerializableExtra("places");
        if (places != null) {
            for (Object place : places) {
                names.add(((BeanPlace) place).getPlaceName());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
