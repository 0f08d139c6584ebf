/*
 * Row of a session: id, key and raw byte value.
 */
package io.alrelin.admin.db

final case class Sessions(id: String, key: String, value: Array[Byte])
