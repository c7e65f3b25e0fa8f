package app.network

/**
 * The treatment API that App.getApiClient builds: the current-medication and vitals-history GETs
 * declared in Api.
 */
interface MedicationApi : Api
