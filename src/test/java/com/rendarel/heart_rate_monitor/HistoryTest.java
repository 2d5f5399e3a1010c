/*
 * Robolectric tests that write month files into the app's files directory, in the line format a
 * saved measurement uses, and then launch the activity. They check what the drawing thread
 * computes for the History charts, what the record list shows, and how editing or deleting a
 * record rewrites its file. The helpers build on each other. record and monthFile make the files,
 * openHistory and tap send touches to the drawing view, and draw renders the thread into a bitmap.
 * openRecordList goes from History to the list page and lays it out so its rows can be read.
 */
package com.rendarel.heart_rate_monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved records back on screen: the History page, the record list and a record's note. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Appends a record as MeasureFragment.saveRecord writes it, to the month file of its day. */
    static File record(Calendar day, int hour, int minute, int rate, String note) throws Exception {
        File file = monthFile(day);
        file.getParentFile().mkdirs();
        // Opened in append mode, so several records of one month go into one file in call order.
        // The format gives lines such as "03,07,05,060,rest", with the rate zero-padded to three
        // digits.
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(String.format(Locale.US, "%02d,%02d,%02d,%03d,%s%n", day.get(Calendar.DATE), hour, minute, rate, note));
        }
        return file;
    }

    static File monthFile(Calendar day) {
        // Calendar.MONTH counts from 0, so one is added: December gives "12". This builds the same
        // yyyy/MM/h_MM_yyyy.txt layout that loadRecords reads.
        String month = String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1);
        String year = String.valueOf(day.get(Calendar.YEAR));
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), year + "/" + month + "/h_" + month + "_" + year + ".txt");
    }

    static Calendar daysAgo(int days) {
        Calendar day = new GregorianCalendar();
        // Moves back whole days from now and keeps the current time of day; daysAgo(0) is today.
        day.add(Calendar.DATE, -days);
        return day;
    }

    static HeartRateSurfaceView.BallsThread openHistory() {
        HeartRateSurfaceView.BallsThread thread = HeartRateActivity.ballsThread;
        // A touch in the middle of the header row opens History, which sets modeWeek as the first
        // test asserts.
        MeasureTest.touch(HeartRateActivity.surfaceView, thread.width / 2f, thread.sectionHeight / 2f);
        return thread;
    }

    static void tap(HeartRateSurfaceView.BallsThread thread, float x, float y) {
        MeasureTest.touch(HeartRateActivity.surfaceView, x, y);
    }

    static Bitmap draw(HeartRateSurfaceView.BallsThread thread) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(thread.width, thread.height, Bitmap.Config.ARGB_8888);
        // Renders the thread's current frame into a bitmap the size of its surface, so single
        // pixels can be checked.
        StartApp.drawSurface(thread, new Canvas(bitmap));
        return bitmap;
    }

    static double[] slots(HeartRateSurfaceView.BallsThread thread, int count) {
        // Only the first count slots are compared, so whatever the array holds beyond them does
        // not affect the assertion.
        return Arrays.copyOf(thread.dailyValues, count);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyShowsDaysWeeksAndMonths() throws Exception {
        Calendar today = daysAgo(0);
        record(today, 8, 5, 60, "");
        record(today, 8, 40, 80, "");
        record(today, 20, 0, 100, "");
        record(daysAgo(1), 21, 30, 70, "");
        record(daysAgo(10), 7, 15, 90, "");
        FingertipCamera.launch();
        HeartRateSurfaceView.BallsThread thread = openHistory();
        int width = thread.width;
        // The tab row lies half a graph row below the header, the footer sits a font height below
        // the chart top, and the arrows sit three graph rows plus a font height down.
        float tabs = thread.sectionHeight + thread.myGraphRowHeight / 2f;
        float footer = thread.myChartTop + thread.myFontSize;
        float arrows = 3 * thread.myGraphRowHeight + thread.myFontSize;

        // Day: one slot an hour, the newest hour first
        assertTrue(HeartRateSurfaceView.modeWeek);
        // The slot index is 23 minus the hour, so 08:00 lands in slot 15. Its readings of 60 and
        // 80 show as 70, the average, which is statistic 0.
        assertEquals(70, thread.dailyValues[23 - 8], 0);
        assertEquals(100, thread.dailyValues[23 - 20], 0);
        // The day shown is today, so the forward arrow is disabled.
        assertFalse(thread.canGoForward);
        // the bar of the highest hour (20:00, bar 20 from the left) reaches the top of the chart
        Bitmap chart = draw(thread);
        // Bars are 1.5 slot widths apart starting at plotLeft, so this x is the middle of bar 20,
        // the 20:00 bar holding the day's highest value, 100.
        float barX = thread.plotLeft + 20 * thread.slotWidth * 1.5f + thread.slotWidth / 2;
        int ceilY = thread.graphBottom + thread.mySmallFontSize * 5 / 4;
        int floorY = thread.graphTop - thread.mySmallFontSize * 5 / 4 - thread.mySmallFontSize * 5 / 2;
        // The pixel halfway between the two heights must be the bar colour, which only a bar of
        // full height reaches.
        assertEquals(Color.rgb(242, 232, 75), chart.getPixel((int) barX, (ceilY + floorY) / 2));
        // the footer picks maximum, minimum, range and average again
        tap(thread, width * 3 / 8f, footer);
        assertEquals(80, thread.dailyValues[15], 0);
        tap(thread, width * 5 / 8f, footer);
        assertEquals(60, thread.dailyValues[15], 0);
        tap(thread, width * 7 / 8f, footer);
        assertEquals(20, thread.dailyValues[15], 0);
        // The range is maximum minus minimum per slot: 80 - 60 = 20 at 08:00, and 0 at 20:00,
        // which has a single reading.
        assertEquals(0, thread.dailyValues[3], 0);
        tap(thread, width / 8f, footer);
        assertEquals(0, thread.selectedStatistic);

        // the back arrow steps a day back, the forward arrow on again but never past today
        tap(thread, thread.myGraphLeft / 2f, arrows);
        // Yesterday's 21:30 reading of 70 lands in slot 23 - 21 = 2.
        assertEquals(70, thread.dailyValues[23 - 21], 0);
        assertTrue(thread.canGoForward);
        tap(thread, width - thread.myGraphLeft / 2f, arrows);
        // Back on today, the average statistic still gives 70 in slot 15.
        assertEquals(70, thread.dailyValues[15], 0);
        assertFalse(thread.canGoForward);
        // A second forward tap changes nothing: startDate stays on today.
        tap(thread, width - thread.myGraphLeft / 2f, arrows);
        assertEquals(today.get(Calendar.DATE), thread.startDate.get(Calendar.DATE));

        // Week and month: one slot a day, today first
        tap(thread, width / 2f, tabs);
        assertEquals(1, thread.viewType);
        // Slot 0 is today's average of 60, 80 and 100, which is 80; slot 1 is yesterday's 70; days
        // without records are 0.
        assertArrayEquals(new double[]{80, 70, 0, 0, 0, 0, 0}, slots(thread, 7), 0);
        draw(thread);
        // The tab at five sixths selects viewType 2. In that view the record from ten days back
        // sits in slot 10.
        tap(thread, width * 5 / 6f, tabs);
        assertEquals(2, thread.viewType);
        draw(thread);
        assertEquals(90, thread.dailyValues[10], 0);
        assertEquals(80, thread.dailyValues[0], 0);
        // The back arrow moves the window past that record, so slot 10 empties; the forward arrow
        // brings it back.
        tap(thread, thread.myGraphLeft / 2f, arrows);
        assertEquals(0, thread.dailyValues[10], 0);
        tap(thread, width - thread.myGraphLeft / 2f, arrows);
        assertEquals(90, thread.dailyValues[10], 0);

        // a press on the chart selects the slot under the finger
        float slotX = thread.plotLeft + (thread.plotRight - thread.plotLeft) * (29 - 10 + 0.5f) / 30;
        tap(thread, slotX, (thread.graphBottom + thread.graphTop) / 2f);
        assertTrue(thread.graphSel);
        // hitLocation counts slots from the left, oldest day first. Ten days back in the 30-slot
        // view is therefore 29 - 10 = 19, the slot whose centre slotX was computed for.
        assertEquals(29 - 10, thread.hitLocation);
        draw(thread);
    }

    @Test
    public void weeksReachAcrossMonthAndYearEnds() throws Exception {
        // The dates cross a year end (30 December to 2 January) and a month end in a non-leap year
        // (28 February to 1 March).
        record(new GregorianCalendar(2024, Calendar.DECEMBER, 30), 9, 0, 66, "");
        record(new GregorianCalendar(2025, Calendar.JANUARY, 2), 9, 0, 77, "");
        record(new GregorianCalendar(2025, Calendar.FEBRUARY, 28), 9, 0, 88, "");
        record(new GregorianCalendar(2025, Calendar.MARCH, 1), 9, 0, 99, "");
        FingertipCamera.launch();
        HeartRateSurfaceView.BallsThread thread = openHistory();

        // startDate is set directly instead of through the arrows; loadRangeData(0, 7) then gives
        // seven day slots counted back from it.
        thread.startDate = new GregorianCalendar(2025, Calendar.JANUARY, 3);
        // From 3 January: slot 1 is 2 January (77) and slot 4 is 30 December (66).
        assertArrayEquals(new double[]{0, 77, 0, 0, 66, 0, 0}, Arrays.copyOf(thread.loadRangeData(0, 7), 7), 0);
        thread.startDate = new GregorianCalendar(2025, Calendar.MARCH, 3);
        // From 3 March: slot 2 is 1 March (99) and slot 3 is 28 February (88), so no day is
        // skipped at February's end.
        assertArrayEquals(new double[]{0, 0, 99, 88, 0, 0, 0}, Arrays.copyOf(thread.loadRangeData(0, 7), 7), 0);
    }

    static RecyclerView openRecordList() {
        HeartRateSurfaceView.BallsThread thread = openHistory();
        // A tap near the right edge of the row below the header opens the record list page.
        tap(thread, thread.width - 5, thread.sectionHeight + thread.myGraphRowHeight + 5);
        assertTrue(MeasureTest.page(HeartRateActivity.getInstance()) instanceof RecordListFragment);
        RecyclerView list = (RecyclerView) HeartRateActivity.getInstance().findViewById(R.id.record_list);
        // RecyclerView makes no view holders until it is measured and laid out, so rows are read
        // only after relayout.
        relayout(list);
        return list;
    }

    static String rowText(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and this
        // line would then throw. Callers call relayout first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theRecordListShowsEveryRecordNewestFirst() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // a locale of the day-first group
            Locale.setDefault(new Locale("no", "NO"));
            record(new GregorianCalendar(2025, Calendar.NOVEMBER, 3), 7, 5, 60, "");
            record(new GregorianCalendar(2025, Calendar.DECEMBER, 1), 8, 0, 100, "");
            record(new GregorianCalendar(2025, Calendar.DECEMBER, 24), 18, 45, 190, "after a run");
            FingertipCamera.launch();
            RecyclerView list = openRecordList();

            // Three records in two month files give three rows: December's two, newest first, then
            // November's one.
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("190", rowText(list, 0, R.id.bpm));
            // The no locale falls in the day-first group. Three spaces come before the time, and
            // the note goes on a second line.
            assertEquals("24/12/2025   18:45\nafter a run", rowText(list, 0, R.id.m_tv_d_c));
            assertEquals("01/12/2025   08:00", rowText(list, 1, R.id.m_tv_d_c));
            assertEquals("03/11/2025   07:05", rowText(list, 2, R.id.m_tv_d_c));
            // rows take the zone colour of their rate for age 35 (maximum 185)
            int[] zones = {R.color.c7, R.color.c2, R.color.c1};
            for (int i = 0; i < 3; i++) {
                GradientDrawable background = (GradientDrawable) list.findViewHolderForAdapterPosition(i).itemView.getBackground();
                assertEquals(list.getContext().getColor(zones[i]), background.getColor().getDefaultColor());
            }
        } finally {
            // The default locale is shared by the whole process, so it is restored even when an
            // assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRecordsNoteChangesAndTheRecordGoes() throws Exception {
        Calendar november = new GregorianCalendar(2025, Calendar.NOVEMBER, 3);
        File older = record(november, 7, 5, 60, "rest");
        File month = record(new GregorianCalendar(2025, Calendar.DECEMBER, 1), 8, 0, 100, "");
        record(new GregorianCalendar(2025, Calendar.DECEMBER, 24), 18, 45, 120, "run, then stairs");
        // November's bytes are kept to show later that edits to December records never rewrite its
        // file.
        String olderText = new String(Files.readAllBytes(older.toPath()));
        FingertipCamera.launch();
        RecyclerView list = openRecordList();

        // Row 1 is the 1 December record, between 24 December and 3 November.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.note_edit).setText("cold\nmorning");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_save).performClick();
        relayout(list);
        assertTrue(rowText(list, 1, R.id.m_tv_d_c).endsWith("\ncold morning"));
        // The December file is rewritten oldest first. The newline became a space, and the note
        // with a comma stays whole as the last field.
        assertEquals(Arrays.asList("01,08,00,100,cold morning", "24,18,45,120,run, then stairs"), Files.readAllLines(month.toPath()));

        // an empty note is allowed: the row then has one line
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.note_edit).setText("");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_save).performClick();
        relayout(list);
        assertFalse(rowText(list, 0, R.id.m_tv_d_c).contains("\n"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.note_delete).performClick();
        relayout(list);
        // Deleting row 1 (1 December) leaves 24 December and 3 November.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("120", rowText(list, 0, R.id.bpm));
        // bpm keeps the zero-padded text from the file.
        assertEquals("060", RecordListFragment.records.get(1).bpm);
        List<String> left = Files.readAllLines(month.toPath());
        // The 24 December line keeps the empty note saved above, hence the trailing comma.
        assertEquals(Arrays.asList("24,18,45,120,"), left);
        // Only the month of the deleted record is written, so November's file is unchanged.
        assertEquals(olderText, new String(Files.readAllBytes(older.toPath())));
    }

    static void relayout(RecyclerView list) {
        FingertipCamera.idle();
        list.measure(0, 0);
        // Fixed bounds of 320 by 2000 pixels give every row of these small lists room to be laid
        // out.
        list.layout(0, 0, 320, 2000);
    }
}
