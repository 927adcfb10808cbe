/*
 * Parses a small XML document about one stream mount with an XmlPullParser. parse sets the parser
 * up on the string, read checks the root, and readMount walks its children, keeping the text of
 * title and song and skipping every other element. Parsing fills only title and song; the other
 * fields are set through setters, and equality and hashing depend on mountPoint alone.
 */
package com.teltetro.android.bo;

import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * BO for a single mount 
 */
public class Mount implements Serializable {
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String DESCRIPTION = "description";
    public static final String CHANNELID = "channelId";
    public static final String MOUNT = "mount";
    public static final String SONG = "song";
	private static final long serialVersionUID = 1L;
	private static final String ns = "";
    
	
	/**
	 * Namespace processing is off, so tags are matched by their plain name. nextTag skips the
	 * prolog and whitespace and leaves the parser on the root start tag, which read expects. The
	 * reader is closed in finally even when parsing throws.
	 */
	public static Mount parse(String str) throws Exception {
        StringReader sr = new StringReader(str);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(sr);
            parser.nextTag();
            
            return read(parser);
        } finally {
            sr.close();
        }
    }
	
	private static Mount read(XmlPullParser parser) throws Exception {
        // Throws an XmlPullParserException unless the root element is mount, so a document with
        // any other root fails instead of returning an empty Mount.
        parser.require(XmlPullParser.START_TAG, ns, MOUNT);
        
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            return null;
        }
        
        return readMount(parser);
    }
	
	 private static Mount readMount(XmlPullParser parser) throws XmlPullParserException, IOException {
	        String title = null;
	        String song = null;
	        
	        parser.require(XmlPullParser.START_TAG, ns, MOUNT);
	        // Each child element is fully consumed by readTitle, readSong or skip, so the next
	        // END_TAG seen at this level is the closing mount tag and it ends the loop. Text and
	        // other events between children are passed over by the continue.
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            // When title or song appears more than once, the last occurrence wins. Elements
	            // with other names are skipped along with their whole subtree.
	            switch (parser.getName()) {
	                case TITLE:
	                    title = readTitle(parser);
	                    break;
	                case SONG:
	                    song = readSong(parser);
	                    break;
	                default:
	                    skip(parser);
	                    break;
	            }
	        }
	        Mount m = new Mount();
	        m.setTitle(title);
	        m.setSong(song);
	        return m;
	    }
	 
	 private static String readSong(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String song = "";
	        parser.require(XmlPullParser.START_TAG, ns, SONG);
	        song = readText(parser);
	        // Checks that readText left the parser on the closing song tag, which readMount relies
	        // on before it reads the next sibling.
	        parser.require(XmlPullParser.END_TAG, ns, SONG);
	        return song;
	    }
	 
	 private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String result = "";
	        // For <song>abc</song> the next event is TEXT, so "abc" is kept and nextTag moves onto
	        // the end tag. For an empty <song/> the next event is already the end tag, and the
	        // result stays empty.
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	        }
	        return result;
	    }
	 
	 private static String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String title = "";
	        parser.require(XmlPullParser.START_TAG, ns, TITLE);
	        title = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, TITLE);
	        return title;
	    }
	 
	 private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	        // Must be called on a start tag. depth counts open elements, so for
	        // <extra><a/></extra> it goes 1, 2, 1, 0 and stops on the closing extra tag, consuming
	        // the nested element as well.
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        int depth = 1;
	        while (depth != 0) {
	            switch (parser.next()) {
	                case XmlPullParser.END_TAG:
	                    depth--;
	                    break;
	                case XmlPullParser.START_TAG:
	                    depth++;
	                    break;
	            }
	        }
	    }
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        Mount other = (Mount) obj;
        // Two mounts with a null mountPoint are equal; this covers every Mount built by parse,
        // since parse never sets that field.
        if (mountPoint == null) {
            if (other.mountPoint != null)
                return false;
        } else if (!mountPoint.equals(other.mountPoint))
            return false;
        return true;
    }
	
	public int getBitrate() {
        return bitrate;
    }
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    public long getChannelId() {
        return channelId;
    }
    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }
    public int getCurrent() {
        return current;
    }
    public void setCurrent(int current) {
        this.current = current;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getGenre() {
        return genre;
    }
    public void setGenre(String genre) {
        this.genre = genre;
    }
    public String getMountPoint() {
        return mountPoint;
    }
    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }
    public int getPeak() {
        return peak;
    }
    public void setPeak(int peak) {
        this.peak = peak;
    }
    public String getSong() {
        return song;
    }
    public void setSong(String song) {
        this.song = song;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    private int bitrate;
    private String description;
    private int current;
    private String genre;
    private String mountPoint;
    private int peak;
    private String title;
    private String url;
    private long channelId;
    private String song;
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same single field as equals, so equal mounts share a hash; a null mountPoint
        // hashes to 31.
        result = prime * result + ((mountPoint == null) ? 0 : mountPoint.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return "[Mount;title=" + title + ";description=" + description + ";url=" + url 
                + ";channelId=" + channelId + "]";
    }
}
