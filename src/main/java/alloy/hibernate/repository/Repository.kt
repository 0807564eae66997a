package alloy.hibernate.repository

import bessemer.cornerstone.data.Index
import bessemer.cornerstone.data.PagingLexicon

/**
 * Read access to entities of type T by their mementos of type N.
 */
interface Repository<T, N> : Index<N, T>, PagingLexicon<N, T>
