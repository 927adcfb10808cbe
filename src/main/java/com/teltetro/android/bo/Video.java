/*
 * Serializable video settings that ProgramElement.parse fills from the "video" object.
 */
package com.teltetro.android.bo;

import java.io.Serializable;

public class Video implements Serializable{
	
	public boolean enabled;
	public String streamerUrl;

}
