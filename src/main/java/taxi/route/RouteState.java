/*
 * Parcelable holder for the map's flags, the ride's points and the fetched Google route, so
 * RouteTracker can redraw them after the activity is recreated.
 */
package taxi.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * What the map shows, kept across activity recreation. duration (s) and routeLength (m) belong to
 * the Google route.
 */
public class RouteState implements Parcelable {
    public boolean showRoute, fitBounds = true, routeSaved;
    public long duration;
    double routeLength;
    /**
     * Package-private so RouteTracker reads and replaces these lists directly.
     */
    ArrayList<LatLng> points = new ArrayList<>(), route = new ArrayList<>();

    public RouteState() {
    }

    private RouteState(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them: a three-element flag
        // array, duration, routeLength, then the two point lists. Changing one side without the
        // other corrupts the restored state.
        boolean[] flags = in.createBooleanArray();
        showRoute = flags[0];
        fitBounds = flags[1];
        routeSaved = flags[2];
        duration = in.readLong();
        routeLength = in.readDouble();
        points = in.createTypedArrayList(LatLng.CREATOR);
        route = in.createTypedArrayList(LatLng.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[]{showRoute, fitBounds, routeSaved});
        out.writeLong(duration);
        out.writeDouble(routeLength);
        out.writeTypedList(points);
        out.writeTypedList(route);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<RouteState> CREATOR = new Creator<RouteState>() {
        @Override
        public RouteState createFromParcel(Parcel in) {
            return new RouteState(in);
        }

        @Override
        public RouteState[] newArray(int size) {
            return new RouteState[size];
        }
    };
}
