/*
 * Adapts a list of InfoItem entries to rows that show a name and a status. A short numeric status
 * becomes an accuracy label from string resources, and longer status text is shown unchanged.
 */
package com.elnorix.dara.compass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class SensorAdapter extends ArrayAdapter 
{ 
     private final int layoutResId; 
     private final ArrayList<InfoItem> entries; 
     private final LayoutInflater inflater; 
     /**
      * Labels for accuracy indexes 0 to 3, loaded once in the constructor; a status of "2" shows
      * statusLabels[2].
      */
     private final String[] statusLabels;
     
     public SensorAdapter(Context context, int layoutResourceId, int textViewResourceId, ArrayList<InfoItem> objects) 
	 { 
		 super(context, layoutResourceId, textViewResourceId, objects);
		 layoutResId = layoutResourceId;
		 entries = objects;
		 inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 statusLabels = new String[4];
		 statusLabels[0] = context.getString(R.string.unre);
		 statusLabels[1] = context.getString(R.string.low);
		 statusLabels[2] = context.getString(R.string.med);
		 statusLabels[3] = context.getString(R.string.hig);
		 
     } 
     
     /**
      * Kept in each row's tag, so a reused row skips the findViewById lookups.
      */
     static class ViewHolder
	 {
	  TextView nameView;  
      TextView statusView;
	}
      
     @Override
	 public int getViewTypeCount() 
	 { 
		 // Must exceed every position that getItemViewType returns, which caps this scheme at 500
		 // rows.
		 return 500;
	 }

	// Every row gets its own view type, so rows are not recycled across positions
	@Override
	 public int getItemViewType(int position) 
	 { 
		 return position;
	 }
     
     /**
      * Reads the same list handed to the ArrayAdapter constructor, so changes to it show through
      * both.
      */
     public InfoItem getEntry(int position)
	 { 
		 return entries.get(position); 
	 } 
     
     @Override
	 public int getCount() 
	 { 
		 return entries.size();
	 } 
     
     @Override
	 public Object getItem(int position) 
	 { 
		 return getEntry(position);	
	 }
     
     @Override
	 public long getItemId(int position)
	 { 
		 return position; 
	 } 
     
     @Override 
     public View getView(int position, View convertView, ViewGroup parent) 
	 { 
		 ViewHolder holder;
		 try{
		 // A fresh row is inflated without attaching it to parent, because the list view adds it
		 // itself.
		 if (convertView == null) 
		 {
		  holder = new ViewHolder(); 
		  convertView = inflater.inflate(layoutResId, parent, false);
		  holder.nameView = (TextView) convertView.findViewById(R.id.txt_name); 
          holder.statusView = (TextView) convertView.findViewById(R.id.txt_status);
		  convertView.setTag(holder); 
		 } 
		 else
		 {
		  holder = (ViewHolder) convertView.getTag(); 
		 }
		 
		
		 
		 InfoItem listItem = entries.get(position); 
		
		 
		 holder.nameView.setText(listItem.getName());
		 // Short status values are an accuracy index ("-1" means no contact), longer ones are shown as is
		 if(listItem.getStatus().length()<5)
		 {
			 if(listItem.getStatus().equals("-1"))
			 {
				 holder.statusView.setText(getContext().getString(R.string.sensornocontact));
			 }
			 else
			 {
			   // A value that is not an integer from 0 to 3 throws here; the catch below swallows
			   // it, and the row is returned with its status text unchanged.
			   holder.statusView.setText(statusLabels[Integer.parseInt(listItem.getStatus())]);
		     }
		 }
		 else
		 {
			 holder.statusView.setText(listItem.getStatus()); 
		 }
		 }catch (Exception ex) 
	     {
			 ex.printStackTrace();
		 }
		 return convertView;
     } 
}
