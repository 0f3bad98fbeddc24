/*
 * Accumulates waiting time and per-zone metres for a ride and turns them into a fare with the
 * configured rates. Every state change first calls charge, which closes the open segment under the
 * old state and opens a new one at the current time and distance. reset must run first, since
 * charge and updatePrice do nothing while the meter is not running.
 */
package meter;

import java.io.Serializable;

/**
 * The fare meter. Each segment between updates is charged in the state that held during it:
 * stopped, its time at the waiting rate; moving, its km at the current zone's rate.
 */
public class TaxRoute implements Serializable {
    // zł, zł per hour, zł per km, zł per km
    private float entryFee, waitingRate, cityRate, outOfCityRate;
    private boolean running, stopped, inCity = true;
    private long startTime, endTime;
    // Where the segment still open began, in time and in metres.
    private long segmentTime;
    /**
     * Cumulative metres as reported by the caller, not a segment length; charge takes differences
     * against it.
     */
    private double segmentDistance;
    private long waitingMillis;
    private double cityMeters, outOfCityMeters;

    public void setRates(float entry, float waitingPerHour, float cityPerKm, float outOfCityPerKm) {
        entryFee = entry;
        waitingRate = waitingPerHour;
        cityRate = cityPerKm;
        outOfCityRate = outOfCityPerKm;
    }

    public void reset() {
        waitingMillis = 0;
        cityMeters = outOfCityMeters = 0;
        inCity = true;
        stopped = false;
        running = true;
        startTime = segmentTime = System.currentTimeMillis();
        segmentDistance = 0;
    }

    public void setDistance(double distance) {
        // Moves the open segment's start distance without charging, so metres before this value
        // are never billed.
        segmentDistance = distance;
    }

    private void charge(double distance) {
        if (!running) return;
        long now = System.currentTimeMillis();
        if (stopped) waitingMillis += now - segmentTime;
        else if (inCity) cityMeters += distance - segmentDistance;
        else outOfCityMeters += distance - segmentDistance;
        segmentTime = now;
        segmentDistance = distance;
    }

    public void updatePrice(boolean stopped, double distance) {
        if (!running) return;
        // Charging before storing the new flag bills the segment just ended under the state it
        // had. For example, a stretch driven before a stop is billed as metres in the current
        // zone.
        charge(distance);
        this.stopped = stopped;
    }

    public void toggleZone(double distance) {
        charge(distance);
        inCity = !inCity;
    }

    public void refreshFare(double distance) {
        charge(distance);
    }

    public void finish(double distance) {
        if (!running) return;
        charge(distance);
        endTime = System.currentTimeMillis();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public long getElapsedMillis() {
        // Zero before the first reset, while startTime is still unset.
        if (startTime == 0) return 0;
        return (running ? System.currentTimeMillis() : endTime) - startTime;
    }

    public float getEntryFee() {
        return entryFee;
    }

    public float getRate(String rate) {
        switch (rate) {
            case "WAIT":
                return waitingRate;
            case "CITY":
                return cityRate;
            case "OFCITY":
                return outOfCityRate;
            default:
                // Unknown names give a rate of 0.
                return 0;
        }
    }

    /**
     * Waiting: minutes; else km in that zone. With continuousCounting the segment still open
     * counts too, up to distance and now.
     */
    public double getChargeAmount(boolean inCity, boolean waiting, boolean continuousCounting, double distance) {
        boolean open = continuousCounting && running;
        if (waiting)
            return (waitingMillis + (open && stopped ? System.currentTimeMillis() - segmentTime : 0)) / 60000d;
        double meters = inCity ? cityMeters : outOfCityMeters;
        // The open segment is added only when it is being driven in the zone asked for.
        if (open && !stopped && this.inCity == inCity) meters += distance - segmentDistance;
        return meters / 1000;
    }

    public double getValue(boolean inCity, boolean waiting, boolean continuousCounting, double distance) {
        // The waiting rate is per hour, so dividing by 60 matches the minutes from
        // getChargeAmount: 2 minutes at 35 zł/h give 2 × 35/60 = 1,1667 zł.
        double rate = waiting ? waitingRate / 60d : getRate(inCity ? "CITY" : "OFCITY");
        return getChargeAmount(inCity, waiting, continuousCounting, distance) * rate;
    }

    public double getChargeTotal(boolean continuousCounting, double distance) {
        return entryFee + getValue(true, true, continuousCounting, distance)
                + getValue(true, false, continuousCounting, distance)
                + getValue(false, false, continuousCounting, distance);
    }

    // The rate charged now.
    public String getTariffName() {
        if (stopped) return "POSTÓJ";
        return inCity ? "MIASTO" : "ZA MIASTEM";
    }
}
