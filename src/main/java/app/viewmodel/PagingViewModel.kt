package app.viewmodel

/** The paged list view model under the name some lists use. */
typealias PagingViewModel<T> = PagerListViewModel<T>
