/*
 * Shared paging default for the repository's list queries.
 */
package app.domain.repository

/**
 * Page size used whenever a caller omits the size argument.
 */
const val DEFAULT_PAGE_SIZE = 20
