package pro.norritix.desktop

/** Orders the admin's uuid before every other uuid. */
class AdminFirstComparator(private val adminUuid: String) : Comparator<String> {
  /**
   * Any two non-admin uuids compare equal, leaving their order to a tie-breaker.
   */
  override fun compare(a: String, b: String): Int =
    compareValues(if (a == adminUuid) 0 else 1, if (b == adminUuid) 0 else 1)
}
