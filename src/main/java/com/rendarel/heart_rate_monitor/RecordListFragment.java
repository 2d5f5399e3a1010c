/*
 * Builds the record list page. Each time the view is created it picks the date-format group for
 * the default locale, reads every month file into HeartRateRecord objects and gives them to a
 * HeartRateAdapter whose click listener opens ItemActionDialog. The static fields are shared
 * state. The adapter is built over records and then handed the loaded list through setRecords.
 * localeGroup chooses which of the static formats applies, as its own comment lists.
 */
package com.rendarel.heart_rate_monitor;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// The record list (mxf05): every saved record, newest first; a click opens ItemActionDialog
public class RecordListFragment extends Fragment
{
    /**
     * Static, so it outlives any one fragment view and other classes can read it. The tests read
     * RecordListFragment.records directly.
     */
    public static List<HeartRateRecord> records = new ArrayList<>();

    // 1: dd/MM/yyyy, 2: yyyy/MM/dd, 3: MM/dd/yyyy, 0: the locale's own format
    public static int localeGroup = 0;
    /**
     * Each format is fixed to an English US locale, so digits and separators stay the same on
     * every device; only the field order varies, through localeGroup.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("en", "US"));
    public static DateFormat yearFirstDateFormat = new SimpleDateFormat("yyyy/MM/dd", new Locale("en", "US"));
    public static DateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy", new Locale("en", "US"));
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("en", "US"));

    @Override
    public View onCreateView(LayoutInflater inflate,
                             ViewGroup currentContainer,
                             Bundle savedInstanceState)
    {
        View rlv = inflate.inflate(R.layout.mxf05, currentContainer, false);
        // Recomputed on each view creation, so a locale change shows the next time the page is
        // built. Locale.toString gives forms such as no_NO, which findLocaleGroup matches by
        // prefix.
        localeGroup = findLocaleGroup(Locale.getDefault().toString());
        // The listener starts as null and is set just below, because the anonymous listener needs
        // the final adapter reference to pass on to the dialog.
        final HeartRateAdapter adapter = new HeartRateAdapter(records, null);
        adapter.listener = new HeartRateAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position, HeartRateRecord record)
            {
                // The position is not passed on: the dialog's buttons act on
                // ItemActionDialog.selectedPosition, and the record is used only for its current
                // note.
                ItemActionDialog.show(getActivity(), adapter, record);
            }
        };
        // Files are read on the main thread each time the view is created, so the list shows
        // whatever ItemActionDialog last wrote.
        adapter.setRecords(loadRecords());
        RecyclerView recyclerView = (RecyclerView) rlv.findViewById(R.id.record_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return rlv;
    }

    // The same locale lists as BallsThread.formatDate
    public static int findLocaleGroup(String myLoc)
    {
        // Groups are checked in order and the first matching prefix wins. For example "no_NO"
        // matches "no" in the first group and returns 1. A locale that matches nothing returns 0.
        String[][] groups = new String[][]{
                {"az", "bn", "bs", "gl", "gu", "hy", "is", "ka", "kk", "km", "kn", "lo", "mk", "mr", "my", "no", "pa", "sq", "te", "uz"},
                {"eu", "mn", "si", "ta"},
                {"ky", "ml", "ne", "tl", "ur"}};
        for( int g = 0; g < groups.length; g++)
        {
            for( String prefix : groups[g])
            {
                if( myLoc.startsWith(prefix)) return g + 1;
            }
        }
        return 0;
    }

    // Reads filesDir/yyyy/MM/h_MM_yyyy.txt files, newest month first and each file's lines
    // newest first, as exportCsv orders them
    public List<HeartRateRecord> loadRecords()
    {
        List<HeartRateRecord> list = new ArrayList<>();
        for( File file : HeartRateActivity.listRecordFiles(getActivity()))
        {
            // Year and month come from the two parent directory names, not from the file's lines,
            // which hold only day and time.
            String month = file.getParentFile().getName();
            String year = file.getParentFile().getParentFile().getName();
            List<HeartRateRecord> fileRecords = new ArrayList<>();
            try
            {
                // If reading throws, the exception is printed and the lines already parsed are
                // still added below.
                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                String line;
                while( (line = bufferedReader.readLine()) != null)
                {
                    // DD,HH,mm,rate,note: the note may hold commas itself
                    String[] s = line.split(",", 5);
                    // Lines with fewer than four fields are skipped; with exactly four, the note
                    // is empty. For example, "24,18,45,120,run, then stairs" gives 24, 18, 45, 120
                    // and "run, then stairs".
                    if( s.length < 4) continue;
                    fileRecords.add(new HeartRateRecord(year, month, s[0], s[1], s[2], s[3], s.length > 4 ? s[4] : ""));
                }
                bufferedReader.close();
            }
            catch( Exception e)
            {
                e.printStackTrace();
            }
            // Files hold lines oldest first, either appended in time order or written after
            // writeMonthFile's reverse. Reversing here puts each month newest first.
            Collections.reverse(fileRecords);
            list.addAll(fileRecords);
        }
        return list;
    }
}
