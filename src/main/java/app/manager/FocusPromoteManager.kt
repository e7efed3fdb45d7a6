package app.manager

import app.domain.repository.FocusPromoteRepository

/**
 * The app-wide holder of the promote-course repository (one instance, registered in Koin).
 */
class FocusPromoteManager(val repository: FocusPromoteRepository)
