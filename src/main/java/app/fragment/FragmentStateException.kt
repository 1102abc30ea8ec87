/*
 * Abstract runtime exception carrying the fragment it concerns alongside its message.
 */
package app.fragment

import androidx.fragment.app.Fragment

abstract class FragmentStateException(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
