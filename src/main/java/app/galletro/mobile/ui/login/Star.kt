package app.galletro.mobile.ui.login

/** An ambient star, placed at a fractional position of the screen. */
private class Star(val fx: Float, val fy: Float, val radiusDp: Float, val phase: Float)
