/*
 * Fetches arrest map dates, treating any exception as an empty failed result, then on the UI
 * thread marks the options loaded, stores them for the activity and keeps the saved arrest date
 * among them.
 */
package com.tortavex

// Loads the available arrest map dates and keeps the selected date valid.
internal class ArrestMapDateOptionsLoad(
    private val token: String,
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        val result = try {
            HsfApiClient.getArrestMapDates(
                token,
                DeviceIdentity.getId(activity),
                4
            )
        } catch (_: Exception) {
            HsfArrestMapDatesResult(false, emptyList(), null)
        }

        activity.runOnUiThread {
            activity.arrestMapDateOptionsLoading = false
            activity.arrestMapDateOptionsLoaded = true
            if (result.success && result.dates.isNotEmpty()) {
                activity.arrestMapDateOptions = result.dates
                val selected = IncidentMapSettings.getArrestDate(activity)
                val hasSelected = result.dates.any { option -> option.date == selected }
                // A saved date missing from the new list is replaced by the first returned date,
                // and preferences are marked dirty so the change is synced.
                if (!hasSelected) {
                    IncidentMapSettings.setArrestDate(activity, result.dates.first().date)
                    activity.markPreferencesDirty()
                }
            } else {
                // A failed call or an empty list leaves no options, though they still count as
                // loaded.
                activity.arrestMapDateOptions = emptyList()
            }
            if (IncidentMapSettings.getMapMode(activity) == "arrests") {
                activity.showMap()
            }
        }
    }
}
