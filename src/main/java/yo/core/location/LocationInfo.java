/*
 * What the app knows about one location: its id and name, its position on the Earth (latitude,
 * longitude in degrees, altitude in metres), its time zone offset, and the landscape the user bound
 * to it (null = the global choice). Java, so that callers read it both as properties and getters.
 */
package yo.core.location;

public class LocationInfo {
    private final String id;
    private final String name;
    private final EarthPosition earthPosition;
    private final Details details;
    private final int timeZoneOffsetMinutes;
    String landscapeId;

    public LocationInfo(String id, String name, double latitude, double longitude, float altitude, int timeZoneOffsetMinutes) {
        this.id = id;
        this.name = name;
        this.earthPosition = new EarthPosition(latitude, longitude);
        this.details = new Details(altitude);
        this.timeZoneOffsetMinutes = timeZoneOffsetMinutes;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public EarthPosition getEarthPosition() { return earthPosition; }

    public Details getDetails() { return details; }

    public int getTimeZoneOffsetMinutes() { return timeZoneOffsetMinutes; }

    public String getLandscapeId() { return landscapeId; }

    private final Digest digest = new Digest();

    public Digest getDigest() { return digest; }

    /** The short form of the location shown in lists; discard() marks it to be made again. */
    public final class Digest {
        private boolean discarded;

        public String getId() { return id; }

        public String getName() { return name; }

        public boolean isDiscarded() { return discarded; }

        public void discard() { discarded = true; }
    }

    @Override
    public String toString() { return "LocationInfo(" + id + ", " + name + ")"; }

    public static final class EarthPosition {
        private final double latitude;
        private final double longitude;

        public EarthPosition(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() { return latitude; }

        public double getLongitude() { return longitude; }
    }

    public static final class Details {
        private final float altitude;

        public Details(float altitude) { this.altitude = altitude; }

        public float getAltitude() { return altitude; }
    }
}
