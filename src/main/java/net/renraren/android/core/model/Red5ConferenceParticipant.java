/*
 * Carries one participant's fields as given to the constructor; uid, role and metaData are fixed
 * after construction, while the video and audio flags have setters so the media state can change
 * in place.
 */
package net.renraren.android.core.model;

/**
 * A conference room participant as the room reports it: its uid (the stream it publishes), role,
 * media state and metadata.
 */
public class Red5ConferenceParticipant {

    private String uid;
    private String role;
    /**
     * Only this flag and audioEnabled can change; a different role or metadata needs a new
     * instance.
     */
    private boolean videoEnabled;
    private boolean audioEnabled;
    private String metaData;

    public Red5ConferenceParticipant(String uid, String role, boolean videoEnabled, boolean audioEnabled, String metaData) {
        this.uid = uid;
        this.role = role;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.metaData = metaData;
    }

    public String getUid() {
        return uid;
    }

    public String getRole() {
        return role;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public String getMetaData() {
        return metaData;
    }
}
