/*
 * Subclassing TypeToken captures TelemetryResponse as a full generic type for Gson.
 */
package app.incentive.tb

import com.google.gson.reflect.TypeToken
import model.TelemetryResponse

class ResponseTypeToken internal constructor() : TypeToken<TelemetryResponse>()
