/*
 * Holds only public static final String constants, with no state or methods, so other code can
 * share one set of names instead of repeating literals. Each one is a compile-time constant, so
 * its value is copied into every class that reads it, and a changed value takes effect there only
 * after those classes are rebuilt.
 */
package net.renraren.android.core.model;

public class DataChannelMessageKeyValue {

    public static final String DATA = "data";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    public static final String STATUS_CODE = "statusCode";
    public static final String CODE = "code";
    public static final String JOIN_RESPONSE = "joinResponse";
    public static final String ROOM_STATE = "roomState";
    public static final String PARTICIPANT_UPDATE = "participantUpdate";
    /**
     * Unlike its neighbours, this value is dotted and capitalised. String comparison is
     * case-sensitive, so it must be kept exactly as written.
     */
    public static final String PUBLISH_START = "NetStream.Publish.Start";
    public static final String CONFERENCE_ROOM_STATE = "conferenceRoomState";
    public static final String CONFERENCE_ROOM = "conferenceRoom";
    public static final String USERS = "users";
    public static final String ROLE = "role";
    public static final String PUBLISHER = "publisher";
    public static final String SUBSCRIBER = "subscriber";
    public static final String SESSION_ID = "sessionId";
    public static final String ONLINE = "online";
    public static final String AUDIO_ENABLED = "audioEnabled";
    public static final String VIDEO_ENABLED = "videoEnabled";
    public static final String ADDED_USERS = "addedUsers";
    public static final String REMOVED_USERS = "removedUsers";
    public static final String UID = "uid";
    public static final String CONFERENCE = "conference";
    public static final String STREAM_NAME = "streamName";
    public static final String ROOM_ID = "roomId";
    public static final String TOKEN = "token";
    public static final String META_DATA = "metaData";
    public static final String MESSAGE = "message";
    public static final String JOIN = "join";
    public static final String LEAVE = "leave";
    /**
     * From here on, video and audio each get a separate muted value and unmuted value, so a state
     * change is carried as one of two distinct strings rather than as a flag.
     */
    public static final String VIDEO_MUTED = "videoMuted";
    public static final String VIDEO_UNMUTED = "videoUnmuted";
    public static final String AUDIO_MUTED = "audioMuted";
    public static final String AUDIO_UNMUTED = "audioUnmuted";
    public static final String TIMESTAMP = "timestamp";
}
