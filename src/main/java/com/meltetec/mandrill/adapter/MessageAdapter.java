/*
 * Lists messages with their email, subject and a delivery-state icon, and narrows them by a text
 * constraint. allMessages holds the full list from the constructor and messages the list being
 * shown; both start as the same list. getView, getItem and getCount read messages, while the
 * filter from getFilter always scans allMessages and then swaps messages in publishResults, so
 * each new constraint starts from the full set rather than the last result.
 */
package com.meltetec.mandrill.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltetec.mandrill.R;
import com.meltetec.mandrill.model.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> implements Filterable, Serializable {
	private static final long serialVersionUID = 7841711899779367405L;
	private static int LAYOUT_ID = R.layout.activity_list_item;
	
	List<Message> messages;
	List<Message> allMessages;
	 
	public MessageAdapter(Context context, List<Message> data) {
		super(context, LAYOUT_ID, data);
		messages = data;
		allMessages = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row from convertView is reused; otherwise a new one is inflated from
		// LAYOUT_ID.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(LAYOUT_ID, null);
		}

		Message p = messages.get(position);

		TextView email = (TextView) v.findViewById(R.id.email);
		email.setText(p.getEmail());
		
		TextView subject = (TextView) v.findViewById(R.id.subject);
		subject.setText(p.getSubject());
		
		// "sent" shows positive, "soft-bounced" neutral, and "bounced" or "rejected" negative; any
		// other state clears the image so a recycled row keeps no old icon.
		ImageView stateImage = (ImageView) v.findViewById(R.id.stateImage);

		// add status icon
		if (p.getState().equals("sent")){
			stateImage.setImageResource(R.drawable.status_positive);
		} else if (p.getState().equals("soft-bounced")){
			stateImage.setImageResource(R.drawable.status_neutral);
		} else if (p.getState().equals("bounced") || p.getState().equals("rejected")){ // hard-bounced and rejected
			stateImage.setImageResource(R.drawable.status_negative);
		} else {
			stateImage.setImageDrawable(null);
		}
		
		return v;
	}
	
	public Message getItem(int position) {
		return messages.get(position);
	}
	
	public int getCount(){
		return messages.size();
	}
	
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the shown list changes here; allMessages is left whole for later filters.
				messages = (List<Message>) results.values;
				notifyDataSetChanged();
			}

			// constraint has the form "state" or "state:email"
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// For example "bounced:abc" gives status "bounced" and email "abc", while "sent"
				// leaves email null so only the state is checked.
				String[] parts = constraint.toString().split(":");
				String status = parts[0];
				String email = null;
				if (parts.length > 1){
					email = parts[1];
				}
				
				List<Message> filteredMessages;
				// Only the exact text "all" skips the loop and shows the full list itself;
				// "all:abc" still loops, matching any state but filtering by email.
				if (constraint.toString().equals("all")){
					filteredMessages = allMessages;
				} else {
					filteredMessages = new ArrayList<Message>();
					
					for (Message m : allMessages){
						// States match by substring, so "bounced" also keeps "soft-bounced"
						// messages; emails match by case-insensitive substring, so "ABC" finds
						// "x.abc@y".
						if (status.equals("all") || m.getState().contains(status)){
							if ((email == null) || m.getEmail().toLowerCase().contains(email.toLowerCase())){
								filteredMessages.add(m);
							}
						}
					}
				}			
				
				FilterResults results = new FilterResults();
				results.values = filteredMessages;
				return results;
			}			
		};
	}
	
}
