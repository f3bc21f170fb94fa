/*
 * Plain holder for one metadata update; ShoutCastPlayer sets only artist and title.
 */
package com.drasator.apps.radio.shoutcast;

public class ShoutCastMetadata {
    public String name;
    public String genre;
    public String artist;
    public String title;
    public String url;
    public String bitrate;
    public String contentType;
}
