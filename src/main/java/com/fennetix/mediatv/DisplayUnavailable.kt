/*
 * Declares an IOException subclass that carries no message and no cause.
 */
package com.fennetix.mediatv

import java.io.IOException

class DisplayUnavailable : IOException()
