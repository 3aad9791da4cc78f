/*
 * Reads the stored packet list once, when the activity is created, and turns each packet into a
 * two-line row. The first line is the time converted by Utilities.longToTimestamp; the second
 * shows both temperatures to three decimals with the unit that the display mode maps to. A failed
 * read is logged and leaves the list empty.
 */
package com.taltetia.taltetia919interface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Lists the readings kept in "datapackets.context": time, temperature 1, temperature 2 and unit.
 */
public class DataPacketActivity extends AppCompatActivity {
    private static final String TAG = DataPacketActivity.class.getSimpleName();

    private static final String TEXT1 = "TEXT1";
    private static final String TEXT2 = "TEXT2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_packet);
        getSupportActionBar().setTitle(R.string.action_view_stored_readings);

        // Stays null if the read throws, so the loop below is skipped and no rows appear.
        LinkedList<DataPacket> packets = null;
        try {
            packets = (LinkedList<DataPacket>) Utilities.readObject(this, "datapackets.context");
        } catch (IOException e) {
            Log.e(TAG, "IOException when deserializing Data Packets");
        }

        List<Map<String, String>> items = new ArrayList<>();
        if (packets != null) {
            for (DataPacket packet : packets) {
                Map<String, String> item = new HashMap<>();
                item.put(TEXT1, Utilities.longToTimestamp(packet.getDateTime()));
                // Example in an English locale: 21.5 and 22.25 with mode 2 give "T1 21.500 °F
                // T2 22.250 °F".
                item.put(TEXT2, String.format("T1 %.3f %s    T2 %.3f %s", packet.getTemperature1(), unit(packet),
                        packet.getTemperature2(), unit(packet)));
                items.add(item);
            }
        }

        ((ListView) findViewById(R.id.listViewDataPackets)).setAdapter(new SimpleAdapter(this, items,
                android.R.layout.simple_list_item_2, new String[]{TEXT1, TEXT2},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * The unit of the packet's display mode: 0 or 1 Celsius, 2 Fahrenheit, 4 Kelvin.
     */
    private static String unit(DataPacket packet) {
        switch (packet.getDisplayMode()) {
            case 0:
            // Mode 0 falls through to the Celsius case, and any code not listed gets an empty
            // unit.
            case TemperatureUnits.C:
                return "\u00B0C";
            case TemperatureUnits.F:
                return "\u00B0F";
            case TemperatureUnits.K:
                return "K";
            default:
                return "";
        }
    }
}
