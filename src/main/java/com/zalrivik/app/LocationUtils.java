package com.zalrivik.app;

/**
 * Distance, bearing and "time ago" text for locations and timestamps (epoch milliseconds).
 */
public class LocationUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    // Great-circle (haversine) distance in km.
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Initial bearing from point 1 to point 2, in degrees clockwise from north (0..360).
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * "just now" under a minute (a time ahead of the device clock too), then "5 min ago",
     * "3 h ago", "2 d ago". 0 or less means unknown and gives "a while ago".
     */
    public static String timeAgo(long epochMillis) {
        if (epochMillis <= 0) return "a while ago";
        long minutes = (System.currentTimeMillis() - epochMillis) / 60000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + " min ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + " h ago";
        return (hours / 24) + " d ago";
    }
}
