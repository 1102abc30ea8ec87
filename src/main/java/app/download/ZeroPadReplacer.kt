/*
 * Regex.replace callback: writes number zero-padded to the width in group 1 (width 3, number 7 →
 * "007"), or plain digits when that group is empty or not numeric.
 */
package app.download

class ZeroPadReplacer(
  private val number: Long,
  private val kind: Int,
) : (MatchResult) -> String {
  override fun invoke(match: MatchResult): String = when (kind) {
    0 -> {
      val width = match.groupValues.getOrNull(1)?.toIntOrNull()
      if (width != null) String.format("%0${width}d", number) else number.toString()
    }
    else -> {
      val width = match.groupValues.getOrNull(1)?.toIntOrNull()
      if (width != null) String.format("%0${width}d", number) else number.toString()
    }
  }
}
