/*
 * Shares a location as plain text: share builds a map search link from the latitude and longitude
 * and opens the system chooser with it, and does nothing for a null location.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

class LocationSharer 
{
	
	private final Location location;
    private final Context context;
    
	public LocationSharer(Location location, Context context)
	{
		this.location = location;
        this.context = context;
	}
	public void share()
	{
        if (location == null) return;

        // Boxed doubles print in Java's default decimal form with a dot, e.g. 51.5 and -0.12 give
        // the query 51.5,-0.12.
        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        String shareableLink = "https://www.google.com/maps?q="+lat+","+lng;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, "Shared location");
        intent.putExtra(Intent.EXTRA_TEXT, shareableLink);
        // The chooser lets the user pick the receiving app each time instead of a default handler.
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }
}
