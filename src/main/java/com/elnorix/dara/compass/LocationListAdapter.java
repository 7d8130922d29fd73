/*
 * Lists saved places, each a string map with place_name, lat, lng and id, and gives every row
 * buttons to share the place, open it in a maps app, or delete it. getView fills rows through a
 * ViewHolder kept in the view tag and binds the buttons to that row's map. Deletion goes through
 * PlacesDatabase by id and, only when a row was removed there, also drops the entry from the list
 * and refreshes. The list passed in is shared with the ArrayAdapter base and read directly by
 * getCount and getLocation.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class LocationListAdapter extends ArrayAdapter 
{

	public LocationListAdapter(Context context, int layoutResourceId, int textViewResourceId, List locations) 
	{
		super(context, layoutResourceId, textViewResourceId, locations);
		this.layoutResource = layoutResourceId;
		this.locations = locations;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		database = new PlacesDatabase(getContext());
		this.context = context;
	}
	/**
	 * Locale.ENGLISH fixes the decimal point, so 51.5 and -0.12 become geo:51.500000,-0.120000; a
	 * comma-decimal locale would put commas inside the numbers as well as between them.
	 */
	private void openInMaps(double latitude, double longitude)
	{
		String query = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
		Uri uri = Uri.parse(query);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}
	/**
	 * True when the package manager finds the maps app package named in the code; its absence
	 * raises NameNotFoundException and gives false.
	 */
	private boolean isGoogleMapsInstalled()
	{
		try{

			context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
			return true;
		} 
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	public HashMap<String, String> getLocation(int index)
	{
		return locations.get(index);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		try {
			ViewHolder holder;

			// A recycled row already carries its ViewHolder in the tag; a new row is inflated and
			// its child views are looked up once and stored.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(layoutResource, parent, false);

				holder.addressView = (TextView) convertView.findViewById(R.id.txt_address);
				holder.latView = (TextView) convertView.findViewById(R.id.txt_lat);
				holder.lngView = (TextView) convertView.findViewById(R.id.txt_lng);
				holder.shareButton = (ImageButton) convertView.findViewById(R.id.btShareLocation);
				holder.shareButton = (ImageButton) convertView.findViewById(R.id.btShareLocation);
				holder.mapButton = (ImageButton) convertView.findViewById(R.id.btShowOnMap);
				holder.removeButton = (ImageButton) convertView.findViewById(R.id.btRemove);

				convertView.setTag(holder);
			}


			// The listeners below capture this map and position, so each click acts on the entry
			// that was bound when the row was last filled.
			final HashMap<String, String> place = locations.get(position);

			holder.addressView.setText(context.getString(R.string.address).toUpperCase() + ":\n" + place.get("place_name"));
			holder.latView.setText(context.getString(R.string.lat).toUpperCase() + ":\r\n"  + place.get("lat"));
			holder.lngView.setText(context.getString(R.string.lng).toUpperCase() + ":\r\n"  + place.get("lng"));
			holder.shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Location loc = new Location("L");
					loc.setLatitude(Double.valueOf(place.get("lat")));
					loc.setLongitude(Double.valueOf(place.get("lng")));
					new LocationSharer(loc, getContext()).share();
				}
			});
			holder.mapButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Without the maps app a toast is shown instead of starting the geo intent.
					if (isGoogleMapsInstalled())
					{
						openInMaps(Double.valueOf(place.get("lat")), Double.valueOf(place.get("lng")));
					} else
					{
						new ToastHelper(context, context.getString(R.string.nogooglemap)).show();
					}
				}
			});

			holder.removeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The result of deletePlace is read as a count of removed rows; only a
					// positive count removes the entry from the list, keeping the screen in step
					// with the database.
					if (database.deletePlace(place.get("id")) > 0) {
						new ToastHelper(context, context.getString(R.string.toastlocdel)).show();
						locations.remove(position);
						notifyDataSetChanged();
					} else {
						Toast.makeText(getContext(), context.getString(R.string.toastlocfaildel), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}catch (Exception e){e.printStackTrace();}
		return convertView;
	}
	@Override
	public int getViewTypeCount() {
	
		return 1;
	}
	static class ViewHolder 
	{
		TextView addressView;
		TextView latView;
		TextView lngView;
		ImageButton shareButton;
		ImageButton mapButton;
		ImageButton removeButton;
	}
	@Override
	public int getCount() {
		
		return locations.size();
	}
	@Override
	public Object getItem(int position) {
		
		return getLocation(position);
	}
	@Override
	public long getItemId(int position) {
		
		// Ids are positions, so they shift after an entry is removed.
		return position;
	}
	/**
	 * Every row has the one view type; getView fills a recycled row anew, listeners included.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	private final int layoutResource;
	/**
	 * The same list object passed to the ArrayAdapter constructor; removals here change what
	 * getCount and getView see.
	 */
	private final List<HashMap<String, String>> locations;
	private final LayoutInflater inflater;
	private final PlacesDatabase database;
    private final Context context;
}
