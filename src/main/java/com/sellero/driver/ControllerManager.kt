package com.sellero.driver

import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

/**
 * Manages [Controller]s that are displayed as pages of a container.
 *
 * @property   host       The parent controller where this is controlling its pages.
 * @property   container  The container of all the views where each [Controller]'s view will be placed.
 */
class ControllerManager(private val host: Controller,
                        private val container: ViewGroup
) {
    /**
     * Saved router state keyed by position. An entry is written when a page is left and read back
     * when that position is shown again.
     */
    private var savedPages = SparseArray<Bundle>()
    /**
     * -1 means no page has been shown yet, so show() skips saving an old router.
     */
    private var currentRouterId = -1

    fun show(controller: Controller, routerId: Int) {
        val oldTag = getRouterTag(currentRouterId)
        val newTag = getRouterTag(routerId)

        // Showing the already-current position does nothing, and the passed controller is not
        // used.
        if (newTag != oldTag) {
            if (currentRouterId != -1) {
                val oldRouter = host.getChildRouter(container, oldTag)
                destroyItem(currentRouterId, oldRouter)
            }
            instantiateItem(controller, routerId)
        }
    }

    /**
     * Restores the child router for the position if needed and sets the controller as its root
     * when it has none.
     *
     * @param   position    The position to instantiate.
     */
    private fun instantiateItem(controller: Controller, position: Int) {
        val tag = getRouterTag(position)
        val router = host.getChildRouter(container, tag)

        // Saved state is applied only to a router that has no root yet.
        if (!router.hasRootController()) {
            val savedInstanceState = savedPages.get(position)

            if (savedInstanceState != null) {
                router.restoreInstanceState(savedInstanceState)
            }
        }

        router.rebindIfNeeded()

        // If restored state already supplied a root, the given controller is not used.
        if (!router.hasRootController()) {
            val rootTransaction = RouterTransaction.with(controller)
            router.setRoot(rootTransaction)
        }

        currentRouterId = position
    }

    /**
     * Saves the router's state for the position and removes the router from the host.
     *
     * @param   position    The position to destroy.
     * @param   router      The router for the item being destroyed.
     */
    private fun destroyItem(position: Int, router: Router) {
        // State must be saved before the router is removed, or the page's backstack is lost.
        Bundle().let {
            router.saveInstanceState(it)
            savedPages.put(position, it)
        }

        host.removeChildRouter(router)
    }

    /**
     * Clear all saved page state.
     */
    fun reset() {
        // Clears every saved entry; currentRouterId is left unchanged.
        savedPages.removeAtRange(0, savedPages.size())
    }

    /**
     * Creates a tag for the child routers.
     *
     * @param   position    The current position.
     * @return              The router tag for the specified position.
     */
    private fun getRouterTag(position: Int): String {
        // The container id prefix keeps tags distinct across containers; e.g. id 2131 and position
        // 3 give "2131:3".
        return container.id.toString() + ":" + position
    }

    fun getCurrentController(): Controller? {
        val router = host.getChildRouter(container, getRouterTag(currentRouterId))

        return if (router.hasRootController()) {
            // The top of the backstack is its last entry.
            val transaction = router.backstack[router.backstackSize - 1]
            transaction.controller()
        } else null
    }

    fun handleBack(): Boolean {
        val router = host.getChildRouter(container, getRouterTag(currentRouterId))
        return router.handleBack()
    }

    companion object {
        private const val KEY_SAVED_PAGES = "ControllerManager.savedStates"
        private const val KEY_CURRENT_ROUTER_ID = "ControllerManager.routerId"
    }
}
