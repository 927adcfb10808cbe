/*
 * Holds one broadcast program read from a JSON object, and builds it through two static parse
 * methods that report the result to a VolleyListener instead of returning it. The string overload
 * only turns text into a JSONObject. The object overload fills the broadcast, emission and
 * videocast fields directly. It then either parses the nested collections itself and answers at
 * once, or, when a positive source broadcast id is present, loads that source element through the
 * DAO and copies its collections before answering. Equality and hashing rest on the broadcast id
 * alone.
 */
package com.teltetro.android.bo;

import android.content.Context;

import com.android.volley.VolleyError;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.dao.util.Ln;
import com.teltetro.android.util.Misc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramElement implements Serializable {

	/**
	 * Keys of the JSON object; PID, PODCAST_DURATION, PSTAT, TAGS and GUESTS are read by parse
	 * only for a non-shared element.
	 */
	public static final String PID = "pId";
	public static final String PODCAST_DURATION = "pDur";
	public static final String PSTAT = "pStat";
	public static final String STATE_PENDING = "PENDING";
	public static final String TAGS = "t";
	public static final String VSTAT = "vStat";
	public static final String GUESTS = "g";
	private static final long serialVersionUID = 1l;
	/**
	 * Sorted by ProgramAnimator's natural order, and entries comparing equal are kept once;
	 * setAnimators replaces the whole set, so it can become null or a set also held by another
	 * element.
	 */
	private SortedSet<ProgramAnimator> animators = new TreeSet<>();
	private Date broadcastBeginning;
	private String broadcastDescription;
	private Date broadcastEnding;
	/**
	 * Sole field used by equals and hashCode.
	 */
	private Long broadcastId;
	private String broadcastState;
	private String broadcastTitle;
	private ProgramChannelInfo channel;
	private int commentNumber;
	private String conferenceDirectCode;
	private boolean conferenceParticipation;
	private String conferenceQueueCode;
	/**
	 * Same millisecond unit that parse adds to the beginning to get the ending.
	 */
	private Long duration;

	private String emissionDescription;
	private Long emissionId;
	private String emissionName;
	private String emissionType;

	private List<ProgramGuestInfo> guests = new ArrayList<>();

	private boolean free;
	private String locale;
	private Long podcastDuration;
	private Long podcastId;
	private String podcastState;

	private Set<RUGInfo> rugs = new HashSet<>();

	/**
	 * Left null until parse assigns it, unlike the other collections, which start empty.
	 */
	private SortedSet<SharedDocument> sharedDocuments;

	/**
	 * Holds the raw "sbId" value, so -1 when the JSON has none; only a positive value marks a
	 * shared element.
	 */
	private Long sourceBroadcastId;

	private SortedSet<String> tags = new TreeSet<>();

	/**
	 * Starts at 0, but parse stores -1 when "svId" is not positive and "vId" is absent.
	 */
	private long videocastId = 0L;

	private VideocastStatus videocastStatus = null;

	/**
	 * Stays null unless the JSON of a non-shared element carries a "video" object; the shared path
	 * never sets it.
	 */
	public Video video;

	/**
	 * Returns without calling the listener when the text is null or empty, so the caller gets no
	 * callback then. Malformed text makes the JSONObject constructor throw, and that exception
	 * reaches the caller rather than the listener.
	 */
	public static void parse(Context context, RemoteConfig remoteConfig, String json, VolleyListener<ProgramElement> listener) throws Exception{
		if(json==null||json.length()==0){
            Ln.w("Nothing to parse !");
		} else {
            parse(context, remoteConfig, new JSONObject(json), listener);
        }
	}

	/**
	 * Keys "beg", "dur" and "bId" are read with getLong, so a missing or non-numeric one throws
	 * and ends in onErrorResponse through the catch below; the other top-level scalar keys fall
	 * back to defaults.
	 */
	public static void parse(Context context, RemoteConfig remoteConfig, JSONObject jsonObject, final VolleyListener<ProgramElement> listener){
		try {
			ProgramElement programElement = new ProgramElement();

			long sbId = jsonObject.optLong("sbId", -1L);
			programElement.setSourceBroadcastId(sbId);
			// A positive sbId means this element shares another broadcast; 0 and the -1 default
			// both count as not sharing.
			boolean isSharing = (sbId > 0L);

			// Broadcast
            long broadcastBeginning = jsonObject.getLong("beg");
            long broadcastDuration = jsonObject.getLong("dur");
            programElement.setBroadcastBeginning(new Date(broadcastBeginning));
            programElement.setBroadcastDescription(jsonObject.optString("bDesc", ""));
            // Ending is beginning plus duration in milliseconds, e.g. beg 1000 and dur 3600000
            // give an ending of 3601000.
            programElement.setBroadcastEnding(new Date(broadcastBeginning+broadcastDuration));
            programElement.setBroadcastId(jsonObject.getLong("bId"));
            programElement.setBroadcastState(jsonObject.optString("bs", ""));
            programElement.setBroadcastTitle(jsonObject.optString("title", ""));
            // -1 marks a missing "cNum", as distinct from zero comments.
            programElement.setCommentNumber(jsonObject.optInt("cNum", -1));
            programElement.setDuration(broadcastDuration);

			// Emission
            programElement.setEmissionDescription(jsonObject.optString("eDesc", ""));
            programElement.setEmissionId(jsonObject.optLong("eId", -1L));
            programElement.setEmissionName(jsonObject.optString("eName", ""));
			programElement.setEmissionType(jsonObject.optString("eTyp", ""));

			// Free
            programElement.setFree(jsonObject.optBoolean("free", false));
            programElement.setLocale(jsonObject.optString("lo", null));

			// Videocast
			long videocastId = jsonObject.optLong("svId", -1L); // En cas de share
			// The shared videocast id wins when positive; otherwise the element's own "vId" is
			// used, e.g. svId 0 and vId 42 give 42.
			if (videocastId <=0 ) {
				videocastId = jsonObject.optLong("vId", -1L);
			}
			programElement.setVideocastId(videocastId);
			// A missing key gives UNDEFINED, but any string that is not an enum constant name
			// makes valueOf throw IllegalArgumentException, which the catch turns into an error
			// callback.
			programElement.setVideocastStatus(VideocastStatus.valueOf(jsonObject.optString("vStat", "UNDEFINED")));

			if(isSharing == false){
				// Podcast id defaults to -1, while podcast duration defaults to 0 because optLong
				// without a default returns 0 for a missing key.
				Long podcastId = jsonObject.optLong(PID, -1);
				programElement.setPodcastDuration(jsonObject.optLong(PODCAST_DURATION));
				programElement.setPodcastId(podcastId);
				programElement.setPodcastState(jsonObject.optString(PSTAT, "UNDEFINED"));
				programElement.setConferenceParticipation(jsonObject.optBoolean("cp"));
				// Conference codes are read only when "cp" is true, so they stay null otherwise
				// even if the keys are present.
				if (programElement.isConferenceParticipation()) {
					programElement.setConferenceDirectCode(jsonObject.optString("cd", null));
					programElement.setConferenceQueueCode(jsonObject.optString("cq", null));
				}

				// optJSONObject yields null when "c" is missing or not an object, and that null is
				// handed on to ProgramChannelInfo.parse.
				programElement.channel = ProgramChannelInfo.parse(jsonObject.optJSONObject("c"));

				JSONArray rugs = jsonObject.optJSONArray("ris");
				if (rugs != null) {
					for (int i = 0 ; i < rugs.length() ; i++) {
						// getJSONObject throws if an entry is not an object, which aborts the
						// whole parse into an error callback. RUGInfo does not override equals or
						// hashCode, so the HashSet keeps every parsed entry, even ones with a
						// repeated id.
						JSONObject jrug = rugs.getJSONObject(i);
						RUGInfo rug = RUGInfo.parse(jrug);
						programElement.rugs.add(rug);
					}
				}

				programElement.sharedDocuments = SharedDocument.extract(jsonObject);

				JSONArray tags = jsonObject.optJSONArray(TAGS);
				if (tags != null) {
					for (int i = 0 ; i < tags.length() ; i++) {
						// Tags go into a TreeSet, so they come out sorted and duplicates merge:
						// ["b","a","b"] becomes {a, b}.
						programElement.getTags().add(tags.getString(i));
					}
				}

				JSONArray guests = jsonObject.optJSONArray(GUESTS);
				if (guests != null) {
					for (int i = 0 ; i < guests.length() ; i++) {
						JSONObject jguest = guests.getJSONObject(i);
						ProgramGuestInfo guestInfo = ProgramGuestInfo.parse(jguest);
						// ProgramGuestInfo.parse returns null only for null input, which
						// getJSONObject never gives; it throws when "name" or "gID" is missing.
						// Guests keep array order and repeats.
						if (guestInfo != null) {
							programElement.getGuests().add(guestInfo);
						}
					}
				}

				JSONArray animators = jsonObject.optJSONArray("ani");
				if (animators != null) {
					for (int i = 0 ; i < animators.length() ; i++) {
						JSONObject janim = animators.getJSONObject(i);
						ProgramAnimator animatorInfo = ProgramAnimator.parse(janim);
						if (animatorInfo != null) {
							// Added to a TreeSet, so order comes from ProgramAnimator's comparison
							// and an entry comparing equal to one already present is dropped.
							programElement.animators.add(animatorInfo);
						}
					}
				}

				JSONObject jvideo = jsonObject.optJSONObject("video");
				if (jvideo != null) {
					// A Video is created only here; a missing "enabled" gives false and a missing
					// "streamerUrl" gives null.
					programElement.video = new Video();
					programElement.video.enabled = jvideo.optBoolean("enabled", false);
					programElement.video.streamerUrl = jvideo.optString("streamerUrl", null);
				}

				// The non-shared path calls the listener before parse returns.
				listener.onResponse(programElement);
			} else {
				// Get from "normal" broadcast
				DaoFactory.instance().getDao().loadProgramElement(context, remoteConfig, sbId, new VolleyListener<ProgramElement>() {

					// Errors from loading the source element pass straight through to the caller's
					// listener.
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onErrorResponse(error);
					}

					@Override
					public void onResponse(ProgramElement response) {
						// A null source element is reported as an error naming the sbId. Otherwise
						// only the collections and channel are taken from it, and the shared
						// element's podcast, conference and video fields stay unset. The setters
						// store the source's own collection instances, so both elements then hold
						// the same sets and list.
						if (response == null) {
							listener.onErrorResponse(new VolleyError("Unable to get element " + sbId));
							return;
						}
						programElement.setSharedDocuments(response.getSharedDocuments());
						programElement.setTags(response.getTags());
						programElement.setGuests(response.getGuests());
						programElement.setAnimators(response.getAnimators());
						programElement.setRugs(response.getRugs());
						programElement.channel = response.channel;
						listener.onResponse(programElement);
					}

				});
			}

		} catch (Exception e) {
			// Wraps any exception thrown inside the try, keeping it as the cause.
			listener.onErrorResponse(new VolleyError("Error getting ProgramElement: ", e));
		}
	}

	/**
	 * Equal when broadcast ids match, both null included; no other field is compared, which keeps
	 * it consistent with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgramElement other = (ProgramElement) obj;
		if (broadcastId == null) {
			if (other.broadcastId != null)
				return false;
		} else if (!broadcastId.equals(other.broadcastId))
			return false;
		return true;
	}

	public SortedSet<ProgramAnimator> getAnimators() {
		return animators;
	}

	public Date getBroadcastBeginning() {
		return broadcastBeginning;
	}

	public String getBroadcastDescription() {
		return broadcastDescription;
	}

	public Date getBroadcastEnding() {
		return broadcastEnding;
	}

	public Long getBroadcastId() {
		return broadcastId;
	}

	public String getBroadcastState() {
		return broadcastState;
	}

	public String getBroadcastTitle() {
		return broadcastTitle;
	}

	public ProgramChannelInfo getChannel() {
		return channel;
	}

	public int getCommentNumber() {
		return commentNumber;
	}

	public String getConferenceDirectCode() {
		return conferenceDirectCode;
	}

	public String getConferenceQueueCode() {
		return conferenceQueueCode;
	}

	public Long getDuration() {
		return duration;
	}

	public String getEmissionDescription() {
		return emissionDescription;
	}

	public Long getEmissionId() {
		return emissionId;
	}

	public String getEmissionName() {
		return emissionName;
	}

	public String getEmissionType() {
		return emissionType;
	}

	public List<ProgramGuestInfo> getGuests() {
		return guests;
	}

	public String getLocale() {
		return locale;
	}

	public Long getPodcastDuration(){
		return podcastDuration;
	}

	public Long getPodcastId() {
		return podcastId;
	}

	public String getPodcastState() {
		return podcastState;
	}

	public Set<RUGInfo> getRugs() {
		return rugs;
	}

	public SortedSet<SharedDocument> getSharedDocuments() {
		return sharedDocuments;
	}

	public Long getSourceBroadcastId() {
		return sourceBroadcastId;
	}

	public SortedSet<String> getTags() {
		return tags;
	}

	public long getVideocastId() {
		return videocastId;
	}

	public VideocastStatus getVideocastStatus() {
		return videocastStatus;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31, otherwise 31 plus the Long's hash, e.g. id 7 gives 38.
		result = prime * result + ((broadcastId == null) ? 0 : broadcastId.hashCode());
		return result;
	}

	public boolean isConferenceParticipation() {
		return conferenceParticipation;
	}

	public boolean isFree() {
		return free;
	}

	/**
	 * True only when Misc.isEmpty holds for both the emission name and the broadcast title and
	 * there are no animators; a null animator set counts as none.
	 */
	public boolean isPrivate() {
		if (! Misc.isEmpty(emissionName)) return false;
		if (! Misc.isEmpty(broadcastTitle)) return false;
		if (animators != null && ! animators.isEmpty()) return false;
		return true;
	}

	/**
	 * Collection setters store the given instance as is, so later changes made through the
	 * caller's reference show here.
	 */
	public void setAnimators(SortedSet<ProgramAnimator> animators) {
		this.animators = animators;
	}

	public void setBroadcastBeginning(Date broadcastBeginning) {
		this.broadcastBeginning = broadcastBeginning;
	}

	public void setBroadcastDescription(String broadcastDescription) {
		this.broadcastDescription = broadcastDescription;
	}

	public void setBroadcastEnding(Date broadcastEnding) {
		this.broadcastEnding = broadcastEnding;
	}

	public void setBroadcastId(Long broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setBroadcastState(String broadcastState) {
		this.broadcastState = broadcastState;
	}

	public void setBroadcastTitle(String broadcastTitle) {
		this.broadcastTitle = broadcastTitle;
	}

	public void setChannel(ProgramChannelInfo channel) {
		this.channel = channel;
	}

	public void setCommentNumber(int commentNumber) {
		this.commentNumber = commentNumber;
	}

	public void setConferenceDirectCode(String conferenceDirectCode) {
		this.conferenceDirectCode = conferenceDirectCode;
	}

	public void setConferenceParticipation(boolean conferenceParticipation) {
		this.conferenceParticipation = conferenceParticipation;
	}

	public void setConferenceQueueCode(String conferenceQueueCode) {
		this.conferenceQueueCode = conferenceQueueCode;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setEmissionDescription(String emissionDescription) {
		this.emissionDescription = emissionDescription;
	}

	public void setEmissionId(Long emissionId) {
		this.emissionId = emissionId;
	}

	public void setEmissionName(String emissionName) {
		this.emissionName = emissionName;
	}

	public void setEmissionType(String emissionType) {
		this.emissionType = emissionType;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public void setGuests(List<ProgramGuestInfo> guests) {
		this.guests = guests;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setPodcastDuration(Long podcastDuration) {
		this.podcastDuration = podcastDuration;
	}

	public void setPodcastId(Long podcastId) {
		this.podcastId = podcastId;
	}

	public void setPodcastState(String podcastState) {
		this.podcastState = podcastState;
	}

	public void setRugs(Set<RUGInfo> rugs) {
		this.rugs = rugs;
	}

	public void setSharedDocuments(SortedSet<SharedDocument> sharedDocuments) {
		this.sharedDocuments = sharedDocuments;
	}

	public void setSourceBroadcastId(Long sourceBroadcastId) {
		this.sourceBroadcastId = sourceBroadcastId;
	}

	public void setTags(SortedSet<String> tags) {
		this.tags = tags;
	}

	public void setVideocastId(long videocastId) {
		this.videocastId = videocastId;
	}

	public void setVideocastStatus(VideocastStatus videocastStatus) {
		this.videocastStatus = videocastStatus;
	}

	@Override
	public String toString() {
		return "ProgramElement{" +
				"emissionId=" + emissionId +
				", broadcastId=" + broadcastId +
				", podcastId=" + podcastId +
				'}';
	}
}
