/*
 * Downloads an XML document from the URL given to the constructor and reads the text of its
 * LastUpdate root element as a date. Every failure, whether a bad URL, a stream that will not open
 * or malformed text, is logged and leads to a null result rather than an exception.
 */
package com.drasator.apps.radio.xml;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LastUpdateParser {
	
	private static final String _tag = LastUpdateParser.class.getName();

    /**
     * Null when the constructor's string was not a valid URL.
     */
    private URL feedUrl;

    public LastUpdateParser(String feedUrl){
        try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			Log.e(_tag, "Failed to created URL: " + feedUrl.toString());
			this.feedUrl = null;
		}
    }

    protected InputStream getInputStream() {
    	InputStream inputStream;
		try {
	        URLConnection connection = feedUrl.openConnection();
	        inputStream = connection.getInputStream();
		} catch (Throwable e) {
			Log.e(_tag, "Failed to open stream: " + feedUrl.toString());
			inputStream = null;
		}
        return inputStream;
   }

	public java.util.Date parse() {
    	// Filled by the end-text listener while Xml.parse runs, and read only after it returns.
    	final StringBuffer strDate = new StringBuffer();
    	java.util.Date lastUpdate = null;
    	
    	// kk is the hour of day from 1 to 24; day and month names are read in English, as the feed
    	// writes them.
    	DateFormat df = new SimpleDateFormat("EEE MMM d kk:mm:ss ZZZ yyyy", Locale.US);

        RootElement root = new RootElement("LastUpdate");
        
        root.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
            	strDate.append(body);
            }
        });
        
        // A null resource is allowed here: try-with-resources skips closing it, and the null check
        // below skips parsing, so the method returns null.
        try (InputStream inputStream = getInputStream()) {
            if( inputStream != null ){
                Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
                if( strDate != null )
                	lastUpdate = df.parse(strDate.toString());
            }
        } catch (Exception e) {
        	Log.e(_tag, "Failed to parse the stations.");            
        }
        return lastUpdate;
    }


}
