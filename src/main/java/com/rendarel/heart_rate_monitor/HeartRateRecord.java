/*
 * Holds one saved measurement: the date parts, bpm and note are strings, and the id and timestamp
 * stay 0 until their setters run.
 */
package com.rendarel.heart_rate_monitor;

// класс HeartRateRecord (используется HeartRateAdapter public List<HeartRateRecord> records)
public class HeartRateRecord
{
    // поля
    private long id;
    private long timestamp;
    /**
     * HeartRateAdapter reads these fields directly, parsing the date parts and bpm with
     * Integer.parseInt, and its updateNote overwrites note in place.
     */
    public String year, month, day, hour, minute, bpm, note;

    // конструктор HeartRateRecord
    public HeartRateRecord( String year, String month, String day, String hour, String minute, String bpm, String note)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.bpm = bpm;
        this.note = note;
    }

    // сеттер
    public void setId( long id)
    {
        this.id = id;
    }

    // геттер
    public long getId()
    {
        return id;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    // геттер
    public long getTimestamp()
    {
        return timestamp;
    }

    // конец класса HeartRateRecord
}
