package com.rendarel.heart_rate_monitor;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Changes the note of a record in the list, or deletes the record, and writes its month file again
public class ItemActionDialog
{
    // Set by HeartRateAdapter after its listener has run, so it is read when a button is pressed
    public static int selectedPosition = 0;

    public static void show(Context context, final HeartRateAdapter adapter, HeartRateRecord record)
    {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mxf06, null, false);
        final EditText noteEdit = (EditText) layout.findViewById(R.id.note_edit);
        noteEdit.setText(record.note);
        layout.findViewById(R.id.note_save).setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeartRateRecord changed = adapter.records.get(selectedPosition);
                // Newlines become spaces so one record stays on one line of the file
                adapter.updateNote(selectedPosition, noteEdit.getText().toString().replace("\n", " "));
                writeMonthFile(v.getContext(), adapter.records, changed.year, changed.month);
                dialog.dismiss();
            }
        });
        layout.findViewById(R.id.note_delete).setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeartRateRecord removed = adapter.records.get(selectedPosition);
                adapter.removeItem(selectedPosition);
                writeMonthFile(v.getContext(), adapter.records, removed.year, removed.month);
                dialog.dismiss();
            }
        });
        dialog.setView(layout);
        dialog.show();
    }

    // Writes the month's records, oldest first, as DD,HH,mm,rate,note lines
    public static void writeMonthFile(Context context, List<HeartRateRecord> records, String year, String month)
    {
        List<HeartRateRecord> monthRecords = new ArrayList<>();
        for( HeartRateRecord r : records)
        {
            if( r.year.equals(year) && r.month.equals(month)) monthRecords.add(r);
        }
        // the list holds them newest first
        Collections.reverse(monthRecords);
        File file = new File(context.getFilesDir() + File.separator + year + File.separator + month, "h_" + month + "_" + year + ".txt");
        String lineSeparator = System.getProperty("line.separator");
        try
        {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            for( HeartRateRecord r : monthRecords)
            {
                out.write(r.day + "," + r.hour + "," + r.minute + "," + r.bpm + "," + r.note + lineSeparator);
            }
            out.close();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }
}
