package com.valranix.ranked.network;

/**
 * Application protocol: message type constants exchanged between client and server,
 * protocol version and value constants (modes, error codes, roles...).
 */
public final class Protocol {

    /**
     * Holds only constants and one static check; the private constructor keeps it from being
     * instantiated.
     */
    private Protocol() {}

    /** The version of our protocol */
    public static final int PROTOCOL_VERSION = 1;

    // Client -> Server Message Types
    //  ---------------------------------------------------------------
    public static final String AUTH = "AUTH";
    /**
     * Only the string values travel on the wire, so each must match the server's exactly. Renaming
     * a field is harmless, but changing a value breaks that message even though every reference
     * still compiles.
     */
    public static final String QUEUE_JOIN = "QUEUE_JOIN";
    public static final String QUEUE_LEAVE = "QUEUE_LEAVE";
    public static final String MATCH_READY = "MATCH_READY";
    public static final String MATCH_DECLINE = "MATCH_DECLINE";
    public static final String REJOIN_MATCH = "REJOIN_MATCH";
    public static final String MATCH_LEAVE = "MATCH_LEAVE";
    public static final String HEARTBEAT = "HEARTBEAT";
    /**
     * The server refuses a victory with VICTORY_OBJECTIVE_MISSING when no objective kill was
     * notified, so a kill message has to be sent before the victory claim.
     */
    public static final String DRAGON_KILLED = "DRAGON_KILLED";
    public static final String TRIGON_KILLED = "TRIGON_KILLED";
    /**
     * A victory claim can also be refused with VICTORY_TOO_EARLY, which is a separate code from
     * the missing-objective one.
     */
    public static final String VICTORY_STANDARD = "VICTORY_STANDARD";
    public static final String VICTORY_EXTENDED = "VICTORY_EXTENDED";
    public static final String FORFEIT = "FORFEIT";
    public static final String CHAT_SEND = "CHAT_SEND";
    public static final String REPLAY_CHUNK = "REPLAY_CHUNK";
    public static final String REPLAY_END = "REPLAY_END";
    /**
     * Until the server has verified the mods, it can refuse requests with MODS_NOT_VERIFIED.
     */
    public static final String MOD_VERIFICATION = "MOD_VERIFICATION";

    // Tournaments
    public static final String TOURNAMENT_JOIN = "TOURNAMENT_JOIN";
    public static final String TOURNAMENT_LEAVE = "TOURNAMENT_LEAVE";

    // Spectating
    public static final String SPECTATE_JOIN = "SPECTATE_JOIN";
    public static final String SPECTATE_LEAVE = "SPECTATE_LEAVE";

    // Live mode
    /** Opt-in to live broadcasting */
    public static final String LIVE_MATCH_ENABLE = "LIVE_MATCH_ENABLE";
    /** Opt-out of live broadcasting */
    public static final String LIVE_MATCH_DISABLE = "LIVE_MATCH_DISABLE";
    /** Snapshot of the initial state of the world */
    public static final String LIVE_SNAPSHOT = "LIVE_SNAPSHOT";
    /** Batch of delta frames */
    public static final String LIVE_FRAME = "LIVE_FRAME";
    /** Spectator joins a live match */
    public static final String SPECTATE_LIVE_JOIN = "SPECTATE_LIVE_JOIN";
    /** Spectator leaves a live match */
    public static final String SPECTATE_LIVE_LEAVE = "SPECTATE_LIVE_LEAVE";

    // Social (web link + friends + duels)
    /** Request a linking code for the web portal */
    public static final String LINK_CODE_REQUEST = "LINK_CODE_REQUEST";
    /**
     * Outcomes of these friend actions come back under separate server types, such as
     * FRIEND_LIST_RESPONSE, FRIEND_REQUEST_RECEIVED and FRIEND_ACCEPTED. They are never an echo of
     * these strings.
     */
    public static final String FRIEND_REQUEST = "FRIEND_REQUEST";
    public static final String FRIEND_ACCEPT = "FRIEND_ACCEPT";
    public static final String FRIEND_DECLINE = "FRIEND_DECLINE";
    public static final String FRIEND_REMOVE = "FRIEND_REMOVE";
    public static final String FRIEND_LIST = "FRIEND_LIST";
    public static final String DUEL_INVITE = "DUEL_INVITE";
    public static final String DUEL_ACCEPT = "DUEL_ACCEPT";
    public static final String DUEL_DECLINE = "DUEL_DECLINE";

