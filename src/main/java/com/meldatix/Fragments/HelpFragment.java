/*
 * Lists eleven help topics and, on a tap, shows the chosen topic's text in a dialog. onCreateView
 * picks a help-text asset by the device language (Spanish, German, Italian, or English otherwise),
 * reads it line by line into one string and splits it into per-topic entries. The click handler
 * indexes those entries by row position. Row titles and dialog headings come from one of four
 * parallel arrays chosen by the same language test, so the arrays and the split text must line up
 * position for position. Dialog text is drawn in a custom typeface loaded from the assets.
 */
package com.meldatix.Fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldatix.Activities.BaseActivity;
import com.meldatix.R;
import com.meldatix.Utils.CustomTFSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class HelpFragment extends Fragment {

    private Typeface face;
    /**
     * Four parallel arrays of eleven headings each; index n in every language names the same topic
     * and the n-th entry of the help text.
     */
    String[] contents = {"How to use Amazing 3D map", "Know Traffic Updates in Routes", "Change Map Style", "How To Search", "Remind Me Notifications", "Free Search For Any Keyword", "Customizing categories on Home page", "Augmented Reality (AR)", "Speech Recognition", "Map with Shortest Path", "See Results in Either List or Map"};
    String[] contents_es = {"C\u00f3mo utilizar un mapa Amazing 3D", "Conozca Actualizaciones de tr\u00e1nsito en las rutas", "Cambiar estilo del mapa", "C\u00f3mo buscar", "Remind Me Notificaciones", "B\u00fasqueda libre para cualquier palabra clave", "Personalizaci\u00f3n de las categor\u00edas en la p\u00e1gina Inicio", "Realidad Aumentada (RA)", "Reconocimiento de voz", "Mapa con la ruta m\u00e1s corta", "Ver resultados en cualquiera de las listas o mapas"};
    String[] contents_de = {"Wie Amazing 3D-Karte (neu) verwenden ", "Know Verkehr Updates in Routen (neu)", "Change Map-Stil (neu) ", "Wie suchen ", "Remind Me Benachrichtigungen ", "Kostenlose Suche nach einem beliebigen Stichwort", "Anpassen Kategorien auf Startseite ", "Augmented Reality (AR)", "Spracherkennung", "Karte mit Shortest Path", "Siehe Ergebnisse in Entweder-Liste oder Karte"};
    String[] contents_it = {"Come utilizzare la mappa Amazing 3D", "Conoscere traffico Aggiornamenti in Routes", "Cambia Stile mappa", "Come Ricercare ", "Remind Me Notifiche", "Ricerca libera per ogni parola chiave", "Personalizzazione categorie su Home page", "Augmented Reality (AR)", "riconoscimento vocale", "Mappa con Shortest Path", "Vedi i Risultati in entrambi gli elenchi o Map"};


    /**
     * Per-topic help bodies, split from the asset text and indexed by list position.
     */
    String[] listcontents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Loaded once per view creation and reused by showDialog for every span.
        face = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirLTStd-Medium.otf");


        StringBuffer data = new StringBuffer(0);
        try {
            InputStream helpdetails;
            // Compared against the bare language code, so any Spanish region ("es") picks the
            // Spanish file.
            if (Locale.getDefault().getLanguage().equals("es")) {
                helpdetails = getActivity().getAssets().open("detailtext_es.txt");
                BufferedReader reader;

                reader = new BufferedReader(new InputStreamReader(helpdetails));
                String line = "";

                // readLine strips line endings, so "\n" is appended back; "Step one\n|Step two\n"
                // then splits into "Step one\n" and "Step two\n".
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                    data.append("\n");
                }
            } else if (Locale.getDefault().getLanguage().equals("de")) {
                helpdetails = getActivity().getAssets().open("detailtext_de.txt");
                BufferedReader reader;

                reader = new BufferedReader(new InputStreamReader(helpdetails));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    data.append(line);
                    data.append("\n");
                }
            } else if (Locale.getDefault().getLanguage().equals("it")) {
                helpdetails = getActivity().getAssets().open("detailtext_it.txt");
                BufferedReader reader;

                reader = new BufferedReader(new InputStreamReader(helpdetails));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    data.append(line);
                    data.append("\n");
                }
            } else {
                helpdetails = getActivity().getAssets().open("detailtext.txt");
                BufferedReader reader;

                reader = new BufferedReader(new InputStreamReader(helpdetails));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    data.append(line);
                    data.append("\n");
                }
            }
            // Closed once after whichever branch ran, since each branch opens exactly one stream.
            helpdetails.close();
        } catch (IOException e) {
            // On a read failure data stays empty, and the split then yields one empty entry.
            e.printStackTrace();
        }

        // Help entries in the asset file are separated by '|'
        listcontents = data.toString().split("\\|");


        ListView lv = (ListView) view.findViewById(R.id.lv1);
        // The adapter draws its headings from the language arrays, while the click handler reads
        // bodies from listcontents.
        MyCustomAdapter adapter = new MyCustomAdapter(getActivity(), R.layout.help, contents);

        lv.setAdapter(adapter);
        // Fast scroll lets the thumb jump along the list.
        lv.setFastScrollEnabled(true);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row position indexes both the body and the heading; for example, a German
                // tap on the third row uses listcontents[2] with contents_de[2].
                String data = listcontents[position];
                String heading;

                if (Locale.getDefault().getLanguage().equals("es")) {
                    heading = contents_es[position];
                } else if (Locale.getDefault().getLanguage().equals("de")) {
                    heading = contents_de[position];
                } else if (Locale.getDefault().getLanguage().equals("it")) {
                    heading = contents_it[position];
                } else {
                    heading = contents[position];
                }

                showDialog(heading, data);

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setActionbarTitle(getString(R.string.howToUse));
    }

    /**
     * An inner (non-static) class, so it can read the outer arrays and call getActivity().
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int layoutId, String[] models) {
            // Passes the outer English contents array to the base class, so the row count is
            // eleven in every language; getView swaps only the shown text.
            super(context, layoutId, contents);

            System.out.println("language" + Locale.getDefault().getLanguage());


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates R.layout.row for the row it returns.
            View row = getActivity().getLayoutInflater().inflate(R.layout.row, parent, false);

            TextView tvHelpContents = (TextView) row.findViewById(R.id.helpcontents);
            final TextView tvStepCount = (TextView) row.findViewById(R.id.tv_step_count);
            // Numbering is one-based: position 0 shows "1".
            tvStepCount.setText(String.valueOf(position + 1));
            System.out.println("Lang :" + Locale.getDefault().getLanguage());


            // Uses the same language test as the click handler, so row titles match the dialog
            // heading.
            if (Locale.getDefault().getLanguage().equals("es")) {
                tvHelpContents.setText(contents_es[position]);

            } else if (Locale.getDefault().getLanguage().equals("de")) {
                tvHelpContents.setText(contents_de[position]);

            } else if (Locale.getDefault().getLanguage().equals("it")) {
                tvHelpContents.setText(contents_it[position]);

            } else {
                tvHelpContents.setText(contents[position]);

            }

            return row;
        }
    }

    /**
     * Wraps the title and message in the custom-typeface span over their full length, so the
     * dialog text uses face.
     */
    private void showDialog(String label, String msg) {
        AlertDialog.Builder alert;
        CustomTFSpan customTFSpan = new CustomTFSpan(face);
        SpannableString sbTitle = new SpannableString(label);
        sbTitle.setSpan(customTFSpan, 0, sbTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString sbMessage = new SpannableString(msg);
        sbMessage.setSpan(customTFSpan, 0, sbMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString sbproceed = new SpannableString("PROCEED");
        sbproceed.setSpan(customTFSpan, 0, sbproceed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        SpannableString sbcancel = new SpannableString("CANCEL");
        sbcancel.setSpan(customTFSpan, 0, sbcancel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only a title and message are set, so the dialog has no buttons and closes by back press
        // or an outside tap.
        alert = new AlertDialog.Builder(getContext())
                .setTitle(sbTitle)
                .setMessage(sbMessage);
        alert.create().show();

    }

}
