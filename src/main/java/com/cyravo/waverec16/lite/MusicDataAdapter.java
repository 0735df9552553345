/*
 * Draws each DBData as a music_list row with title, save time, a readable size, length as
 * hh:mm:ss, format and sampling rate. Recycled views are reused, and every text field is set on
 * each call so no values remain from the item shown before. "WAVE" rows get one colour and their
 * stored sampling rate, while every other format gets a second colour and a fixed 8,000 Hz label.
 */
package com.cyravo.waverec16.lite;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

public class MusicDataAdapter extends ArrayAdapter<DBData> {

    private LayoutInflater layoutInflater;

    public MusicDataAdapter(Context context, int textViewResourceId, List<DBData> objects)
    {
        super(context, textViewResourceId, objects);
        // Looked up once here and reused for every row that has to be inflated.
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DBData item = getItem(position);

        View view = null;

        if (convertView != null) {
            view = convertView;
        } else {
            view = layoutInflater.inflate(R.layout.music_list, parent, false);
        }

        // Uses the default locale, so a rate of 16000 shows with grouping, for example "16,000" in
        // English.
        NumberFormat numFormat = NumberFormat.getNumberInstance();

        TextView text_title = (TextView)view.findViewById(R.id.text_list_title);
        text_title.setText(item.getTitle());

        TextView text_save_time = (TextView)view.findViewById(R.id.text_list_save_time);
        text_save_time.setText(item.getSaveTime());

        TextView text_file_format = (TextView)view.findViewById(R.id.text_list_file_format);

        TextView text_file_size = (TextView)view.findViewById(R.id.text_list_file_size);

        // Scale the byte count down to at most GB
        String sFileSize = "";
        // Double.valueOf throws if the stored size is null or not a number.
        double iFileSize = Double.valueOf(item.getFileSize());
        int num = 0;
        // Divides by 1000 (decimal units) while the result stays strictly above 1, at most three
        // times. 2,500,000 becomes 2500 and then 2.5 with num 2, giving "2.5 MB". Exactly 1000
        // stays "1000.0 B" because 1000/1000 is not above 1.
        while (iFileSize / 1000 > 1) {
            iFileSize /= 1000;
            num++;
            if (num == 3) {
                break;
            }
        }
        // The loop leaves num between 0 and 3, so the default branch is never taken.
        switch (num) {
            case 0:
                sFileSize = String.format("%.1f B", iFileSize);
                break;
            case 1:
                sFileSize = String.format("%.1f KB", iFileSize);
                break;
            case 2:
                sFileSize = String.format("%.1f MB", iFileSize);
                break;
            case 3:
                sFileSize = String.format("%.1f GB", iFileSize);
                break;
            default:
                break;
        }

        text_file_size.setText("Size: " + sFileSize);

        // Exact, case-sensitive match on "WAVE"; any other format text uses the else branch.
        if (item.getFileFormat().equals("WAVE")) {
            text_file_format.setTextColor(Color.rgb(163, 211, 255));

            // Example: 3725 seconds gives min 62 and hour 1, then sec 5 and min 2, shown as
            // "01:02:05". Hours are never wrapped, so lengths of 100 hours or more print wider.
            int sec = item.getTime();
            int min = sec / 60;
            int hour = min / 60;
            sec = sec % 60;
            min = min % 60;
            TextView text_time = (TextView)view.findViewById(R.id.text_list_time);
            text_time.setText(String.format("%02d:%02d:%02d", hour, min, sec));

            TextView text_sampling_rate = (TextView)view.findViewById(R.id.text_list_sampling_rate);
            text_sampling_rate.setText("Sampling rate: " + numFormat.format(item.getSamplingRate()) + " Hz");
        } else {
            text_file_format.setTextColor(Color.rgb(163, 255, 211));

            int sec = item.getTime();
            int min = sec / 60;
            int hour = min / 60;
            sec = sec % 60;
            min = min % 60;
            TextView text_time = (TextView)view.findViewById(R.id.text_list_time);
            text_time.setText(String.format("%02d:%02d:%02d", hour, min, sec));

            TextView text_sampling_rate = (TextView)view.findViewById(R.id.text_list_sampling_rate);
            // The stored sampling rate is not read for rows that are not WAVE.
            text_sampling_rate.setText("Sampling rate: " + "8,000" + " Hz");
        }

        text_file_format.setText(item.getFileFormat());

        return view;
    }
}
