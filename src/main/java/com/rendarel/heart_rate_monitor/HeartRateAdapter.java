package com.rendarel.heart_rate_monitor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

// класс HeartRateAdapter (см. RecordListFragment) расширяет класс RecyclerView.Adapter<HeartRateAdapter.ViewHolder>
public class HeartRateAdapter extends RecyclerView.Adapter<HeartRateAdapter.ViewHolder>
{
    int maxHeartRate = 0;
    /**
     * Overwritten for each row in onBindViewHolder just before getZoneColor reads it.
     */
    int heartRate = 68;
    /**
     * Set in onCreateViewHolder, so getZoneColor needs at least one holder to have been created.
     */
    private Context context;

    // список записей
    public List<HeartRateRecord> records;

    public OnItemClickListener listener;

    // интерфейс OnItemClickListener из позиции (используется OnItemClickListener listener)
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position, HeartRateRecord record);
    }

    // удаляет запись по позиции
    public  void removeItem( int position)
    {
        // используем try, чтобы при неверном индексе не вылетало
        try
        {
            // An out-of-range position is ignored, and the list is still refreshed.
            records.remove( position);
        }
        catch( IndexOutOfBoundsException hr)
        {
            // ничего не делаем
            ;
        }

        // обновляем список
        notifyDataSetChanged();
    } // public void removeItem( int position)

    // updateNote
    public void updateNote( int position, String str)
    {
        // get record for change note
        HeartRateRecord record = this.records.get( position);
        // update note
        record.note = str;
        // push changed rec
        this.records.set( position, record);

        // обновляем список
        notifyDataSetChanged();
    } // public void updateNote( int position, String str)

    // public void setRecords( List<HeartRateRecord> value)
    public void setRecords( List<HeartRateRecord> value)
    {
        // The same list object is shared with RecordListFragment.records, so changes through
        // either are seen by both.
        this.records = value;
        // передаём для использования в классе RecordListFragment
        RecordListFragment.records = value;
        // notifyDataSetChanged() - событие, которое заставляет адаптер получить данные по новой
        notifyDataSetChanged();
    }

    // public HeartRateAdapter( List<HeartRateRecord> value, OnItemClickListener listener)
    public HeartRateAdapter( List<HeartRateRecord> value, OnItemClickListener listener)
    {
        this.records = value;
        this.listener = listener;

        // максимальный пульс - 220 минус возраст, в пределах от 120 до 200
        if( (220 - HeartRateActivity.age) > 200)
            maxHeartRate = 200;
        else
        {
            // The same 120..200 clamp as the zone chart, computed once here; a later change of age
            // does not affect this adapter.
            maxHeartRate = (220 - HeartRateActivity.age);
            if( (220 - HeartRateActivity.age) < 120) maxHeartRate = 120;
        }
    } // public HeartRateAdapter( List<HeartRateRecord> value, OnItemClickListener listener)

    // переопределяемые методы
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType)
    {
        // создаём представление строки из макета mxf01 и оборачиваем его в ViewHolder
        View vh = LayoutInflater.from(parent.getContext()).inflate(R.layout.mxf01, parent, false);
        final ViewHolder viewHolder = new ViewHolder(vh);
        // save context
        context = parent.getContext();
        vh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // The position is read at click time. The listener runs before selectedPosition is
                // updated, so during the call it still holds the previous value.
                listener.onItemClick(view, viewHolder.getLayoutPosition(), records.get(viewHolder.getLayoutPosition()));
                ItemActionDialog.selectedPosition = viewHolder.getLayoutPosition();
            }
        });
        return viewHolder;
    } // onCreateViewHolder


    @Override
    public void onBindViewHolder(ViewHolder dataProvider, int itemNum)
    {
        try
        {
            // Any exception in this block, such as a non-numeric bpm, ends binding for the row;
            // views set before it keep their new values.
            heartRate = Integer.parseInt(records.get(itemNum).bpm);
            dataProvider.bpmView.setText(Integer.toString(heartRate));
            final GradientDrawable tempGradientDrawableF = (GradientDrawable)dataProvider.itemView.getBackground().mutate();
            tempGradientDrawableF.setColor( getZoneColor());

            // note must be in same rec with date
            String note = records.get( itemNum).note;
            // An empty note adds nothing; otherwise the note goes on its own line under the date.
            note = note.equals( "") ? "" : "\n" + note;

            String recordStr = formatDateTime( records.get( itemNum).year, records.get( itemNum).month,
                    records.get( itemNum).day, records.get( itemNum).hour,
                    records.get( itemNum).minute, RecordListFragment.localeGroup)
                    + note;
            dataProvider.dateView.setText( recordStr);
        }
        catch( Exception e){; }

    } // onBindViewHolder

    @Override
    public int getItemCount()
    {
        // кол-во записей в списке
        return records.size();
    }

    // форматирует дату и время записи по группе локали
    public static String formatDateTime( String strYear, String strMonth, String strDay,
                                         String strHourOfDay, String strMinute, int localeGroup)
    {
        // Seconds and milliseconds keep the current time's values, because set() does not touch
        // them.
        Calendar calendar = new GregorianCalendar();
        // месяцы в Calendar начинаются с 0
        calendar.set( Integer.parseInt(strYear), Integer.parseInt(strMonth) - 1, Integer.parseInt(strDay),
                Integer.parseInt(strHourOfDay), Integer.parseInt(strMinute));
        Date cd = calendar.getTime();

        // Groups 1–3 use the formats from RecordListFragment; any other value falls back to the
        // system medium date and short time, separated by three spaces.
        if (localeGroup == 1)
            return RecordListFragment.dateFormat.format(cd) + "   " + RecordListFragment.timeFormat.format(cd);
        if (localeGroup == 2)
            return RecordListFragment.yearFirstDateFormat.format(cd) + "   " + RecordListFragment.timeFormat.format(cd);
        if (localeGroup == 3)
            return RecordListFragment.usDateFormat.format(cd) + "   " + RecordListFragment.timeFormat.format(cd);
        else
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(cd) + "   " + DateFormat.getTimeInstance(DateFormat.SHORT).format(cd);

    } // formatDateTime

    // getZoneColor()
    public int getZoneColor()
    {
        // Thresholds match the chart's percentages. With a max of 190: below 95 is c1, below 114
        // is c2, below 133 is c3, below 152 is c4, below 171 is c5, below 190 is c6, else c7.
        if( heartRate < (double)maxHeartRate*0.5)
        {
            return context.getResources().getColor(R.color.c1);
        }
        if( heartRate < (double)maxHeartRate*0.6)
        {
            return context.getResources().getColor(R.color.c2);
        }
        if( heartRate < (double)maxHeartRate*0.7)
        {
            return context.getResources().getColor(R.color.c3);
        }
        if( heartRate < (double)maxHeartRate*0.8)
        {
            return context.getResources().getColor(R.color.c4);
        }
        if( heartRate < (double)maxHeartRate*0.9)
        {
            return context.getResources().getColor(R.color.c5);
        }
        if( heartRate < maxHeartRate)
        {
            return context.getResources().getColor(R.color.c6);
        }
        else
            return context.getResources().getColor(R.color.c7);
    } // getZoneColor()

    /**
     * Caches the bpm and date text views of one row so binding does not look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView bpmView = null;
        public TextView dateView = null;
        public ViewHolder(View view)
        {
            super(view);
            bpmView = (TextView) view.findViewById(R.id.bpm);
            dateView = (TextView) view.findViewById(R.id.m_tv_d_c);
        }

    } // конец класса
}
