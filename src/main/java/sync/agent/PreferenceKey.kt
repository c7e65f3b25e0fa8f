/*
 * String constants for sync keys. Most labels are camelCase key names, but some entries hold other
 * text instead: an HTTP header name, a header value, or fixed error texts that code can compare
 * against.
 */
package sync.agent

enum class PreferenceKey(val label: String) {
    SYNC_IDENTIFIER("syncIdentifier"),
    PUSH_IDENTIFIER("pushIdentifier"),
    PULL_IDENTIFIER("pullIdentifier"),
    WAIT_TIME("waitTime"),
    TXN_USER("txnUser"),
    LOCATION_ID("locationId"),
    APP_VERSION("appVersion"),
    LAST_UPDATED_TIME("lastUpdatedTime"),
    PAGE_NUMBER("pageNumber"),
    CONTENT_TYPE("Content-Type"),
    APPLICATION_JSON("application/json"),
    NEXT_PAGE("nextPage"),
    RECORDS_COUNT("recordsCount"),
    /**
     * getWebsocketSessionId2 reads these two keys from the incremental work map.
     */
    PUSH_WEBSOCKET_SESSION_ID("pushWebSocketSessionId"),
    PULL_WEBSOCKET_SESSION_ID("pullWebSocketSessionId"),
    WEBSOCKET_SESSION_ID("websocketSessionId"),
    USER_NAME("username"),
    INVALID_PS_ID("invalid ps_id"),
    ERROR("error"),
    READY_STATUS_WITH_NULL_LUT("READY status with null LUT")
}
