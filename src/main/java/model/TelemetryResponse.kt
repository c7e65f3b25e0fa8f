package model

/**
 * The server's reply that ResponseTypeToken reads with Gson. No caller reads any of its fields,
 * so it declares none.
 */
class TelemetryResponse
