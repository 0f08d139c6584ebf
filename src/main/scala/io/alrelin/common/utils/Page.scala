package io.alrelin.common.utils

/** The page-th page (1-based) of perPage items, out of total items. */
final case class Page[A](data: List[A], page: Int, perPage: Int, total: Long)

final case class PageRequest(page: Int, perPage: Int)
