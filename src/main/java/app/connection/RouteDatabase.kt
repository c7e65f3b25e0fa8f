package app.connection

import java.util.LinkedHashSet
import okhttp3.Route

class RouteDatabase {
    /**
     * Insertion-ordered, and adding a route already present changes nothing, so each route is
     * recorded at most once. Guarded by this object's monitor.
     */
    private val failedRoutes: MutableSet<Route> = LinkedHashSet<Route>()

    /** Clears the failure record of the given route so that it is considered a fresh candidate.  */
    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    /** Records info about a failed attempt to connect to this route.  */
    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    /** Returns true if there is a failure recorded for the given route.  */
    @Synchronized
    fun containsFailedRoute(route: Route): Boolean {
        return failedRoutes.contains(route)
    }
}
