/*
 * Title-cases a single character: when uppercasing expands it to several letters, only the first
 * stays capital, so 'ß' gives "Ss", except U+0149, which keeps its full expansion.
 */
package text.casing

import java.util.Locale

object TextCase {
    fun capitalize(char: Char): String {
        val str = char.toString()
        val upper = str.uppercase(Locale.ROOT)
        return if (upper.length > 1) {
            // U+0149 keeps its full uppercase expansion
            if (char != '\u0149') {
                upper[0] + upper.substring(1).lowercase(Locale.ROOT)
            } else {
                upper
            }
        } else {
            Character.toTitleCase(char).toString()
        }
    }
}
