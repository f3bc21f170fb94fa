/*
 * Value object for one radio station, both as stored locally and as parsed from the feed; it is
 * Serializable so activities can pass it in a Bundle under STREAM. Every field setter except
 * setGenres reports the old and new value to updateModifiedStatus before assigning, and the public
 * genre list sits outside that tracking.
 */
package com.drasator.apps.radio;

import com.drasator.apps.common.ValueObject;

import java.io.Serializable;
import java.util.List;

public class Station extends ValueObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	private Long stationId;
	private String name;
	private String description;
	private String logoUrl;
	private String url;
	private String contentType;
	private String bitrate;
	private String contactEmail;
	private String facebookUrl;
	/**
	 * Starts at 0, so a station first taken from the feed has a zero play count.
	 */
	private Long playCount = 0L;
	public List<Genre> genres;
	
	@Override
	public Station clone() {
		Station station = null;
		try {
			station = (Station)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return station;
	}
	
	public Long getStationId() {
		return stationId;
	}
	public void setStationId(Long stationId) {
		// The call needs the old value, so it must stay ahead of the assignment; each tracked
		// setter keeps this order.
		updateModifiedStatus(this.stationId, stationId);
		this.stationId = stationId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		updateModifiedStatus(this.name, name);
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		updateModifiedStatus(this.description, description);
		this.description = description;
	}
	public String getLogoUrl() {
		return logoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		updateModifiedStatus(this.logoUrl, logoUrl);
		this.logoUrl = logoUrl;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		updateModifiedStatus(this.url, url);
		this.url = url;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		updateModifiedStatus(this.contentType, contentType);
		this.contentType = contentType;
	}
	public String getBitrate() {
		return bitrate;
	}
	public void setBitrate(String bitrate) {
		updateModifiedStatus(this.bitrate, bitrate);
		this.bitrate = bitrate;
	}
	public String getContactEmail() {
		return contactEmail;
	}
	public void setContactEmail(String contactEmail) {
		updateModifiedStatus(this.contactEmail, contactEmail);	
		this.contactEmail = contactEmail;
	}
	public String getFacebookUrl() {
		return facebookUrl;
	}
	public void setFacebookUrl(String facebookUrl) {
		updateModifiedStatus(this.facebookUrl, facebookUrl);
		this.facebookUrl = facebookUrl;
	}
	public Long getPlayCount() {
		return playCount;
	}
	public void setPlayCount(Long playCount) {
		updateModifiedStatus(this.playCount, playCount);		
		this.playCount = playCount;
	}
	public List<Genre> getGenres() {
		return genres;
	}
	/**
	 * Not reported to updateModifiedStatus, unlike the other setters.
	 */
	public void setGenres(List<Genre> genres) {
		this.genres = genres;
	}
	@Override
	public String toString() {
		return name + " - " + playCount;
	}

}
