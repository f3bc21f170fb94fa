/*
 * Shows every stored song as a plain list, each row being Song.toString laid out through tags_row
 * by ArrayAdapter. Launch extras may carry the caller's action and a STREAM station, and the back
 * key uses them to return there.
 */
package com.drasator.apps.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

public class TagsActivity extends Activity {
	ArrayAdapter<Song> listAdapter;
	Station currentStation = null;
	String callingActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are optional; without a caller, back simply finishes this screen.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			currentStation = (Station) b.getSerializable("STREAM");
			callingActivity = b.getString("calling-activity");
		}
		setContentView(R.layout.tags);
		DBHelper dbHelper = new DBHelper(this);
	    List<Song> songs = dbHelper.getSongs();
	    ListView tagsList = (ListView) findViewById(R.id.tagsList);
	    // ArrayAdapter fills each row from toString, so a row shows the title, artist and
	    // timestamp.
	    listAdapter = new ArrayAdapter<Song>(this, R.layout.tags_row, songs);
	    tagsList.setAdapter(listAdapter);
	    
	    Button homeButton = (Button) findViewById(R.id.home_button);
	    homeButton.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            Intent myIntent = new Intent(PortalActivity.class.getName());
	            // Home opens the portal without finishing this screen.
	            TagsActivity.this.startActivity(myIntent);
	        }
	    });
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (callingActivity==null) {
        		this.finish();        		
        	} else {
        		Bundle b = new Bundle();
        		// STREAM is sent back as received, so it is null when the portal opened this
        		// screen.
        		b.putSerializable("STREAM", currentStation);
                // The stored caller name is used as the action, the same way the portal launched
                // this screen.
                Intent myIntent = new Intent(callingActivity);
    			myIntent.putExtras(b);
                this.startActivity(myIntent);
                this.finish();
        	}
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
	}

}
