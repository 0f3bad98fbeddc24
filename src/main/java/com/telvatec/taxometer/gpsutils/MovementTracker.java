package com.telvatec.taxometer.gpsutils;

import android.location.Location;

import androidx.collection.LongSparseArray;

/**
 * Keeps recent accepted fixes and decides stopped from the average speed over them. minSpeed is in
 * m/s.
 */
public class MovementTracker {
    private double minSpeed;
    private boolean stopped;
    private Location currentLocation, previousLocation;
    private LongSparseArray<Location> history;
    private double distance;

    MovementTracker(double minSpeed) {
        this.minSpeed = minSpeed;
        this.previousLocation = null;
        this.history = new LongSparseArray<>();
    }

    /**
     * Returns -1 for null or for the first location, and 1 once a segment has been measured.
     */
    public int addLocation(Location location) {
        if (location == null) return -1;

        previousLocation = currentLocation;
        currentLocation = location;

        // The time passed in is the moment of the call, not location.getTime().
        history.append(System.currentTimeMillis(), location);

        if (previousLocation == null)
            return -1;

        // Only the latest segment is kept, so callers read it after each add.
        distance = previousLocation.distanceTo(currentLocation);

        return 1;
    }

    public double getDistance() {
        if (previousLocation == null) return 0;
        else return distance;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void updateStopState(long recheckInterval) {
        long borderTime = System.currentTimeMillis() - recheckInterval; //border time

        //if the tracker staying on same position at all
        int positions = 0;
        // With a 20 s interval, borderTime is 20 s ago and twoIntervalsAgo is 40 s ago.
        final long twoIntervalsAgo = borderTime - recheckInterval; //allow 2 interval periods to collect data points before
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.keyAt(i) < twoIntervalsAgo) history.removeAt(i);
            else if (history.keyAt(i) < borderTime) positions++;
        }

        //if there were no locations in the checked interval, we're stopped by definition
        if (positions == 0 || history.size() < 2) {
            // stopped starts false and changes only in this method.
            stopped = true;
        } else {
            //calculate vector lengths between the positions we have
            double wholeLen = 0;
            for (int i = 0; i < history.size() - 1; i++)
                wholeLen += history.valueAt(i).distanceTo(history.valueAt(i + 1));

            //take into account actual time we spent between the points
            double wholeMs = history.keyAt(history.size() - 1) - history.keyAt(0);
            // A zero or negative span leaves stopped unchanged instead of dividing by it.
            if (wholeMs <= 0) return;

            // Metres times 1000 over milliseconds gives m/s: 200 m over 40 000 ms is 5 m/s.
            stopped = ((wholeLen * 1000) / wholeMs) < minSpeed;
        }
    }

}