    // Cooperative campaign
    /** Open/update the coop room announcement */
    public static final String COOP_OPEN = "COOP_OPEN";
    public static final String COOP_INVITE = "COOP_INVITE";
    public static final String COOP_ACCEPT = "COOP_ACCEPT";
    public static final String COOP_DECLINE = "COOP_DECLINE";
    /** The host notifies the server that its save is loaded */
    public static final String COOP_HOST_READY = "COOP_HOST_READY";
    /** The guest notifies the server that it has joined */
    public static final String COOP_GUEST_JOINED = "COOP_GUEST_JOINED";
    public static final String COOP_LEAVE = "COOP_LEAVE";

    // Server -> Client Message Types
    //  ---------------------------------------------------------------
    public static final String AUTH_SUCCESS = "AUTH_SUCCESS";
    /**
     * No string in this server-to-client set repeats one from the client-to-server set. Compare
     * LIVE_ENABLE with LIVE_MATCH_ENABLE: the type alone tells which direction a message travels.
     */
    public static final String AUTH_FAILURE = "AUTH_FAILURE";
    public static final String QUEUE_STATUS = "QUEUE_STATUS";
    public static final String MATCH_FOUND = "MATCH_FOUND";
    public static final String MATCH_COUNTDOWN = "MATCH_COUNTDOWN";
    public static final String MATCH_START = "MATCH_START";
    public static final String MATCH_PAUSE = "MATCH_PAUSE";
    public static final String MATCH_RESUME = "MATCH_RESUME";
    public static final String REJOIN_SUCCESS = "REJOIN_SUCCESS";
    public static final String REPORT_PLAYER = "REPORT_PLAYER";
    public static final String DISCONNECTION_WARNING = "DISCONNECTION_WARNING";
    public static final String OPPONENT_UPDATE = "OPPONENT_UPDATE";
    public static final String MATCH_END = "MATCH_END";
    public static final String CHAT_MESSAGE = "CHAT_MESSAGE";
    public static final String SPECTATOR_UPDATE = "SPECTATOR_UPDATE";

    // Live mode
    /** State of the live matches available for spectating */
    public static final String LIVE_MATCH_STATE = "LIVE_MATCH_STATE";
    /** Live mode enabled */
    public static final String LIVE_ENABLE = "LIVE_ENABLE";
    /** Live mode disabled */
    public static final String LIVE_DISABLE = "LIVE_DISABLE";
    /** Live channel to the spectator: snapshot or live frames */
    public static final String LIVE_STREAM = "LIVE_STREAM";
    /** Kinds of a LIVE_STREAM message */
    public static final String LIVE_KIND_SNAPSHOT = "snapshot";
    /**
     * Lowercase, unlike every other value here. These are kinds carried inside a LIVE_STREAM
     * message, not message types, and case matters in a plain string compare.
     */
    public static final String LIVE_KIND_FRAMES = "frames";

    // Tournaments
    public static final String TOURNAMENT_UPDATE = "TOURNAMENT_UPDATE";
    public static final String BRACKET_UPDATE = "BRACKET_UPDATE";
    public static final String TOURNAMENT_MATCH_STARTING = "TOURNAMENT_MATCH_STARTING";
    public static final String TOURNAMENT_WALKOVER_WARNING = "TOURNAMENT_WALKOVER_WARNING";
    public static final String TOURNAMENT_JOINED = "TOURNAMENT_JOINED";
    public static final String TOURNAMENT_LEFT = "TOURNAMENT_LEFT";

    /** Code de liaison du portail web recu en reponse a LINK_CODE_REQUEST */
    public static final String LINK_CODE = "LINK_CODE";

    // Notifications received asynchronously
    /** Moderation decision directed at the player */
    public static final String MODERATION_ALERT = "MODERATION_ALERT";

    /** Structured server error */
    public static final String ERROR = "ERROR";

    /** List of friends, online and incoming requests */
    public static final String FRIEND_LIST_RESPONSE = "FRIEND_LIST_RESPONSE";

    /** Friend request received */
    public static final String FRIEND_REQUEST_RECEIVED = "FRIEND_REQUEST_RECEIVED";

    /** Confirm that your friend request has been accepted */
    public static final String FRIEND_ACCEPTED = "FRIEND_ACCEPTED";

    /** Friendship removed */
    public static final String FRIEND_REMOVED = "FRIEND_REMOVED";

