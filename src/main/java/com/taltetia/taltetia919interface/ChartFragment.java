/*
 * Draws the axes inside a margin and then two paths on one shared vertical scale, with readings
 * spaced evenly across the width. The view reads the activity's list anew on each draw, so a
 * packet that has arrived shows up once onBLEDataAvailable invalidates the view. Resuming asks the
 * activity to start readings, and attaching reports this screen's drawer position.
 */
package com.taltetia.taltetia919interface;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Plots the readings the phone holds (MainActivity.getDataPackets()), temperature 1 in red and
 * temperature 2 in blue, in stored order; redrawn when a data packet arrives.
 */
public class ChartFragment extends BLEFragment {

    /**
     * Only values from this characteristic trigger a redraw; other UUIDs are ignored.
     */
    private static final String DATA_PACKET_UUID = "965fde68-9576-968b-714b-9a4fcd6aa476";

    private ChartView mChart;

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view keeps the activity so every draw sees its current packet list.
        mChart = new ChartView(getActivity(), (MainActivity) getActivity());
        return mChart;
    }

    @Override
    public void onResume() {
        // Runs each time this screen returns to the foreground, after the superclass call, so
        // readings restart whenever the chart is shown.
        super.onResume();
        ((MainActivity) getActivity()).kickoffReadings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.POSITION_CHART);
    }

    @Override
    void onBLEDataAvailable(String data, String uuid) {
        // MainActivity has already added the packet to its list.
        if (uuid.equals(DATA_PACKET_UUID) && mChart != null) {
            // invalidate only schedules onDraw, which then reads the whole list again.
            mChart.invalidate();
        }
    }

    @Override
    void onBLEServicesDiscovered(List<BluetoothGattService> gattServices) { }

    @Override
    void onBLEConnect() { }

    @Override
    void onBLEDisconnect() { }

    @Override
    public void onBLEPermissionGranted() { }

    @Override
    public void onBLEPermissionDenied() { }

    private static class ChartView extends View {
        private static final float MARGIN = 16;

        private final MainActivity mMain;
        private final Paint mAxisPaint = new Paint();
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChartView(Context context, MainActivity main) {
            super(context);
            mMain = main;
            setBackgroundColor(Color.WHITE);
            mAxisPaint.setColor(Color.DKGRAY);
            mAxisPaint.setStrokeWidth(2);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float left = MARGIN;
            // The plot area is the view minus MARGIN on every side. Screen y grows downward, so
            // bottom is the largest y.
            float bottom = getHeight() - MARGIN;
            float width = getWidth() - 2 * MARGIN;
            float height = getHeight() - 2 * MARGIN;
            canvas.drawLine(left, bottom, left + width, bottom, mAxisPaint);
            canvas.drawLine(left, bottom, left, bottom - height, mAxisPaint);

            List<DataPacket> packets = mMain.getDataPackets();
            if (packets.isEmpty()) {
                return;
            }

            // Both channels share one scale, from the lowest to the highest reading.
            float min = Float.MAX_VALUE;
            // -MAX_VALUE is used rather than Float.MIN_VALUE, because MIN_VALUE is the smallest
            // positive float.
            float max = -Float.MAX_VALUE;
            for (DataPacket packet : packets) {
                min = Math.min(min, Math.min(packet.getTemperature1(), packet.getTemperature2()));
                max = Math.max(max, Math.max(packet.getTemperature1(), packet.getTemperature2()));
            }
            // Equal readings give a range of 1 so the division below stays defined, and every
            // point then lies on the bottom axis.
            float range = (max > min) ? max - min : 1;
            // E.g. width 300 with 4 packets gives step 100 and x offsets 0, 100, 200 and 300; a
            // single packet gives step 0.
            float step = (packets.size() > 1) ? width / (packets.size() - 1) : 0;

            Path path1 = new Path();
            Path path2 = new Path();
            for (int i = 0; i < packets.size(); i++) {
                float x = left + i * step;
                // Example: min 20, max 30, height 200 and a reading of 25 give y = bottom - 100,
                // halfway up the plot.
                float y1 = bottom - (packets.get(i).getTemperature1() - min) / range * height;
                float y2 = bottom - (packets.get(i).getTemperature2() - min) / range * height;
                // The first point starts both paths, so its lineTo to the same spot adds nothing
                // when there are several readings.
                if (i == 0) {
                    path1.moveTo(x, y1);
                    path2.moveTo(x, y2);
                }
                // A single reading is drawn as a short mark.
                path1.lineTo((packets.size() > 1) ? x : x + MARGIN, y1);
                path2.lineTo((packets.size() > 1) ? x : x + MARGIN, y2);
            }

            // One Paint is shared by both paths, so its color is set just before each is drawn.
            mLinePaint.setColor(Color.RED);
            canvas.drawPath(path1, mLinePaint);
            mLinePaint.setColor(Color.BLUE);
            canvas.drawPath(path2, mLinePaint);
        }
    }
}
