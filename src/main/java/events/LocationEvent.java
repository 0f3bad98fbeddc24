/*
 * Immutable value handed from the service to EventBus subscribers for each accepted fix or stop
 * change. It carries the coordinates, the ride's cumulative distance, and the stopped and refresh
 * flags fixed at construction.
 */
package events;

/**
 * An accepted fix or a stop state change, posted by TaxometerService.
 */
public class LocationEvent {
    private final double lat, lng, distance;
    private final boolean stopped, refresh;

    public LocationEvent(double lat, double lng, double distance, boolean stopped, boolean refresh) {
        this.lat = lat;
        this.lng = lng;
        this.distance = distance;
        this.stopped = stopped;
        this.refresh = refresh;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    // In metres since the ride started.
    public double getDistance() {
        return distance;
    }

    // True on the fix that passes a full km.
    public boolean shouldRefresh() {
        return refresh;
    }
}