    /** Online/offline state change of a friend */
    public static final String FRIEND_STATUS_UPDATE = "FRIEND_STATUS_UPDATE";

    /** Invitation to a game received */
    public static final String GAME_INVITE_RECEIVED = "GAME_INVITE_RECEIVED";

    /** Response to a game invitation */
    public static final String GAME_INVITE_RESPONSE = "GAME_INVITE_RESPONSE";

    /** Join coop room */
    public static final String COOP_JOIN = "COOP_JOIN";

    /** Coop campaign ready to start */
    public static final String COOP_START = "COOP_START";

    /** Coop waiting status: room open, waiting for the host */
    public static final String COOP_WAITING = "COOP_WAITING";

    /** Connect the guest to the host's coop campaign */
    public static final String COOP_CONNECT = "COOP_CONNECT";

    /** Coop session ended by the server */
    public static final String COOP_ENDED = "COOP_ENDED";

    /** Retired mode: still a valid wire value, rejected server-side. */
    @Deprecated
    public static final String MODE_STANDARD = "STANDARD";

    /** Mode available in ranked. */
    public static final String MODE_EXTENDED = "EXTENDED";

    /** The selected mode is disabled server-side. */
    public static final String ERR_MODE_UNAVAILABLE = "MODE_UNAVAILABLE";

    // Structured errors

    /** Account linking is required. */
    public static final String ERR_ACCOUNT_NOT_LINKED = "ACCOUNT_NOT_LINKED";
    /** The mods were not verified by the server. */
    public static final String ERR_MODS_NOT_VERIFIED = "MODS_NOT_VERIFIED";
    /** Victory rejected: the victory condition (dragon/trigon) has never been notified. */
    public static final String ERR_VICTORY_OBJECTIVE_MISSING = "VICTORY_OBJECTIVE_MISSING";
    /** Victory rejected: claimed too early. */
    public static final String ERR_VICTORY_TOO_EARLY = "VICTORY_TOO_EARLY";
    /** Tournament match is no longer valid on the server. */
    public static final String ERR_TOURNAMENT_MATCH_EXPIRED = "TOURNAMENT_MATCH_EXPIRED";
    /** The server rejected a LIVE_* message because live mode is not enabled. */
    public static final String ERR_LIVE_NOT_ENABLED = "LIVE_NOT_ENABLED";
    /** LIVE_MATCH_ENABLE refused. */
    public static final String ERR_LIVE_FORBIDDEN = "LIVE_FORBIDDEN";
    /** LIVE_FRAME rejected: diff batch too large. */
    public static final String ERR_LIVE_BATCH_TOO_LARGE = "LIVE_BATCH_TOO_LARGE";
    /** Prefix shared by the live channel error codes. */
    public static final String ERR_LIVE_PREFIX = "LIVE_";

    // Other values (roles, results, pause reasons, tournament states)

    public static final String ROLE_PLAYER = "PLAYER";
    /**
     * These are plain field values, not message types. Compare them with equals: a lowercase or
     * padded string never matches.
     */
    public static final String ROLE_MODERATOR = "MODERATOR";
    public static final String ROLE_ADMIN = "ADMIN";

    public static final String RESULT_WIN = "WIN";
    public static final String RESULT_LOSS = "LOSS";
    /**
     * Forfeit outcomes are separate strings, so checking RESULT_WIN alone misses FORFEIT_WIN.
     * Counting every win means testing both values.
     */
    public static final String RESULT_FORFEIT_WIN = "FORFEIT_WIN";
    public static final String RESULT_FORFEIT_LOSS = "FORFEIT_LOSS";

    public static final String PAUSE_OPPONENT_DISCONNECTED = "OPPONENT_DISCONNECTED";
    public static final String PAUSE_YOU_DISCONNECTED = "YOU_DISCONNECTED";

    public static final String TOURNAMENT_REGISTRATION = "REGISTRATION";
    public static final String TOURNAMENT_IN_PROGRESS = "IN_PROGRESS";
    public static final String TOURNAMENT_COMPLETED = "COMPLETED";
    public static final String TOURNAMENT_CANCELLED = "CANCELLED";

    /** Indique si un mode est le mode STANDARD retire (rejete cote serveur). */
    public static boolean isRetiredStandardMode(String mode) {
        // Calling equals on the constant makes a null mode return false instead of throwing. The
        // match is exact: "standard" or "EXTENDED" return false, and only the retired value
        // returns true.
        return MODE_STANDARD.equals(mode);
    }
}
