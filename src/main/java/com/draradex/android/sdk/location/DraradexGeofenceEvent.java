package com.draradex.android.sdk.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * The geofence event, this object has the ingress or egress event info.
 *
 */
public class DraradexGeofenceEvent implements Serializable
{
	/**
	 * Keep fixed so that serialized events stay readable.
	 */
	private static final long serialVersionUID = -8324847736283931602L;

	static final String TAG = DraradexGeofenceEvent.class.getSimpleName();

    /**
     * Reads only the first geofence (index 0) from the "location" extra; returns null when it is
     * absent or unparseable.
     */
    static public DraradexGeofenceEvent fromIntent(Intent intent)
    {
        Location location =
            intent.getParcelableExtra("location");

        return fromLocation(location, 0);
    }

	/**
	 * Builds the event for the index-th geofence, which is stored in the location extras under
	 * "g_<index>". Returns null when the entry has fewer than four fields or a field lacks a
	 * closing quote. Parse errors are logged, not thrown.
	 */
	static DraradexGeofenceEvent fromLocation(Location location, int index)
	{
	    DraradexGeofenceEvent result = null;

	    try
	    {
	        if (location != null)
	        {
	            Bundle extras = location.getExtras();
	            String context =
	                extras.getString("context");

	            String geofence =
	                extras.getString("g_" + index);

	            // Fields are separated by '|' in the order id, latitude, longitude and radius.
	            String [] geofenceElements =
	                geofence.split("\\|");

	            int geofenceElementsLen =
	                geofenceElements != null ? geofenceElements.length : 0;

	            if (geofenceElementsLen > 3)
	            {
	                String str_radius;
	                String str_lng;
	                String str_lat;
	                String str_geofenceId;

	                DraradexGeofenceEvent geofenceEvent = new DraradexGeofenceEvent();

	                // Both flags come from the same "context" extra, so at most one is true; any
	                // other value leaves both false.
	                geofenceEvent.setIngress("ingress".equals(context));
	                geofenceEvent.setEgress("egress".equals(context));

	                // each element is a quoted value; stop when a closing quote is missing
	                str_geofenceId = geofenceElements[0];
	                int geofenceIdEnd = str_geofenceId.lastIndexOf("\"");
	                if (geofenceIdEnd != -1)
	                {
	                    // The id value starts two characters in and the numbers start one in; each
	                    // value ends before the last quote in its field.
	                    geofenceEvent.setGeofenceId(str_geofenceId.substring(2, geofenceIdEnd));

	                    str_lat = geofenceElements[1];
	                    int latEnd = str_lat.lastIndexOf("\"");
	                    if (latEnd != -1)
	                    {
	                        geofenceEvent.setLatitude(Double.valueOf(str_lat.substring(1, latEnd)));

	                        str_lng = geofenceElements[2];
	                        int lngEnd = str_lng.lastIndexOf("\"");
	                        if (lngEnd != -1)
	                        {
	                            geofenceEvent.setLongitude(Double.valueOf(str_lng.substring(1, lngEnd)));

	                            str_radius = geofenceElements[3];
	                            int radiusEnd = str_radius.lastIndexOf("\"");
	                            if (radiusEnd != -1)
	                            {
	                                geofenceEvent.setRadius(Integer.valueOf(str_radius.substring(1, radiusEnd)));

	                                // The event is returned only when all four fields parsed;
	                                // partly filled objects are discarded.
	                                geofenceEvent.setLocation(location);

	                                result = geofenceEvent;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();

	        Log.e(TAG, null, e);
	    }

	    return result;
	}

	double latitude;

    double longitude;

    int radius;

    // Location is not Serializable, so a deserialized event has none.
    transient Location location;

    String geofenceId;

    boolean ingress;

    boolean egress;

    /**
     * Instances are created only by fromLocation.
     */
    private DraradexGeofenceEvent()
    {
    }

    private void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    private void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    private void setEgress(boolean egress)
    {
        this.egress = egress;
    }

    private void setGeofenceId(String geofenceId)
    {
        this.geofenceId = geofenceId;
    }

    private void setIngress(boolean ingress)
    {
        this.ingress = ingress;
    }

    private void setLocation(Location location)
    {
        this.location = location;
    }

    private void setRadius(int radius)
    {
        this.radius = radius;
    }

	@Override
    public String toString()
    {
        return
            "DraradexGeofenceEvent{" +
                "ingress=" + ingress +
                ", egress=" + egress +
                ", geofenceId='" + geofenceId + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", location=" + location +
                '}';
    }

	/**
	 * Whether the event was an ingress event.
	 */
	public boolean isIngress()
	{
		return ingress;
	}

	/**
	 * Whether the event was an egress event.
	 */
	public boolean isEgress()
	{
		return egress;
	}

	/**
	 * The custom ID of the geofence this event is associated with.
	 *
	 */
	public String getGeofenceId()
	{
		return geofenceId;
	}

	/**
	 * The latitude this event is associated with.
	 */
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Returns the longitude this event is associated with.
	 */
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Returns the radius (in meters) of the geofence this event is associated with.
	 */
	public int getRadius()
	{
		return radius;
	}

	/**
	 * Returns the location (contains user's location at the time of event) this event is associated with.
	 */
	public Location getLocation()
	{
		return location;
	}

}
