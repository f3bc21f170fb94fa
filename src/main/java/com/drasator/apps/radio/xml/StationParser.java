/*
 * Downloads an XML station list and turns each Station element into a Station object. parse
 * registers android.sax listeners on fixed element paths under the Stations root. The text
 * listeners write into one shared scratch Station and a scratch genre list, and the end of each
 * Station element stores a clone and resets the scratch. Listeners fire in document order during
 * Xml.parse, so a station's children always close before its own end tag. Failures are logged, not
 * thrown.
 */
package com.drasator.apps.radio.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.drasator.apps.radio.Genre;
import com.drasator.apps.radio.Station;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class StationParser {
	
	private static final String _tag = StationParser.class.getName();
	
    /**
     * Left null when the constructor gets a malformed URL string.
     */
    private URL feedUrl;

    public StationParser(String feedUrl){
        try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			Log.e(_tag, "Failed to created URL: " + feedUrl.toString());
			this.feedUrl = null;
		}
    }

    /**
     * Only IOException is caught, so other exceptions, such as the NullPointerException from
     * openConnection on a null feedUrl, reach the catch block in parse instead.
     */
    protected InputStream getInputStream() {
    	InputStream inputStream;
		try {
	        URLConnection connection = feedUrl.openConnection();
	        inputStream = connection.getInputStream();
		} catch (IOException e) {
			Log.e(_tag, "Failed to open stream: " + feedUrl.toString());
			inputStream = null;
		}
        return inputStream;
   }

    /**
     * Returns an empty list when no stream opens; if parsing fails midway, stations already closed
     * stay in the list.
     */
    public List<Station> parse() {
    	final Station station = new Station();
    	final List<Genre> genres = new ArrayList<Genre>();
    	final List<Station> stations = new ArrayList<Station>();

        RootElement root = new RootElement("Stations");
        
        Element eStation = root.getChild("Station");
         
        eStation.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Store stations
                stations.add(station.clone());
                // Reset for the next station, so a child it lacks does not keep this one's value
                station.setName(null);
                station.setDescription(null);
                station.setLogoUrl(null);
                station.setContentType(null);
                station.setBitrate(null);
                station.setUrl(null);
                station.setContactEmail(null);
                station.setFacebookUrl(null);
                // A new list is assigned rather than clearing the old one, so the list held by the
                // stored clone is not altered.
                station.genres = new ArrayList<Genre>();
            }
        });

        Element eStationName = eStation.getChild("Name");
        eStationName.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setName(body);
            }
        });
        Element eStationDes = eStation.getChild("Description");
        eStationDes.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setDescription(body);
            }
        });
        
        // One scratch Genre is reused: each Genre element overwrites its name and a clone goes
        // into genres.
        Genre genre = new Genre();
        final Element eGenres = eStation.getChild("Genres");
        eGenres.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
            	// Copied because genres is cleared next; for example, Jazz and Blues inside one
            	// Genres element give this station a two-item list and leave genres empty for the
            	// next station.
            	station.genres = new ArrayList<Genre>(genres);
            	// Reset for the next list of genres
            	genres.clear();
            }
        });        
        Element eGenre = eGenres.getChild("Genre");
        eGenre.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
            	genre.name = body;
            	genres.add(genre.clone());
            }
        });
        
        // Each Logo overwrites the logo URL, so with several Logo elements the last LogoUrl wins.
        Element eLogos = eStation.getChild("Logos");
        Element eLogo = eLogos.getChild("Logo");
        Element eLogoUrl = eLogo.getChild("LogoUrl");
        eLogoUrl.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setLogoUrl(body);
            }
        });
        
        // The same holds per field for several Stream elements: if the second stream lacks
        // BitRate, the station keeps the first stream's bitrate beside the second stream's URL.
        Element eStreams = eStation.getChild("Streams");
        Element eStream = eStreams.getChild("Stream");
        Element eMediaType = eStream.getChild("MediaType");
        eMediaType.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setContentType(body);
            }
        });
        Element eBitRate = eStream.getChild("BitRate");
        eBitRate.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setBitrate(body);
            }
        });
        Element eStreamUrl = eStream.getChild("StreamUrl");
        eStreamUrl.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setUrl(body);
            }
        });
        
        Element eContacts = eStation.getChild("Contacts");
        Element eContact = eContacts.getChild("Contact");
        Element eEmail = eContact.getChild("Email");
        eEmail.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setContactEmail(body);
            }
        });
        Element eFacebook = eContact.getChild("Facebook");
        eFacebook.setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
                station.setFacebookUrl(body);
            }
        });

        // getInputStream runs inside the try, so its unchecked exceptions are logged here too; a
        // null stream is neither parsed nor closed.
        try (InputStream inputStream = getInputStream()) {
            if( inputStream != null ){
                Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
            }
        } catch (Exception e) {
        	Log.e(_tag, "Failed to parse the stations.");            
        }
        
        return stations;
    }

}
